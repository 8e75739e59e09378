// Stands in for the Baidu map SDK class com.baidu.mapapi.map.Overlay: something drawn on a map,
// which keeps it until remove().
package com.baidu.mapapi.map;

public abstract class Overlay {
	/** The map holding it, null once removed. */
	volatile BaiduMap map;
	int zIndex;

	public void remove() {
		BaiduMap m = map;
		if (m != null)
			m.removeOverlay(this);
	}
}
