/*
 * Shows a text label that fills this vertical LinearLayout, with centred 12sp text and 5 pixels of
 * top padding. The text colour, a background image resource and the background colour are all
 * applied to the label itself. Because setBackgroundColor is overridden, a caller sets the label's
 * colour and never the layout's own background.
 */
package com.elderix.mb.android.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This util is to show text as a drawable
 * 
 */
public class TextDrawableViewKm extends LinearLayout {

	private final String tagName = "TextDrawableView";

	TextView label = null;
	ImageView icon = null;

	public TextDrawableViewKm(Context context, String text) {
		super(context);
		setOrientation(VERTICAL);
		label = new TextView(context);
		label.setText(text);
		label.setTextSize(12);
		label.setGravity(Gravity.CENTER);
		label.setPadding(0, 5, 0, 0);
		addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void reWriteText(String text) {
		label.setText(text);
	}

	public String getText() {
		return label.getText().toString();
	}

	public void setBackGround(int image) {
		label.setBackgroundResource(image);
	}

	public void setTextColor(int textColor) {
		label.setTextColor(textColor);
	}

	/**
	 * Colouring the label instead of this layout keeps the colour under the text area.
	 */
	@Override
	public void setBackgroundColor(int color) {
		label.setBackgroundColor(color);
	}
}
