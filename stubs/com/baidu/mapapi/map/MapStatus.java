// Stands in for the Baidu map SDK class com.baidu.mapapi.map.MapStatus: where the map looks
// (centre, zoom level, rotation).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
	/** Rotation in degrees, counter-clockwise. */
	public final float rotate;
	/** The point at the centre of the map. */
	public final LatLng target;
	public final float zoom;

	MapStatus(float rotate, LatLng target, float zoom) {
		this.rotate = rotate;
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder {
		private float rotate = Float.NaN;
		private LatLng target;
		private float zoom = Float.NaN;

		/** Parts left unset keep the map's current values when the status is applied. */
		public Builder() {
		}

		public Builder(MapStatus previous) {
			rotate = previous.rotate;
			target = previous.target;
			zoom = previous.zoom;
		}

		public Builder rotate(float rotate) {
			this.rotate = rotate;
			return this;
		}

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(rotate, target, zoom);
		}
	}
}
