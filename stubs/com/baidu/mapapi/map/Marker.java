// Stands in for the Baidu map SDK class com.baidu.mapapi.map.Marker: an icon at a point.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	final LatLng position;
	final BitmapDescriptor icon;
	final float anchorX, anchorY;
	final Bundle extraInfo;
	final float rotate;

	Marker(LatLng position, BitmapDescriptor icon, float anchorX, float anchorY, Bundle extraInfo, float rotate) {
		this.position = position;
		this.icon = icon;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.extraInfo = extraInfo;
		this.rotate = rotate;
	}

	public LatLng getPosition() {
		return position;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
