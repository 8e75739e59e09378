package com.elderix.mb.android.ui.fragments;

import android.content.Context;
import android.util.AttributeSet;
import com.elderix.mb.android.utils.NoScrollGridView;

/**
 * The category (label) grid that sits inside a screen's ScrollView. Like NoScrollGridView it measures all its rows, so
 * the ScrollView scrolls the whole page and the grid itself never scrolls.
 */
public class InnerGridView extends NoScrollGridView {

	public InnerGridView(Context context) {
		super(context);
	}

	public InnerGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
