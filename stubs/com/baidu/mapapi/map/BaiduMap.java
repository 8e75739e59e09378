// Stands in for the Baidu map SDK class com.baidu.mapapi.map.BaiduMap: the state of one MapView
// (overlays, status, map type, the user's position, the info window, listeners). It may be called
// from any thread; listeners are called on the main thread, and status changes take effect at once.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 21f;
	/** Where a new map looks: Beijing at zoom 12. */
	static final MapStatus INITIAL_STATUS = new MapStatus(0f, new LatLng(39.915, 116.404), 12f);

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnPolylineClickListener {
		boolean onPolylineClick(Polyline polyline);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	static final int STATUS_CHANGE_START = 0, STATUS_CHANGE = 1, STATUS_CHANGE_FINISH = 2;

	private final MapView mapView;
	/** In the order added; guarded by itself. */
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	volatile MapStatus mapStatus = INITIAL_STATUS;
	volatile int mapType = MAP_TYPE_NORMAL;
	volatile MyLocationData myLocationData;
	volatile boolean myLocationEnabled;
	volatile MyLocationConfiguration myLocationConfiguration;
	volatile InfoWindow infoWindow;
	volatile OnMapTouchListener mapTouchListener;
	volatile OnMapStatusChangeListener mapStatusChangeListener;
	volatile OnMarkerClickListener markerClickListener;
	private OnMapLoadedCallback mapLoadedCallback;
	private boolean laidOut;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		mapView.postInvalidate();
	}

	/** Makes the overlay the options describe and keeps it on the map; null gives null. */
	public Overlay addOverlay(OverlayOptions options) {
		if (options == null)
			return null;
		Overlay overlay = options.newOverlay();
		overlay.map = this;
		synchronized (overlays) {
			overlays.add(overlay);
		}
		mapView.postInvalidate();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		synchronized (overlays) {
			overlays.remove(overlay);
		}
		overlay.map = null;
		mapView.postInvalidate();
	}

	/** The overlays in drawing order: lines and dots by z-index, then markers on top. */
	List<Overlay> overlaysInDrawingOrder() {
		List<Overlay> ordered;
		synchronized (overlays) {
			ordered = new ArrayList<Overlay>(overlays);
		}
		Collections.sort(ordered, new Comparator<Overlay>() {
			@Override
			public int compare(Overlay a, Overlay b) {
				boolean am = a instanceof Marker, bm = b instanceof Marker;
				if (am != bm)
					return am ? 1 : -1;
				return a.zIndex < b.zIndex ? -1 : a.zIndex == b.zIndex ? 0 : 1;
			}
		});
		return ordered;
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public void setMapStatus(MapStatusUpdate update) {
		moveTo(update.apply(mapStatus, mapView.mapWidth(), mapView.mapHeight()));
		Places.post(new Runnable() {
			@Override
			public void run() {
				notifyStatusChange(STATUS_CHANGE_START);
				notifyStatusChange(STATUS_CHANGE);
				notifyStatusChange(STATUS_CHANGE_FINISH);
			}
		});
	}

	/** Like setMapStatus: the map jumps to the new status. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	/** Sets the status, zoom kept within the map's limits, and redraws; listeners are not told. */
	void moveTo(MapStatus status) {
		mapStatus = new MapStatus(status.rotate, status.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, status.zoom)));
		mapView.postInvalidate();
	}

	void notifyStatusChange(int phase) {
		OnMapStatusChangeListener listener = mapStatusChangeListener;
		if (listener == null)
			return;
		MapStatus status = mapStatus;
		if (phase == STATUS_CHANGE_START)
			listener.onMapStatusChangeStart(status);
		else if (phase == STATUS_CHANGE)
			listener.onMapStatusChange(status);
		else
			listener.onMapStatusChangeFinish(status);
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	/** In FOLLOWING mode, with the location layer on, the map also centres on the new position. */
	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		MyLocationConfiguration config = myLocationConfiguration;
		if (data != null && myLocationEnabled && config != null
				&& config.locationMode == MyLocationConfiguration.LocationMode.FOLLOWING) {
			MapStatus s = mapStatus;
			setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus(s.rotate, new LatLng(data.latitude, data.longitude), s.zoom)));
		} else {
			mapView.postInvalidate();
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		mapView.postInvalidate();
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
		mapView.postInvalidate();
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
		mapView.postInvalidate();
	}

	public void hideInfoWindow() {
		infoWindow = null;
		mapView.postInvalidate();
	}

	/** This map draws no compass. */
	public void setCompassPosition(Point position) {
	}

	/** The callback is called once, on the main thread, after the map view's first layout. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		boolean ready;
		synchronized (this) {
			mapLoadedCallback = callback;
			ready = laidOut;
		}
		if (ready)
			postMapLoaded();
	}

	void onFirstLayout() {
		synchronized (this) {
			laidOut = true;
		}
		postMapLoaded();
	}

	private void postMapLoaded() {
		Places.post(new Runnable() {
			@Override
			public void run() {
				OnMapLoadedCallback callback;
				synchronized (BaiduMap.this) {
					callback = mapLoadedCallback;
					mapLoadedCallback = null;
				}
				if (callback != null)
					callback.onMapLoaded();
			}
		});
	}

	/** Called with every touch event on the map view. */
	public void setOnMapTouchListener(OnMapTouchListener listener) {
		mapTouchListener = listener;
	}

	/** Called after each change of the status, by a set/animate call or a pan on the view. */
	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mapStatusChangeListener = listener;
	}

	/** Called when a marker on the view is tapped. */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Hands back, on the main thread, a bitmap of the map at the view's size. */
	public void snapshot(final SnapshotReadyCallback callback) {
		Places.post(new Runnable() {
			@Override
			public void run() {
				callback.onSnapshotReady(mapView.drawToBitmap());
			}
		});
	}
}
