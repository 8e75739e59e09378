/*
 * Pairs a map position with a bitmap for a Baidu map marker.
 */
package com.elderix.mb.android.utils.bmap;

import android.graphics.Bitmap;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.model.LatLng;

public class MarkerItem {
	private final LatLng position;
	private final Bitmap icon;

	public MarkerItem(LatLng latLng, Bitmap bit) {
		position = latLng;
		icon = bit;
	}

	public LatLng getPosition() {
		return position;
	}

	/**
	 * Wraps the bitmap in a new descriptor on each call.
	 */
	public BitmapDescriptor getBitmapDescriptor() {
		return BitmapDescriptorFactory.fromBitmap(icon);
	}
}
