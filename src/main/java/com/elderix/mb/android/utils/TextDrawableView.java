/*
 * Wraps a single TextView in a vertical LinearLayout so text can stand in for a drawable. The
 * label has white, centred 12sp text on red and is sized width by height. The reWriteText
 * overloads change only the text, or the text together with the size. createLabel must run before
 * any label setter.
 */
package com.elderix.mb.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This util is to show text as a drawable
 * 
 */
public class TextDrawableView extends LinearLayout {

	private final String tagName = "TextDrawableView";

	TextView label = null;
	ImageView icon = null;

	public TextDrawableView(Context context, String text, int width, int height) {
		super(context);
		setOrientation(VERTICAL);
		createLabel(context, text, 12);
		label.setBackgroundColor(Color.RED);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(width, height));
	}

	public void reWriteText(String text) {
		label.setText(text);
	}

	public String getText() {
		return label.getText().toString();
	}

	public void reWriteText(String text, int width, int height) {
		label.setText(text);
		// The new params replace the size given at construction, for example width 40 and height
		// 20.
		label.setLayoutParams(new LayoutParams(width, height));
	}

	void createLabel(Context cxt, String text, int textSize) {
		label = new TextView(cxt);
		label.setText(text);
		label.setTextSize(textSize);
	}
}
