// Stands in for the Baidu map SDK class com.baidu.mapapi.map.MapStatusUpdate: a change to the map
// status, made by MapStatusUpdateFactory and applied by BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
	private final MapStatus status;
	private final LatLngBounds bounds;
	private final float zoomBy;

	MapStatusUpdate(MapStatus status, LatLngBounds bounds, float zoomBy) {
		this.status = status;
		this.bounds = bounds;
		this.zoomBy = zoomBy;
	}

	/**
	 * The status after this update, for a map of the given size in pixels. A new status replaces
	 * the parts its builder set. A box is centred and given the highest zoom at which it fits the
	 * map; an empty box changes nothing.
	 */
	MapStatus apply(MapStatus current, int width, int height) {
		if (status != null)
			return new MapStatus(Float.isNaN(status.rotate) ? current.rotate : status.rotate,
					status.target == null ? current.target : status.target, Float.isNaN(status.zoom) ? current.zoom : status.zoom);
		if (bounds == null)
			return new MapStatus(current.rotate, current.target, current.zoom + zoomBy);
		if (bounds.northeast == null)
			return current;
		double north = bounds.northeast.latitude, south = bounds.southwest.latitude;
		double east = bounds.northeast.longitude, west = bounds.southwest.longitude;
		// the box's size in pixels at zoom 0
		double w0 = MapView.worldX(east, 0) - MapView.worldX(west, 0);
		double h0 = MapView.worldY(south, 0) - MapView.worldY(north, 0);
		double zoom = Math.min(w0 > 0 ? log2(width / w0) : Double.MAX_VALUE, h0 > 0 ? log2(height / h0) : Double.MAX_VALUE);
		return new MapStatus(current.rotate, new LatLng((north + south) / 2, (east + west) / 2),
				(float) Math.min(zoom, BaiduMap.MAX_ZOOM));
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}
