package com.elderix.mb.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter that marks one row as selected. setSelectItem(-1) leaves every row unmarked.
 */
public class CategoryListAdapter extends SimpleAdapter {
	/** Background of the selected row: a light translucent blue. */
	public static final int SELECTED_COLOR = 0x5533B5E5;
	private int selectItem = -1;

	public CategoryListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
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
		// Recycled rows keep their old background, so every row is set each time.
		view.setBackgroundColor(position == selectItem ? SELECTED_COLOR : Color.TRANSPARENT);
		return view;
	}
}
