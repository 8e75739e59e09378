/*
 * Builds a scrollable text label in one of two layouts. The four-argument constructor adds a red
 * label with white, centred 12sp text, sized width by height, directly to the scroll view. The
 * seven-argument constructor puts a red-text label and an arrow image into a light-grey
 * RelativeLayout. The arrow is rotated by bear - 90 degrees, so a bear of 90 gives no rotation and
 * a bear of 0 gives -90, and its alpha of 150 out of 255 leaves it partly see-through. createLabel
 * and createContainer must run before their fields are used.
 */
package com.elderix.mb.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elderix.mb.android.R;

/**
 * This util is to show text as a drawable
 * 
 */
public class CompositDrawableView extends ScrollView {

	private final String tagName = "TextDrawableView";

	RelativeLayout container =  null;
	TextView label = null;
	ImageView arrow = null;

	public CompositDrawableView(Context context, String text, int width, int height) {
		super(context);

		createLabel(context, text, 12);
		label.setPadding(-5, -5, -5, 2);
		label.setBackgroundColor(Color.RED);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		addView(label, new FrameLayout.LayoutParams(width, height));
	}

	/**
	 * The target API is set because setRotation and setBottom on a view need Honeycomb or later.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CompositDrawableView(Context context, String text, int textSize, boolean bMe, float bear, int width,
			int height) {

		super(context);

		setBackgroundColor(Color.RED);

		createContainer(context);

		arrow = new ImageView(context);
		arrow.setBackgroundResource(R.drawable.icon_arrowb);
		arrow.setRotation(bear - 90);
		arrow.setAlpha(150);
		createLabel(context, text, textSize);
		label.setTextColor(Color.RED);
		label.setPadding(12, 2, 2, 2);
		label.setBottom(2);
		label.setGravity(Gravity.CENTER);

		container.addView(label, new ViewGroup.LayoutParams(width, height));
		// No position rules are given, so the RelativeLayout places both children at its top-left
		// corner and the arrow is drawn over the label.
		container.addView(arrow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(container);
	}

	void createContainer(Context cxt) {
		container = new RelativeLayout(cxt);
		RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		container.setLayoutParams(linearParams);
		container.setBackgroundColor(Color.LTGRAY);
	}

	void createLabel(Context cxt, String text, int textSize) {
		label = new TextView(cxt);
		label.setText(text);
		label.setTextSize(textSize);
	}
}
