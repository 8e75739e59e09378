/*
 * ImageView that draws itself into an offscreen ARGB bitmap and erases the four corners outside
 * quarter-ellipse arcs with a DST_OUT paint. It then copies the result onto the real canvas, so
 * the corners show through as transparent. Corner sizes come from the RoundAngleImageView
 * styleable when attributes are given; otherwise the default of 5 is scaled by screen density.
 * onDraw swallows drawing exceptions and logs them.
 */
package com.elderix.mb.android.utils.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elderix.mb.android.R;

import unnamed.LogHolder;

public class QroundimageView extends ImageView {
	/**
	 * Defaults of 5: used as pixel fallbacks when attributes exist, and multiplied by density
	 * otherwise, so density 2.0 gives 10 px.
	 */
	private int cornerHeight = 5 ;
	private int cornerWidth = 5;
	public static final String logTag = "com.elderix";
	
	
	/**
	 * onDraw() wrapper that ignores failures such as drawing a recycled bitmap
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			LogHolder.getLogger().d(logTag, "trying to use a recycled bitmap");
		}
	}


	// ----------------------------
	// Class initializer
	// ----------------------------

	public QroundimageView(final Context context) {
		super(context);

		initAttributes(context, null);
	}

	public QroundimageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		initAttributes(context, attrs);
	}

	public QroundimageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(context, attrs);
	}

	// ----------------------------
	// Attribute initializer
	// ----------------------------

	private void initAttributes(final Context context, final AttributeSet attrs) {
		// Init cornerWidth, cornerHeight from app/values/attrs.xml
		if (attrs != null) {
			TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);

			// Index 0 of the styleable gives the corner width and index 1 the corner height, both
			// in pixels.
			cornerWidth = attributeArray.getDimensionPixelSize(0,
					cornerWidth);
			cornerHeight = attributeArray.getDimensionPixelSize(1,
					cornerHeight);
		}
		// Init cornerWidth, cornerHeight from dp
		else {
			// Set parameters before rounding
			final float density = context.getResources().getDisplayMetrics().density;
			cornerWidth = (int) (cornerWidth * density);
			cornerHeight = (int) (cornerHeight * density);
		}

		mPaintClip = new Paint();
		mPaintClip.setColor(0xFFFFFFFF);
		mPaintClip.setAntiAlias(true);
		// DST_OUT removes destination alpha wherever this paint draws, so the white colour only
		// supplies full alpha and the corner pixels become transparent.
		mPaintClip.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		mPaintBitmap = new Paint();
		// No transfer mode means plain source-over when the finished bitmap is copied.
		mPaintBitmap.setXfermode(null);
	}

	// ----------------------------
	// Attributes
	// ----------------------------
	private Paint mPaintClip;
	private Paint mPaintBitmap;

	// ----------------------------
	// Drawer
	// ----------------------------

	@Override
	public void draw(Canvas canvas) {
		// 1. Create new empty bitmap
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		// A full-size bitmap is created on every draw; the view needs non-zero width and height,
		// because createBitmap rejects zero sizes.
		Canvas canvas2 = new Canvas(bitmap);

		// 2. Default Image View draw bitmap on new empty bitmap
		super.draw(canvas2);

		// 3. Clear the corners outside the rounded edges
		drawTopLeftCorner(canvas2);
		drawBottomLeftCorner(canvas2);
		drawTopRightCorner(canvas2);
		drawBottomRightCorner(canvas2);

		// 4. Draw new bitmap on canvas
		canvas.drawBitmap(bitmap, 0, 0, mPaintBitmap);

		// 5. Release
		bitmap.recycle();
	}

	/**
	 * Traces the region between the top-left corner point and the arc. With cornerWidth 10 the
	 * oval is 20 by 20, and the arc runs from top (10,0) counter-clockwise to left (0,10), so
	 * closing the path fills the square's corner outside the curve.
	 */
	private void drawTopLeftCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(0, cornerHeight);
		path.lineTo(0, 0);
		path.lineTo(cornerWidth, 0);
		path.arcTo(new RectF(0, 0, cornerWidth * 2, cornerHeight * 2), -90, -90);
		path.close();

		canvas.drawPath(path, mPaintClip);
	}

	private void drawBottomLeftCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(0, getHeight() - cornerHeight);
		path.lineTo(0, getHeight());
		path.lineTo(cornerWidth, getHeight());
		// The arc starts at the oval's bottom point (cornerWidth, height) and sweeps to its left
		// point (0, height minus cornerHeight), matching the path's lines.
		path.arcTo(new RectF(0, getHeight() - cornerHeight * 2, cornerWidth * 2, getHeight()), 90, 90);
		path.close();

		canvas.drawPath(path, mPaintClip);
	}

	private void drawBottomRightCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(getWidth() - cornerWidth, getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo(getWidth(), getHeight() - cornerHeight);
		// The arc runs from the right point (width, height minus cornerHeight) to the bottom point
		// (width minus cornerWidth, height), closing back to the path's start.
		path.arcTo(new RectF(getWidth() - cornerWidth * 2, getHeight() - cornerHeight * 2, getWidth(), getHeight()), 0, 90);
		path.close();

		canvas.drawPath(path, mPaintClip);
	}

	private void drawTopRightCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(getWidth(), cornerHeight);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() - cornerWidth, 0);
		// The arc runs from the top point (width minus cornerWidth, 0) clockwise to the right
		// point (width, cornerHeight).
		path.arcTo(new RectF(getWidth() - cornerWidth * 2, 0, getWidth(), cornerHeight * 2), -90, 90);
		path.close();

		canvas.drawPath(path, mPaintClip);
	}
}
