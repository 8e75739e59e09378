/*
 * Grid adapter that shows thumbnails for an array of image URIs through Universal Image Loader's
 * shared instance, which loads them asynchronously. Cells are recycled through a ViewHolder kept
 * in the view tag, and each cell is sized to a square of the screen width divided by 4.5.
 */
package com.elderix.mb.android.utils.image;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;

public class ImageGridAdapter extends BaseAdapter {
	private String[] files;
	private LayoutInflater inflater;


	public ImageGridAdapter(String[] files, Context context) {
		this.files=files;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null array is treated as an empty grid.
		return files == null?0:files.length;
	}

	@Override
	public String getItem(int position) {

		return files[position];
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup){
		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.gridview_item, viewGroup, false);
			// The item layout must hold a QimageView with id album_image, or this cast fails.
			viewHolder.imageView = (QimageView) convertView.findViewById(R.id.album_image);
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder) convertView.getTag();

		final String filename = getItem(position);

		// Calculate bounds for thumbnailView's width and height
		viewHolder.imageView.getLayoutParams().height = (int) (AppConfig.SCREEN_WIDTH_PX/4.5);
		viewHolder.imageView.getLayoutParams().width = (int) (AppConfig.SCREEN_WIDTH_PX/4.5);
		// Load image into the thumbnail view
		ImageLoader.getInstance().displayImage(filename, viewHolder.imageView);
		return convertView;
	}

	private static class ViewHolder {
		QimageView imageView;
	}
}
