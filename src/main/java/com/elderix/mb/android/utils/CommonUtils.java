/*
 * Passes each static call, with its arguments unchanged, to the AppUtils method of the same name
 * and returns that result. Callers still using this class name get the AppUtils behaviour, and the
 * class keeps no state of its own.
 */
package com.elderix.mb.android.utils;

import android.content.Context;
import android.location.Location;

import com.baidu.mapapi.model.LatLng;

/**
 * The helpers under their older class name; each one is AppUtils's.
 */
public class CommonUtils {

	public static boolean checkSpeechServiceInstall(Context context) {
		return AppUtils.checkSpeechServiceInstall(context);
	}

	public static String getFormatedTime(long ms) {
		return AppUtils.getFormatedTime(ms);
	}

	/**
	 * getggLat and getggLon take the same pair, latitude first, and each returns one coordinate
	 * computed by AppUtils.
	 */
	public static double getggLat(double lat, double lon) {
		return AppUtils.getggLat(lat, lon);
	}

	public static double getggLon(double lat, double lon) {
		return AppUtils.getggLon(lat, lon);
	}

	public static long getlastGeoRequestTime(Context context) {
		return AppUtils.getlastGeoRequestTime(context);
	}

	public static LatLng getLatLng(double lat, double lon) {
		return AppUtils.getLatLng(lat, lon);
	}

	public static int getNetworkType(Context context) {
		return AppUtils.getNetworkType(context);
	}

	/**
	 * This form calls AppUtils's one-argument overload and picks no clock value itself.
	 */
	public static String getTimeCnt(long ms) {
		return AppUtils.getTimeCnt(ms);
	}

	public static String getTimeCnt(long ms, boolean clock) {
		return AppUtils.getTimeCnt(ms, clock);
	}

	public static String getTimeMS(long ms) {
		return AppUtils.getTimeMS(ms);
	}

	public static boolean isGpsEnabled(Context context) {
		return AppUtils.isGpsEnabled(context);
	}

	public static boolean isNetworkConnected(Context context) {
		return AppUtils.isNetworkConnected(context);
	}

	public static boolean isLocOfGPS(Location location) {
		return AppUtils.isLocOfGPS(location);
	}

	public static void logStackTrace(Throwable e, String tag) {
		AppUtils.logStackTrace(e, tag);
	}
}
