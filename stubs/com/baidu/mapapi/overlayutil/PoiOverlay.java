// Stands in for com.baidu.mapapi.overlayutil.PoiOverlay, the helper shipped with the Baidu map
// SDK's samples: one marker for each POI of a search result; a tap on marker i calls onPoiClick(i).
package com.baidu.mapapi.overlayutil;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay extends OverlayManager {
	private static final String INDEX_KEY = "index";
	private PoiResult mPoiResult;

	public PoiOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(PoiResult poiResult) {
		mPoiResult = poiResult;
	}

	public PoiResult getPoiResult() {
		return mPoiResult;
	}

	/** One marker for each POI that has a location, carrying the POI's index. */
	@Override
	public List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		if (mPoiResult == null || mPoiResult.getAllPoi() == null)
			return options;
		List<PoiInfo> pois = mPoiResult.getAllPoi();
		for (int i = 0; i < pois.size(); i++) {
			if (pois.get(i).location == null)
				continue;
			Bundle info = new Bundle();
			info.putInt(INDEX_KEY, i);
			options.add(new MarkerOptions().position(pois.get(i).location).extraInfo(info));
		}
		return options;
	}

	/** Called with the index of the tapped POI; returns whether the tap was handled. */
	public boolean onPoiClick(int index) {
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (!mOverlayList.contains(marker) || marker.getExtraInfo() == null)
			return false;
		return onPoiClick(marker.getExtraInfo().getInt(INDEX_KEY));
	}

	@Override
	public boolean onPolylineClick(Polyline polyline) {
		return false;
	}
}
