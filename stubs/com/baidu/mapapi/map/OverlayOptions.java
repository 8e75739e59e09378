// Stands in for the Baidu map SDK class com.baidu.mapapi.map.OverlayOptions: the description of an
// overlay, from which BaiduMap.addOverlay makes the overlay itself.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay newOverlay();
}
