package com.elderix.mb.android;

/**
 * Screen width used by the charts; the same value as AppConfig.SCREEN_WIDTH_PX.
 */
public class AppGlobals {

	public static final int SCREEN_WIDTH_PX = AppConfig.SCREEN_WIDTH_PX;
}
