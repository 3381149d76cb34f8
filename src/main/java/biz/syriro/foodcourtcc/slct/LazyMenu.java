/*
 * Adapter over three parallel arrays indexed by position. The count comes from mAppCode, and each
 * cell shows mAppTranSlate as its caption and mAppImage through one ImageLoader that all cells
 * share. mAppTranSlate and mAppImage must be at least as long as mAppCode, or getView throws.
 */
package biz.syriro.foodcourtcc.slct;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// One grid cell per seller menu item: its caption and its image
public class LazyMenu extends BaseAdapter {

	private LayoutInflater inflater;
	private String[] mAppCode, mAppTranSlate, mAppImage;
	public ImageLoader imageLoader;

	public LazyMenu(Activity activity, String[] appCode, String[] appTranSlate, String[] appImage) {
		inflater = activity.getLayoutInflater();
		mAppCode = appCode;
		mAppTranSlate = appTranSlate;
		mAppImage = appImage;
		imageLoader = new ImageLoader();
	}

	public int getCount() {
		// No menu when the back office could not be read
		return (mAppCode == null) ? 0 : mAppCode.length;
	}

	/**
	 * Answers the position itself, not the item's data.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is; displayImage retags its image view, so a late image
		// for the old item is dropped.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_item, parent, false);
		}

		TextView txtItem = (TextView) convertView.findViewById(R.id.mnuTxtItem);
		txtItem.setText(mAppTranSlate[position]);

		ImageView imgItem = (ImageView) convertView.findViewById(R.id.mnuImgItem);
		imageLoader.displayImage(mAppImage[position], imgItem);

		return convertView;
	}

}
