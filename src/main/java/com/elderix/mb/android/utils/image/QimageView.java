package com.elderix.mb.android.utils.image;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.LogHolder;

/**
 * The app's plain image view. Screens recycle the bitmaps they loaded into it (ImageDetailFragment
 * on destroy), so a draw that meets a recycled bitmap is logged and skipped instead of crashing.
 */
public class QimageView extends ImageView {
	public static final String logTag = "com.elderix";

	public QimageView(Context context) {
		super(context);
	}

	public QimageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QimageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			LogHolder.getLogger().d(logTag, "trying to use a recycled bitmap");
		}
	}
}
