/*
 * Keeps getBitmapFromView reachable under this class name; the view goes to AppUtils unchanged.
 */
package com.elderix.mb.android.utils;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Bitmap helpers; getBitmapFromView is AppUtils's.
 */
public class BitmapUtil {

	public static Bitmap getBitmapFromView(View view) {
		return AppUtils.getBitmapFromView(view);
	}
}
