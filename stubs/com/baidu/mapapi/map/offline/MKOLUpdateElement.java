// Stands in for the Baidu map SDK class com.baidu.mapapi.map.offline.MKOLUpdateElement: a city
// whose offline map is downloaded or downloading.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	/** Download progress, 0 to 100. */
	public int ratio;
	/** Size of the package in bytes. */
	public int size;
	/** Whether a newer version of the package is waiting. */
	public boolean update;
}
