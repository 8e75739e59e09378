// Stands in for the Baidu map SDK class com.baidu.mapapi.map.MyLocationConfiguration: how the
// user's position is shown. In FOLLOWING mode the map keeps it at the centre.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL, FOLLOWING
	}

	public final LocationMode locationMode;
	/** Whether the heading is drawn. */
	public final boolean enableDirection;
	/** Icon for the position; null draws the default dot. */
	public final BitmapDescriptor customMarker;

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		this.locationMode = mode;
		this.enableDirection = enableDirection;
		this.customMarker = customMarker;
	}
}
