package com.elderix.mb.android.ui.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The category (label) grid that sits inside a screen's ScrollView. It measures all its rows, so
 * the ScrollView scrolls the whole page and the grid itself never scrolls.
 */
public class InnerGridView extends GridView {

	public InnerGridView(Context context) {
		super(context);
	}

	public InnerGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
