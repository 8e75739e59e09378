// Stands in for the Baidu map SDK class com.baidu.mapapi.map.Polyline: a line through points.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {
	final List<LatLng> points;
	final int width;
	final int color;
	final boolean dottedLine;

	Polyline(List<LatLng> points, int width, int color, boolean dottedLine) {
		this.points = points;
		this.width = width;
		this.color = color;
		this.dottedLine = dottedLine;
	}
}
