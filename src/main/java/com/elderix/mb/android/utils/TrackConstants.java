/*
 * Holds two string constants: a track-transform tag and the app package prefix.
 */
package com.elderix.mb.android.utils;

public class TrackConstants {
	public static final String trackTransformTag = "com.elderix.utils.trackTransform";
	public static final String appPackage = "com.elderix";
}
