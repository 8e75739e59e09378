package com.elderix.mb.android;

/**
 * Run-time state shared by the statistics screen; the values that AppConfig also holds are taken
 * from AppConfig.
 */
public class EldeRixConstant {

	/**
	 * Time of the last geo (address) request, loaded by CommonUtils.getlastGeoRequestTime.
	 */
	public static long LAST_GEO_REQUEST_TIME = 0;

	/**
	 * Time of the last offline-map check; 0 means none yet.
	 */
	public static long LAST_MAP_CHECK_TIME = 0;

	/**
	 * Set while the geo footmarks are being processed; read from other threads.
	 */
	public static volatile boolean IS_PROCESSING_GEO_FOOTMARK = false;

	public static final boolean SHOW_MORE_BUTTONS = true;

	public static final int SCREEN_HEIGHT = AppConfig.SCREEN_HEIGHT_PX;

	public static final int TIMEOUT_SHORT = AppConfig.TIMEOUT_SHORT;
}
