// Stands in for the Baidu search SDK class com.baidu.mapapi.search.share.PoiDetailShareURLOption.
package com.baidu.mapapi.search.share;

public class PoiDetailShareURLOption {
	String poiUid;

	public PoiDetailShareURLOption poiUid(String poiUid) {
		this.poiUid = poiUid;
		return this;
	}
}
