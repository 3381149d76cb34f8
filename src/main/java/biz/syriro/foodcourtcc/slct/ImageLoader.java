/*
 * Shows an image for a URL in an ImageView. A cached bitmap is set at once; otherwise the view is
 * blanked, and one of three pool threads downloads, decodes and caches the image, then posts it
 * back to the main thread. The view's tag holds the URL it asked for last, so a reused view drops
 * a late image for an older URL.
 */
package biz.syriro.foodcourtcc.slct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Loads the menu images off the main thread and keeps them in memory
public class ImageLoader {

	/**
	 * Synchronized because pool threads write to it while the main thread reads. It has no size
	 * limit, and clearCache empties it.
	 */
	final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final ExecutorService executorService = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void displayImage(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clears the old picture of a recycled view while the new one loads.
		imageView.setImageDrawable(null);
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap loaded = getBitmap(url);
				// A failed download or undecodable data is not cached, so the next display of this
				// URL tries again.
				if (loaded == null) return;
				memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					public void run() {
						// The cell may show another item by now
						if (url.equals(imageView.getTag())) imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		try {
			InputStream is = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			Log.e("ImageLoader", "Failed to load " + url, e);
			return null;
		}
	}

	public void clearCache() {
		memoryCache.clear();
	}

}
