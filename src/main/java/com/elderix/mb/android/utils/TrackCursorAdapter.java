package com.elderix.mb.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The local track list over the TRACKS cursor. Like CategoryListAdapter it marks one row as
 * selected; setSelectItem(-1) leaves every row unmarked.
 */
public class TrackCursorAdapter extends SimpleCursorAdapter {
	private int selectItem = -1;

	public TrackCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	public int getSelectItem() {
		return selectItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.setBackgroundColor(position == selectItem ? CategoryListAdapter.SELECTED_COLOR : Color.TRANSPARENT);
		return view;
	}
}
