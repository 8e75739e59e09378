// Stands in for the Baidu map SDK class com.baidu.mapapi.map.DotOptions: a filled circle.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class DotOptions extends OverlayOptions {
	private LatLng center;
	private int radius = 5;
	private int color = 0xFF000000;

	public DotOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	/** Radius in pixels. */
	public DotOptions radius(int radius) {
		this.radius = radius;
		return this;
	}

	public DotOptions color(int color) {
		this.color = color;
		return this;
	}

	@Override
	Overlay newOverlay() {
		return new Dot(center, radius, color);
	}
}
