// Stands in for the Baidu map SDK class com.baidu.mapapi.map.Dot (the overlay made from
// DotOptions); the app only sees it as an Overlay.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

final class Dot extends Overlay {
	final LatLng center;
	final int radius;
	final int color;

	Dot(LatLng center, int radius, int color) {
		this.center = center;
		this.radius = radius;
		this.color = color;
	}
}
