// Stands in for the Baidu map SDK class com.baidu.mapapi.map.BitmapDescriptor: an image for a
// marker or info window, either a bitmap or a drawable resource decoded when first drawn.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
	private Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** The image, decoding the resource with the given resources on first use; may be null. */
	synchronized Bitmap getBitmap(Resources res) {
		if (bitmap == null && resourceId != 0)
			bitmap = BitmapFactory.decodeResource(res, resourceId);
		return bitmap;
	}
}
