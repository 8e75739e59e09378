// Stands in for the Baidu search SDK class com.baidu.mapapi.search.core.PoiInfo: a place.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public String name;
	public String uid;
	public String address;
	public LatLng location;
}
