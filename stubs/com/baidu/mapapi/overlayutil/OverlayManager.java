// Stands in for com.baidu.mapapi.overlayutil.OverlayManager, the helper shipped with the Baidu map
// SDK's samples: puts a group of overlays, described by getOverlayOptions(), on a map and takes
// them off again. Safe to call from any thread.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener {
	BaiduMap mBaiduMap;
	/** The overlays this manager has on the map now. */
	protected List<Overlay> mOverlayList = new CopyOnWriteArrayList<Overlay>();

	public OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	public abstract List<OverlayOptions> getOverlayOptions();

	/** Replaces this manager's overlays on the map with one for each non-null option. */
	public synchronized void addToMap() {
		removeFromMap();
		List<Overlay> added = new ArrayList<Overlay>();
		for (OverlayOptions option : new ArrayList<OverlayOptions>(getOverlayOptions())) {
			if (option != null)
				added.add(mBaiduMap.addOverlay(option));
		}
		mOverlayList.addAll(added);
	}

	public synchronized void removeFromMap() {
		for (Overlay overlay : mOverlayList) {
			overlay.remove();
		}
		mOverlayList.clear();
	}

	/** Shows all of this manager's markers; does nothing without markers. */
	public void zoomToSpan() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		boolean any = false;
		for (Overlay overlay : mOverlayList) {
			if (overlay instanceof Marker) {
				builder.include(((Marker) overlay).getPosition());
				any = true;
			}
		}
		if (any)
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}

	/** The markers of this manager on the map now. */
	public List<Marker> getOverlayMarkers() {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay overlay : mOverlayList) {
			if (overlay instanceof Marker)
				markers.add((Marker) overlay);
		}
		return markers;
	}
}
