// Stands in for the Baidu map SDK interface com.baidu.mapapi.map.offline.MKOfflineMapListener.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	/** For type MKOfflineMap.TYPE_DOWNLOAD_UPDATE, state is the id of the city whose download moved on. */
	void onGetOfflineMapState(int type, int state);
}
