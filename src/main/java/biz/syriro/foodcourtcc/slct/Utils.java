/*
 * Static helpers for the screens that share no state: a form-encoded HTTP POST that answers the
 * response text, a thread policy that allows network use, a device ID built from an Android ID and
 * a hardware address, rounded-corner bitmaps, and today's date as text.
 */
package biz.syriro.foodcourtcc.slct;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.NameValuePair;

public class Utils {

	// The screens call the back office on the main thread
	public static void setStrictMode() {
		// permitAll changes only the calling thread's policy; without it, a network call on the
		// main thread throws NetworkOnMainThreadException.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	public static String getJSONUrl(String url, List<NameValuePair> params) {
		return getHttpPost(url, params);
	}

	// Posts the params form-encoded; answers the body, or "" when the server can't be reached or fails
	public static String getHttpPost(String url, List<NameValuePair> params) {
		StringBuilder str = new StringBuilder();
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair param : params) {
				if (body.length() > 0) body.append('&');
				// A null value is sent as an empty field. URLEncoder turns a space into + and
				// non-ASCII characters into UTF-8 percent escapes, so the pair (sDBF, a b) becomes
				// sDBF=a+b.
				String value = (param.getValue() == null) ? "" : param.getValue();
				body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 10 s to connect and 30 s for each read; a timeout ends in the catch below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					str.append(line).append('\n');
				}
				reader.close();
			} else {
				Log.e("Utils", "HTTP " + conn.getResponseCode() + " from " + url);
			}
			conn.disconnect();
		} catch (IOException e) {
			Log.e("Utils", "Failed to post to " + url, e);
		}
		return str.toString();
	}

	public static String getMACAddress(String interfaceName) {
		try {
			NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
			byte[] mac = (networkInterface == null) ? null : networkInterface.getHardwareAddress();
			if (mac == null) return "";
			StringBuilder buf = new StringBuilder();
			// Each byte becomes two upper-case hex digits, with a negative byte shown as its
			// unsigned value (-1 gives FF), and the bytes are joined by colons. An unknown
			// interface, or one without a hardware address, gives an empty string.
			for (byte b : mac) {
				if (buf.length() > 0) buf.append(':');
				buf.append(String.format("%02X", b));
			}
			return buf.toString();
		} catch (IOException e) {
			return "";
		}
	}

	public static String GetDeviceID(String androidID, String mac) {
		// Joins the two values with a bar and builds a name-based (MD5) UUID from their bytes in
		// the platform charset, so the same pair always gives the same upper-case ID.
		return UUID.nameUUIDFromBytes((androidID + "|" + mac).getBytes()).toString().toUpperCase(Locale.US);
	}

	public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int pixels) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps the bitmap's pixels
		// only where that mask is opaque, which leaves the corners transparent in the ARGB result.
		// pixels is used for both corner radii.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	public static String getCurrentDate() {
		// Locale.US keeps the digits ASCII whatever the device locale is; the day is taken in the
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

}
