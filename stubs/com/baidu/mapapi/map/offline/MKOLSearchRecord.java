// Stands in for the Baidu map SDK class com.baidu.mapapi.map.offline.MKOLSearchRecord: a city
// found by MKOfflineMap.searchCity.
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
	public int cityID;
	/** Size of the city's offline package in bytes. */
	public int size;
}
