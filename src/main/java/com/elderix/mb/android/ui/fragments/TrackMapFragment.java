/*
 * Shows a track on a Baidu map and keeps it current while it is recorded, played back or followed.
 * The track is drawn as speed-coloured polyline segments with start and end icons, kilometre
 * markers, photo thumbnails and road-book waypoints, and other users' shared locations can be
 * added. Each kind of marker lives in its own overlay manager so buttons can show or hide it on
 * its own. Base-class hooks feed in location updates: onUpdateAfter moves, rotates and zooms the
 * camera, and onUpdateExtra draws. Heavy drawing runs on background threads guarded by the shared
 * isDrawingTrack flag. handler2 passes "ready" codes from those threads back to the thread that
 * created it, which reveals the toggle buttons.
 */
package com.elderix.mb.android.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.GPItem;
import com.elderix.mb.android.beans.basic.Media;
import com.elderix.mb.android.beans.basic.Track_bean;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.BitmapUtil;
import com.elderix.mb.android.utils.CompositDrawableView;
import com.elderix.mb.android.utils.ImageLoader2;
import com.elderix.mb.android.utils.TextDrawableView;
import com.elderix.mb.android.utils.TextDrawableViewKm;
import com.elderix.mb.android.utils.bmap.ZoomControlView;
import com.elderix.mb.android.utils.server.SharedLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.ActivityType;
import unnamed.LogHolder;
import unnamed.MediaType;
import unnamed.NavigationListener;
import unnamed.RecordStatus;
import unnamed.TrackPointType;
import unnamed.TrackRecord;
import unnamed.WorkTrackType;

@TargetApi(11)
public class TrackMapFragment extends TrackingBasicFragment implements
	NavigationListener {
		
	/**
	 * Map controller taken from tm_bmapView in bindLayouts. Every overlay, popup and camera change
	 * in this class goes through it, so code that runs before bindLayouts sees null here.
	 */
	protected BaiduMap baiduMap;
	
	/**
	 * Most recent popup shown by showInfoWindow or a photo marker tap. The map touch listener
	 * hides popups only once this is non-null.
	 */
	protected InfoWindow infoWindow;
	
	/**
	 * Custom zoom buttons bound to mapView. bindLayouts hides the map view's built-in zoom
	 * controls in favour of these.
	 */
	private ZoomControlView zoomControl;
	 
	protected Marker startMarker = null, endMarker = null;
	/**
	 * Text view R.id.textcache. showInfoWindow writes the popup text into it before it turns
	 * popInfoView into a bitmap.
	 */
	protected TextView infoTextView;
	
	/**
	 * Polylines added by drawShortLine between two consecutive fixes. clearPolylines removes them
	 * before a full redraw so they are not drawn twice.
	 */
	protected List<Polyline> polylines = new ArrayList<Polyline>();

	protected ListOverlay listOverlay = null;
	/**
	 * Thumbnail markers of the track's photos. It is filled by drawPhotoMarkers and toggled by
	 * showPicture.
	 */
	private MarkerOverlay photoOverlay = null;
	/**
	 * Road-book waypoint markers. It is filled by drawRoadWaypoints and toggled by
	 * showWayInstruction.
	 */
	private RoadOverlay roadOverlay = null;
	/**
	 * Kilometre label markers. addKmMarkers fills it, but only showKmPoints puts them on the map.
	 */
	private MarkerOverlay kmOverlay = null;
	/**
	 * Markers for other users' shared locations. It is a RoadOverlay, so tapping one opens its
	 * message popup.
	 */
	private RoadOverlay liveOverlay = null;
	
	protected View popInfoView = null;

	/**
	 * Toggled by toggleAutoZoom. While true, onUpdateAfter refits the camera to the track span
	 * after four moving updates.
	 */
	protected Boolean autoZoomEnabled = false;

	/**
	 * Set true in onCreate so the first live location update redraws the whole track. A finished
	 * non-assist draw clears it, and later updates only add short lines.
	 */
	protected boolean canDrawTrack;
	
	/**
	 * Set on the caller's thread just before a drawing thread starts, and cleared when that thread
	 * ends. drawTrack refuses a second concurrent draw, and drawGpxTracks polls it to queue its
	 * tracks.
	 */
	boolean isDrawingTrack = false;
	 
	/**
	 * Ids of assist tracks already drawn by drawGpxTracks, so that each is drawn once.
	 * updateNoteVisibility recreates the list.
	 */
	ArrayList<Integer> drawnTrackIds ;

	/**
	 * Set once an assist (playback) track has been drawn, so onUpdateExtra draws it only once.
	 */
	boolean assistTrackDrawn = false; 
	/**
	 * Counts moving location updates since the last auto-rotation. It starts at 2, so with the
	 * default threshold of 5 the first rotation needs three moving updates.
	 */
	int frameCounter = 2; 
	/**
	 * Set when a photo popup opens. The next map touch sees it and leaves the popup up, then
	 * clears it, so the second touch hides the popup.
	 */
	boolean infoWindowPinned = false;  
	
	/**
	 * Shared-location markers keyed by sharer id. A newer delta for the same id replaces its
	 * entry, and earlier entries stay, so each repaint shows every id received so far.
	 */
	Map<Integer, MarkerOptions> liveMarkers = new HashMap<Integer, MarkerOptions>();
	/**
	 * Collects start and end icon options for assist tracks drawn by drawTrack. They appear when
	 * the drawing thread calls addToMap.
	 */
	private TrackOverlay gpxOverlay;
	/**
	 * Overlay passed to drawTrack for the fragment's own track. onUpdateExtra empties it from the
	 * map before each full redraw.
	 */
	protected TrackOverlay trackOverlay;
	/**
	 * Holds the start icon of the own track, added by showStartIcon.
	 */
	private TrackOverlay startOverlay;
	/**
	 * Holds the single end icon of the own track. showEndIcon replaces it at each new end point.
	 */
	private TrackOverlay endOverlay;
	protected String[] pendingNames;
	protected String[] pendingLabels;
	private TextView customWpNumView;
	/**
	 * Created in findViews. toggleRotation replaces it with a handler whose only case is code 1.
	 */
	private Handler handler2;
	// thumbnail url -> full size url of the photos shown on the map
	private HashMap<String, String> mediaUrlMap;
	
	@Override
	public void setFTag() {
		// pageName prefixes the log lines written by this class and tags its stack-trace logs.
		pageName = "com.elderix.TrackMap_fragment";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// canDrawTrack starts true so that the first location update triggers a complete track
		// draw.
		super.onCreate(savedInstanceState); 
		 
		canDrawTrack = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class builds rootView; this override only returns it.
		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	@Override
	protected void initViews() {
		// Views and the map are bound after the base views exist. findViews calls bindLayouts,
		// which sets baiduMap.
		super.initViews();
		findViews();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Overlays are built first. createOverlays creates nothing when baiduMap is still null,
		// and onUpdateExtra then creates the track overlays lazily.
		createOverlays(); 

		// Follow mode keeps the map locked on the user with the geo icon. Otherwise the map uses
		// NORMAL mode with the default location icon, which is why the marker stays null.
		MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		BitmapDescriptor mCurrentMarker = null;
		if (mainActivity.app.followMode) {
			mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING; 
			mCurrentMarker = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_geo);
		}
		if (baiduMap != null) {
			baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
					mCurrentMode, true, mCurrentMarker));
			// Fitting to road waypoints waits until the map has loaded. onMapReady runs after it
			// for subclasses, and the compass is moved to pixel (55,55).
			baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {
					zoomToRoadWaypoints();
					onMapReady();
					baiduMap.setCompassPosition(new Point(55,55));
				}
			});
			// Any touch on the map closes the soft keyboard and hides an unpinned popup.
			baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
				@Override
				public void onTouch(MotionEvent arg0) {
					AppUtils.hideSoftKeyboard(mainActivity);
					if (!infoWindowPinned && infoWindow != null) {
						baiduMap.hideInfoWindow();
					}
					// Resetting the pin here means a pinned photo popup survives exactly one
					// touch.
					infoWindowPinned = false;
				}
			});
		} 
		// The base class runs only after the map listeners are in place. updateNoteVisibility then
		// centres the map and resets the drawn-track list.
		super.onActivityCreated(savedInstanceState); 
		updateNoteVisibility();
	}
	
	/**
	 * Takes coordinates already in the map's own system and centres there at zoom 18, moving the
	 * my-location dot too. Values not strictly positive are ignored, so a (0,0) location or any
	 * southern or western coordinate does nothing.
	 */
	void centerOnBdCoordinate(double bdlat, double bdlng) {
		if(bdlat>0 && bdlng>0){
			MapStatus.Builder builder = new MapStatus.Builder();
			locationData = new MyLocationData.Builder()
					.latitude(bdlat)
					.longitude(bdlng).build();					
			baiduMap.setMyLocationData(locationData);
			builder.target(
					new LatLng(locationData.latitude, locationData.longitude))
					.zoom(18.0f);
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder
					.build()));
		}
	}
	
	/**
	 * Same as centerOnBdCoordinate, but raw GPS coordinates are first converted with
	 * AppUtils.getbdLat and getbdLon. It also does nothing while baiduMap is null.
	 */
	void centerOnGpsCoordinate(double lat, double lng) {
		if(baiduMap != null && lat>0 && lng>0){
			MapStatus.Builder builder = new MapStatus.Builder();
			locationData = new MyLocationData.Builder()
					.latitude(AppUtils.getbdLat(lat, lng))
					.longitude(AppUtils.getbdLon(lat, lng)).build();					
			baiduMap.setMyLocationData(locationData);
			builder.target(
					new LatLng(locationData.latitude, locationData.longitude))
					.zoom(18.0f);
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder
					.build()));
		}
	}

	void updateNoteVisibility() {  
		// Centres on the configured default location only when its latitude is positive.
		if(AppConfig.DEFAULT_LATITUDE>0){
			centerOnGpsCoordinate(AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE);
		} 
		
		if(!isPlayback){
			onRefresh2();
		}
		 
		// In live mode TIMEOUT_MEDIUM becomes 60 refresh intervals; for example a
		// REFRESH_INTERVAL_MS of 1000 gives 60000. Playback refreshes the track type instead.
		if (isPlayback) {
			refreshTrackType(); 
		} else { 
			AppConfig.TIMEOUT_MEDIUM = AppConfig.REFRESH_INTERVAL_MS * 60;
		}  
		// drawGpxTracks reads this list, so this method has to run before any gpx drawing starts.
		drawnTrackIds = new ArrayList<Integer>(); 
		
	}
	 

	/**
	 * Each call flips liveEnabled. Switching on in map-only mode starts GPS and network location
	 * requests. If neither GPS nor network is available, it shows a toast, reverts the flag and
	 * returns before the button icon changes.
	 */
	@Override
	protected void moveToLocation(Location loc) { 

		liveEnabled = !liveEnabled;

		if (liveEnabled) {
			if (mainActivity.app.mapOnlyMode) {
				if (AppUtils.isNetworkConnected(mainActivity)
						|| AppUtils.isGpsEnabled(mainActivity)) { 
					mainActivity.app.startAndroidGPSRequest();
					mainActivity.app.startNetworkLocationRequest(false);
				} else {
					Toast.makeText(mainActivity, "地图定位需要开启GPS或网络连接", Toast.LENGTH_SHORT).show();
					liveEnabled = false;
					return;
				}
			}
			mapToggleButton.setImageResource(R.drawable.location);
			if (trackMode == WorkTrackType.RECORDING
					|| mainActivity.app.mapOnlyMode) {
				Toast.makeText(mainActivity, "地图已切换到自动定位模式",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// Location requests started for map-only browsing are stopped, unless a last track
			// exists.
			if (mainActivity.app.mapOnlyMode
					&& !mainActivity.app.isLastTrackExist()) {
				mainActivity.app.stopAndroidGPSRequest(); 
				mainActivity.app.stopNetworkLocationRequest();
			}
			// liveEnabled is raised for one onUpdateAfter call, so the map centres once on loc
			// before free browsing starts.
			if (loc != null) {
				liveEnabled = true;
				onUpdateAfter(loc);
				liveEnabled = false;
			}
			// mapToggleButton is only bound when not in playback, so it can be null here.
			if (mapToggleButton != null)
				mapToggleButton.setImageResource(R.drawable.nolocation);
			if (trackMode == WorkTrackType.RECORDING
					|| mainActivity.app.mapOnlyMode) {
				Toast.makeText(mainActivity, "地图已切换到自由浏览模式",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onRefresh2() {
		// The banner exists only in some layouts. The share flag is ANDed with the logged-in
		// check, so once false it stays false, and the banner shows only for a user id above 0.
		if (rootView.findViewById(R.id.ll_liveshareMsg) != null) {
			AppConfig.DEFAULT_SHARE_OFF = AppConfig.DEFAULT_SHARE_OFF && mainActivity.app.userSession.getUserbean().getId() >0;
			((TextView)rootView.findViewById(R.id.txt_livesharemsg)).setText(AppConfig.shareMessageDefault);
			rootView.findViewById(R.id.ll_liveshareMsg).setVisibility(
					AppConfig.DEFAULT_SHARE_OFF?View.VISIBLE:View.GONE);
		}		
	}
	
	@Override
	protected void showKmPoints(int which) {  
		// Only value 1 is handled. An empty marker list means the kilometre labels are hidden, so
		// they are shown and the button turns active; otherwise they are removed.
		if (which == 1 && kmOverlay != null) { 
			if (kmOverlay.getOverlayMarkers().size() == 0) {
				kmOverlay.addToMap();
				locateButton.setImageResource(R.drawable.icon_dist);
			} else {
				kmOverlay.removeFromMap();
				locateButton.setImageResource(R.drawable.icon_dist_in);
			}
		}
	}

	/**
	 * Binds the map view, its controller and the zoom buttons. Everything else that uses baiduMap
	 * depends on this having run.
	 */
	void bindLayouts() {
		mapView = (MapView) rootView.findViewById(R.id.tm_bmapView);

		baiduMap = mapView.getMap();

		zoomControl = (ZoomControlView) rootView
				.findViewById(R.id.ZoomControlView);
		zoomControl.setMapView(mapView); 
		mapView.showZoomControls(false);
        
        // Syncs the zoom buttons with the current zoom level, rounded to a whole number.
        updateSpeechIcon(); 
        
        initShareViews();
		
	}

	@TargetApi(11)
	protected void initShareViews() {
		// The shared-location widgets are bound only when the layout has the list. The list is
		// given half the screen width.
		shareListView = (ListView) rootView.findViewById(R.id.act_live_list);
		if (shareListView != null) {
			shareListView.setLayoutParams(new LinearLayout.LayoutParams(
					AppConfig.SCREEN_WIDTH_PX / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
			shareListView.setOnItemClickListener(sharedItemClickListener);
			shareListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					AppUtils.hideSoftKeyboard(mainActivity);
					// Returning false lets the list still scroll and handle item clicks after the
					// keyboard is hidden.
					return false;
				}
			});
			refreshButton = (Button) rootView.findViewById(R.id.share_btn_refresh);
			shareToggleButton = (Button) rootView.findViewById(R.id.share_btn_list);
			shareToggleButton.setAlpha(0.8f);
			refreshButton.setAlpha(0.8f);
			queryImage=(ImageView)rootView.findViewById(R.id.share_btn_query);
			refreshButton.setOnClickListener(buttonClickListener);
			shareToggleButton.setOnClickListener(buttonClickListener);
			queryImage.setOnClickListener(buttonClickListener);
			searchEdit=(EditText)rootView.findViewById(R.id.share_edit_username);
		}
        // These are looked up in every layout, since showInfoWindow needs them for any popup.
        infoTextView = (TextView) rootView.findViewById(R.id.textcache);
        popInfoView = rootView.findViewById(R.id.popinfo);
	}

	protected void findViews() {


		// This alpha, out of 255, is applied to the backgrounds of the floating buttons below.
		buttonAlpha = 50;

		bindLayouts();




		shareTimeView = (TextView) rootView
				.findViewById(R.id.tm_textView_top_sptime);
		shareDistanceView = (TextView) rootView
				.findViewById(R.id.tm_textView_top_dist);
		shareSpeedView = (TextView) rootView
				.findViewById(R.id.tm_textView_top_speed);
		customWpNumView = (TextView) rootView.findViewById(R.id.txt_custWpNum);

		autoZoomButton = (ImageButton) rootView.findViewById(R.id.tm_btnAutozoom);
		// Auto zoom only makes sense while recording, so the button is hidden in other modes.
		autoZoomButton.setVisibility(trackMode == WorkTrackType.RECORDING ? View.VISIBLE : View.GONE);
		autoZoomButton.setOnClickListener(buttonClickListener);
		rotateButton = (ImageButton) rootView.findViewById(R.id.tm_btnRotaiton);
		rotateButton.setOnClickListener(buttonClickListener);

		// The locate toggle is not wired during playback, so mapToggleButton may stay null.
		if (!isPlayback) {
			mapToggleButton = (ImageButton) rootView
					.findViewById(R.id.tm_btnLocaiton);
			if (mapToggleButton != null){
				mapToggleButton.setOnClickListener(buttonClickListener);
			}
		}

		locateButton = (ImageButton) rootView.findViewById(R.id.tbs_btnKMpoints);
		saveScreenButton = (ImageButton) rootView
				.findViewById(R.id.tm_btnSaveScreen);
		satelliteButton = (ImageButton) rootView
				.findViewById(R.id.tm_btnSatalite);
		playbackImageButton = (ImageButton) rootView
				.findViewById(R.id.tbs_btnwayinstruction);
		playbackImageButton.getBackground().setAlpha(buttonAlpha);

		naviImageButton = (ImageButton) rootView.findViewById(R.id.tbs_btnpicture);
		naviImageButton.getBackground().setAlpha(buttonAlpha);

		routeButton = (ImageButton) rootView.findViewById(R.id.map_btnLoadRoadbook);

		liveButton = (ImageButton) rootView.findViewById(R.id.map_btnLive);
		liveButton.getBackground().setAlpha(buttonAlpha);

		liveListButton = (ImageButton) rootView.findViewById(R.id.map_btnSharelist);
		liveListButton.getBackground().setAlpha(buttonAlpha);

		routeButton.getBackground().setAlpha(buttonAlpha);

		if (liveButton != null) {
			liveButton.setOnClickListener(buttonClickListener);
			routeButton.setOnClickListener(buttonClickListener);

			liveListButton.setOnClickListener(buttonClickListener);
		}

		if (playbackImageButton != null) {
			playbackImageButton.setOnClickListener(buttonClickListener);
			naviImageButton.setOnClickListener(buttonClickListener);
		}

		if (saveScreenButton != null) {
			saveScreenButton.setOnClickListener(buttonClickListener);
		}

		if (satelliteButton != null) {
			satelliteButton.setOnClickListener(buttonClickListener);
		}

		if (locateButton != null) {
			locateButton.setOnClickListener(buttonClickListener);
		}

		// 1: road markers ready, 0: photo markers ready, 3: live locations painted
		handler2 = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Code 1 comes after the road markers have been added. For GPX tracks
				// showWayInstruction then toggles the road overlay that drawRoadWaypoints has just
				// put on the map. Code 0 follows photo markers, and code 3 follows live locations
				// and does nothing.
				if (msg.what == 1) { 
					playbackImageButton.setVisibility(View.VISIBLE);
					if (trackBean.getType() == ActivityType.GPX) {
						showWayInstruction();
					}
				} else if (msg.what == 0) {
					naviImageButton.setVisibility(View.VISIBLE);
				} else if (msg.what == 3) {
	 
				}
			}
		};

	}

	/**
	 * Passes the current zoom rounded to a whole level, so the zoom buttons can be enabled or
	 * disabled to match.
	 */
	private void updateSpeechIcon() { 
		zoomControl.refreshZoomButtonStatus(Math.round(baiduMap.getMapStatus().zoom));  
	}

	/**
	 * Empty hook run from the map-loaded callback after zoomToRoadWaypoints.
	 */
	void onMapReady() {

	}
	
	@Override 
	protected void onSaveScreen() {
		// The snapshot arrives asynchronously in saveSnapshot. The button stays disabled until
		// then so that captures cannot overlap.
		if (mapView != null) {
			mapView.getMap().snapshot(new BaiduMap.SnapshotReadyCallback() {
				@Override
				public void onSnapshotReady(Bitmap snapshot) {
					saveSnapshot(snapshot);
				}
			});
			saveScreenButton.setEnabled(false); 
			Toast.makeText(mainActivity, "正在截取当前地图...请稍候...", Toast.LENGTH_LONG).show();
		}
		 
	}

	void saveSnapshot(Bitmap snapshot) {
		// Adds a watermark with the share slogan before saving. The file goes into the track's MAP
		// media folder, named by the current time in milliseconds, and is then attached to the
		// current waypoint.
		Bitmap bitmap= addWatermark(snapshot, null, AppConfig.SHARE_SLOGAN);
		
		String filePath = currentTrack.getMediaPah(MediaType.MAP);
		File camPic = null;
		File PHOTO_DIR = new File(filePath);
		// mkdirs creates the folder and any missing parents on first use.
		if (!PHOTO_DIR.exists()) {
			PHOTO_DIR.mkdirs();
		} 
		camPicPath = filePath + String.format("%s.png", System.currentTimeMillis());
		
		camPic = new File(camPicPath);
		
		 
		FileOutputStream out; 
		try {
			out = new FileOutputStream(camPic);
			// The stream is flushed and closed only when compress reports success.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 70, out)) {

			    out.flush();

			    out.close();

			}
			attachMedia(camPicPath, System.currentTimeMillis(),  currentWaypoint, MediaType.MAP);    

			Toast.makeText(mainActivity, "屏幕截图成功，您可以在足迹找到截图。", Toast.LENGTH_SHORT).show();
			saveScreenButton.setEnabled(true);
			// For GPX tracks the save button disappears after the first successful capture.
			if (trackBean.getType() == ActivityType.GPX) {
				saveScreenButton.setVisibility(View.GONE);
			}
		} catch (FileNotFoundException e) { 
			// Each failure re-enables the button so the user can try again.
			e.printStackTrace();
			saveScreenButton.setEnabled(true);
			Toast.makeText(mainActivity, "屏幕截图保存失败", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			saveScreenButton.setEnabled(true);
			Toast.makeText(mainActivity, "屏幕截图保存失败", Toast.LENGTH_SHORT).show();
		} 
			
	}

	@Override
	protected void onUpdateAfter(Location location) {

		// BD-sourced fixes (when useBdLocation is set) and RD fixes are already in map coordinates
		// and are used as they are. GPS fixes are converted and also keep accuracy and bearing.
		// Any other source is ignored.
		if ((mainActivity.app.useBdLocation && AppUtils.isLocOfBD(location))
				|| AppUtils.isLocOfRD(location)) {
			locationData = new MyLocationData.Builder()
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
		} else if (AppUtils.isLocOfGPS(location)) {
			locationData = new MyLocationData.Builder()
					.latitude(
							AppUtils.getbdLat(location.getLatitude(),
									location.getLongitude()))
					.longitude(
							AppUtils.getbdLon(location.getLatitude(),
									location.getLongitude()))
					.accuracy(location.getAccuracy())
					.direction(location.getBearing()).build();
		} else {
			return;
		}  

		// number of updates between two map rotations
		int autoFrame = 5;
		
		// Playback scales the rotation interval by the ratio of the two intervals and clamps it to
		// 3..10. Ratio 2 gives 10, ratio 1 gives 5, and a ratio that divides to 0 is clamped up to
		// 3.
		if(isPlayback){
			autoFrame = autoFrame * (AppConfig.INTERVAL_SHORT/AppConfig.REFRESH_INTERVAL_MS);
			if(autoFrame <3) autoFrame = 3;
			if(autoFrame >10) autoFrame =10;
		}	
		 
		// The camera follows only in live mode or when keepCentered is set. Otherwise the user
		// browses freely and nothing moves.
		if (liveEnabled || mainActivity.app.keepCentered) { 
			baiduMap.setMyLocationData(locationData); 
			MapStatus.Builder builder = new MapStatus.Builder(); 
            builder.target(new LatLng(locationData.latitude, locationData.longitude)); 
            
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

		
			// Bearing is mapped into -180..180, so 270 becomes -90. Rotation happens only in
			// rotation mode (liveShared), but the counter resets on every eligible update either
			// way.
			if (location.hasBearing() && frameCounter >= autoFrame) {
				if (liveShared) {
					int ang = (int) (location.getBearing() > 180 ? location.getBearing() - 360
							: location.getBearing());
					rotateMap(ang);
				}
				frameCounter = 0;
				
			} else if (location.getSpeed() > 0){
				frameCounter++;
				if (frameCounter >= 4 && autoZoomEnabled) {
					if (location != null && location.getSpeed() != 0) {
	 
						LogHolder.getLogger().d("com.elderix",
								String.format("%s updateMapView  zoomtospan:", pageName));
						zoomToSpan(location);
					}
				}
			}
		}

		

	}
	

	/**
	 * Keeps the current target and zoom and replaces only the rotation, animated.
	 */
	protected void rotateMap(int rotateAngle) {
		MapStatus ms = new MapStatus.Builder(baiduMap.getMapStatus())
				.rotate(rotateAngle).build();
		MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
		baiduMap.animateMapStatus(u);
	}
 

	/**
	 * Fits the camera around the start, farthest-distance and last waypoints. A zero coordinate on
	 * any of them means it is not set yet, and the method returns without moving.
	 */
	public void zoomToSpan(Location location) {
		if (baiduMap != null) {
			float nwLat, nwLng;
			float seLat, seLng;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			if (trackBean != null && trackBean.getStartWp() != null) {
				nwLat = trackBean.getStartWp().getWb().getLatitude();
				if (nwLat == 0)
					return;
				seLat = trackBean.getMaxDistWp().getWb().getLatitude();
				if (seLat == 0)
					return;
				seLng = trackBean.getMaxDistWp().getWb().getLongitude();
				if (seLng == 0)
					return;
				nwLng = trackBean.getStartWp().getWb().getLongitude();
				if (nwLng == 0)
					return;
				if(trackBean.getLastWp().getWb().getLongitude()==0)
					return;
				builder.include(toLatLng(trackBean.getStartWp().getWb()))
						.include(toLatLng(trackBean.getMaxDistWp().getWb()))
						.include(toLatLng(trackBean.getLastWp().getWb()));
			}

			// The extra point pairs the current latitude with the start longitude, so the bounds
			// stretch north or south to reach the current position.
			if (location != null) {
				nwLat = (float) (location.getLatitude());
				nwLng = (float) (trackBean.getStartWp().getWb().getLongitude());
				if (nwLng != 0 && nwLat != 0)
					builder.include(new LatLng(nwLat, nwLng));
			}

			// setMapStatus jumps without animation, unlike the centring methods.
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder
					.build()));
		}
	}
	
	/**
	 * Builds the empty overlay managers against the current map. Options are added later by the
	 * drawing methods.
	 */
	void createOverlays() {
		if(baiduMap!=null){
			trackOverlay = new TrackOverlay(baiduMap);
			gpxOverlay = new TrackOverlay(baiduMap);
			endOverlay = new TrackOverlay(baiduMap);
			startOverlay = new TrackOverlay(baiduMap);
			roadOverlay = new RoadOverlay(baiduMap);
			kmOverlay = new MarkerOverlay(baiduMap);
			photoOverlay = new MarkerOverlay(baiduMap);
		}
	}

	
	
	@Override
	protected void onUpdateExtra(Location location, Boolean isOnPause) {
		try{
				// pausedLocation takes the previous fix (the current one on the first call) and
				// lastLocation the current one. drawShortLine joins these two.
				pausedLocation = lastLocation == null ? location : lastLocation;
				lastLocation = location;
				// Overlays are recreated here when createOverlays ran before the map existed.
				if (trackOverlay == null) { 
					trackOverlay = new TrackOverlay(baiduMap);
				}
				if (gpxOverlay == null) { 
					gpxOverlay = new TrackOverlay(baiduMap);
				}
					
				if (endOverlay == null) { 
					endOverlay = new TrackOverlay(baiduMap);
				}
				if (startOverlay == null) { 
					startOverlay = new TrackOverlay(baiduMap);
				}
					 
				// Playback draws the played track once as an assist line. Live mode redraws fully
				// while canDrawTrack is set. Otherwise, when both fixes are GPS and tracking is
				// not paused, only the newest short segment is added.
				if (isPlayback && !assistTrackDrawn && !isDrawingTrack) {
					drawTrack(mainActivity.app.getCurrentTrack().getTrackBean(), gpxOverlay, true);
	
				} else if (!isPlayback && canDrawTrack && !isDrawingTrack) {
	
					// Clears what the overlay showed before the full redraw adds new content.
					trackOverlay.removeFromMap();
					drawTrack(trackBean, trackOverlay, false);
	
				} else if (pausedLocation != null && lastLocation != null
						&& location != null && !isOnPause
						&& AppUtils.isLocOfGPS(lastLocation)
						&& AppUtils.isLocOfGPS(pausedLocation)) {
	
					drawShortLine();
				}
	
				// The dotted navigation line is considered on every update, whichever branch ran.
				drawNaviLine();
		}catch(NullPointerException er){
			// Drawing errors are logged and swallowed so that a failed draw cannot break the
			// location update flow.
			LogHolder.getLogger().dLog(pageName, " while draw graphic on the map, nullPoint Exception:"+ er.getStackTrace());
			AppUtils.logStackTrace(er, "com.elderix");
		}catch(Exception er){
			LogHolder.getLogger().dLog(pageName, " while draw graphic on the map,  Exception:"+ er.getStackTrace());
			AppUtils.logStackTrace(er, "com.elderix");
		}
	}
	 
	 
	public void drawShortLine() {
		// A jump of more than 1000 m between the two fixes draws nothing; a 1200 m gap, for
		// example, is skipped.
		if (lastLocation == null || lastLocation.distanceTo(pausedLocation) > 1000) {
		} else {

			new Thread() {
				public void run() {
					ArrayList<LatLng> points = new ArrayList<LatLng>(); 
					
					if(lastLocation!=null){ 
						// Both ends are converted from GPS to map coordinates. The second point is
						// the previous fix.
						double mLat = AppUtils.getbdLat(lastLocation.getLatitude(), lastLocation.getLongitude());
						double mLon = AppUtils.getbdLon(lastLocation.getLatitude(), lastLocation.getLongitude()); 
						points.add(new LatLng(mLat, mLon));
						mLat = AppUtils.getbdLat(pausedLocation.getLatitude(), pausedLocation.getLongitude());
						mLon = AppUtils.getbdLon(pausedLocation.getLatitude(), pausedLocation.getLongitude()); 
						points.add(new LatLng(mLat, mLon));
						
						// A stopped user gets the end icon at the current point. While moving, the
						// end icon is removed.
						if (lastLocation == null || lastLocation.getSpeed() == 0)
						{
							LogHolder.getLogger()
									.dLog("com.elderix", pageName +" drawShortLine --> draw  track end icon");
							showEndIcon(points.get(0));

						} else {
							if (endOverlay != null)
								endOverlay.removeFromMap();

						}

						// The segment is coloured by the current speed and recorded so that
						// clearPolylines can remove it.
						polylines.add((Polyline)baiduMap.addOverlay(buildTrackPolyline(
								lastLocation.getSpeed(), points)));
					}

				};
			}.start();
		}
	}

	public void drawNaviLine() { 
		// Needs a navigation target (id 0 or above), follow mode off, the line enabled and a
		// GPS-sourced last fix.
		if (mainActivity.app.naviTrackId >= 0 && !mainActivity.app.followMode && mainActivity.app.naviLineEnabled
				&& AppUtils.isLocOfGPS(lastLocation)) {

			new Thread() {
				public void run() {

					TrackRecord tr = mainActivity.app.getTrackCache().get(
							mainActivity.app.naviTrackId);
					// The target is the navigation track's last waypoint. A zero latitude means it
					// has no usable end, and the line is skipped.
					if (tr != null && tr.getTrackBean().getLastWp().getWb().getLatitude()!=0) {
						LatLng[] linePoints = new LatLng[2]; 
						if(lastLocation!=null){ 
							double mLat = AppUtils.getbdLat(lastLocation.getLatitude(), lastLocation.getLongitude());
							double mLon = AppUtils.getbdLon(lastLocation.getLatitude(), lastLocation.getLongitude()); 
							linePoints[0] = new LatLng(mLat, mLon);
							linePoints[1] = toLatLng(tr.getTrackBean().getLastWp().getWb());
							try{
								// Map errors from a background thread are only logged.
								baiduMap.addOverlay(drawNaviLine(linePoints));
							}catch(Exception er){

								LogHolder.getLogger().d("com.elderix", er.getMessage());
							}
						}
					}
				};
			}.start();
		}
	}

	
	
	/**
	 * Builds a one-pixel, translucent red (alpha 70) dotted line between the first two points of
	 * the array.
	 */
	public PolylineOptions drawNaviLine(LatLng[] linePoints) {
		ArrayList<LatLng> ps = new ArrayList<LatLng>();
		ps.add(linePoints[0]);
		ps.add(linePoints[1]);
		int tsize = 1;

		PolylineOptions ooPolyline = new PolylineOptions().width(tsize)
				.points(ps).color(Color.argb(70, 200, 0, 0)).dottedLine(true);
		return ooPolyline;
	}

	/**
	 * Draws a whole track on a background thread. The own track gets polylines coloured by speed,
	 * and an assist or road-book track gets plain lines. It then adds start and end icons, photo,
	 * road-book and kilometre markers. Time gaps split the track into separate segments. The flags
	 * isDrawingTrack, canDrawTrack and assistTrackDrawn tell onUpdateExtra and drawGpxTracks what
	 * has been drawn.
	 */
	public void drawTrack(final Track_bean tb, final TrackOverlay trackOverly,
			final Boolean isDrawAsistTrack) {
		LogHolder.getLogger().dLog("com.elderix", pageName+" begin to draw track "+ (tb == null ? "null" : String.valueOf(tb.getTrackId()))+",isDrawAsistTrack ?  "+isDrawAsistTrack);
		// Needs a track with points, start and last waypoints with their Wb data, and a fragment
		// still attached.
		if (tb == null
				|| tb.getTrkseg().size() == 0
				|| tb.getLastWp() == null
				|| tb.getLastWp().getWb() == null
				|| tb.getStartWp() == null
				|| tb.getStartWp().getWb() == null
				|| !isAdded()) {
			return;
		}  
 
		// Short lines from drawShortLine are removed, since the full redraw covers the same
		// points.
		clearPolylines(); 
 
			LatLng startPt = toLatLng(tb.getStartWp().getWb());
			// Assist tracks put the start icon into the passed overlay, which is shown at the end
			// of the thread. The own track shows it at once through startOverlay.
			if (isDrawAsistTrack) {
				trackOverly.getOverlayOptions().add(createMarkerOptions(startPt, R.drawable.icon_bstart));
			} else {
				showStartIcon(startPt);
			}
			// Checked only after the start icon is added, so a call during a running draw still
			// adds an icon but starts no second thread.
			if (isDrawingTrack) {
				LogHolder.getLogger()
						.d("com.elderix",
								String.format(
										"new thread to draw track....isDrawingTrack? %s",
										isDrawingTrack));
				return;
			}
			// Set on the calling thread before the thread starts, so a call made straight after
			// this one already sees the draw as running.
			isDrawingTrack = true;
			new Thread() {
				public void run() {

					ArrayList<Waypoint_bean> al = tb.getTrkseg();
					// Tracks of two points or fewer draw nothing more than the start icon.
					if (al.size() > 2) {
						ArrayList<LatLng> gpal = new ArrayList<LatLng>();
						long lastTime = 0;
						LatLng gp = null;
						float dist = 0;
						long time = 0;
						// colorCnt is the number of points per colour segment; 45000 m gives
						// 45000/20000 = 2, plus 2, so 4. kmDist is the kilometres between labels,
						// aiming for about 50 labels: 180 km gives 3, and anything under 100 km
						// gives 1.
						int colorCnt = (int) (tb.getDistance() / 20000f) + 2;
						int kmDist = (int) ((tb.getDistance() / 1000f) / 50f);
						if (kmDist <= 0)
							kmDist = 1;
						if (kmDist <= 1)
							kmDist = 1;
						ArrayList<LatLng> kmgp = new ArrayList<LatLng>();
						float nextKm = 0;
						int lastKm = 0;
						boolean hasKmflag = false;
						
						// Creator strings starting with this fixed prefix are drawn in one colour,
						// like assist tracks.
						boolean islushu = tb.getCreator() != null
								&& tb.getCreator().startsWith("爱骑驴路书");
						try {

							// The list's monitor is held while cached fixes are appended and the
							// list is walked.
							synchronized (al) {
								// a track still being recorded also gets the cached, not yet stored locations
								if (tb.getStatus() == RecordStatus.RECORDING
										&& mainActivity.app.getRecordingTrack()
												.getTrackBean().getTrackId() == tb
												.getTrackId()
										&& mainActivity.app.getRecordingTrack()
												.getTrackBean().getStartTime() == tb
												.getStartTime()) {
									// Cached fixes are turned into waypoints. Speed goes from m/s
									// to km/h, so 5 m/s is stored as 18. The "dist" extra is
									// copied when present.
									for (int i = 0; i <= mainActivity.app
											.getLocationCached().size() - 1; i++) {
										Location loc = (Location) mainActivity.app
												.getLocationCached().get(i);
										if (loc == null)
											continue;
										Waypoint_bean wb = new Waypoint_bean();
										wb.setLatitude((float) loc.getLatitude());
										wb.setLongitude((float) loc.getLongitude());
										wb.setSpeed(loc.getSpeed() * 3.6f);
										wb.setTime(loc.getTime());
										if (loc.getExtras().containsKey("dist"))
											wb.setDistance((float) loc.getExtras()
													.getDouble("dist"));

										al.add(wb);

									}
								}

								for (Waypoint_bean wb : al) {
									
									// Points with an unset coordinate are skipped and do not
									// update lastTime.
									if(wb==null || wb.getLatitude()==0 || wb.getLongitude()==0)  {
										continue;
									} 
									// A point older than the previous kept point is dropped as a
									// duplicate. An equal time still passes.
									if (wb.getTime() < lastTime) {
										LogHolder
												.getLogger()
												.d("com.elderix",
														String.format(
																"duplicated wp detected... wb.getTime() %s,lastTime",
																wb.getTime(),
																lastTime));
										Log.e("com.elderix", pageName + " duplicated wp dropped in drawring track." );
										continue;
									}
									gp = toLatLng(wb);
									// Debug-only footprint dots for assist tracks, snapped to a
									// grid set by gridScale.
									if (	!mainActivity.app.followMode &&
											isDrawAsistTrack && AppConfig.DEBUG_MODE) {
										baiduMap.addOverlay(drawFootPoint(
												new GPItem(
												50,
												Math.round(wb.getLatitude()
														* mainActivity.app.gridScale)
														/ mainActivity.app.gridScale,
												Math.round(wb.getLongitude()
														* mainActivity.app.gridScale)
														/ mainActivity.app.gridScale,
												50), 50));
									}

									// Once any point carries a kmflag, labels follow kmflag.
									// Before that, they follow the cumulative sumDist.
									if (!hasKmflag && wb.getKmflag() > 0)
										hasKmflag = true;

									// With kmDist 3, a kmflag of 6 gives 6/3 = 2, which passes
									// lastKm 1 and adds a label here. lastKm rises by one per
									// label, so a larger jump is caught up one label per following
									// point.
									if (wb.getKmflag() / kmDist > lastKm
											|| (!hasKmflag && (int) (wb
													.getSumDist() / 1000f / kmDist) > lastKm)) {
										lastKm++;
										kmgp.add(gp);
									}

									nextKm += wb.getDistance() / 1000f;
									if (kmDist > 0 && nextKm >= kmDist)
										nextKm = 0;

									// A point joins the current segment when it is the first one
									// or follows the previous point within TRACK_SAMPLE_COUNT,
									// measured in getTime units.
									if (lastTime == 0
											|| wb.getTime() - lastTime <= AppConfig.TRACK_SAMPLE_COUNT)
										gpal.add(gp);

									// a time gap between two points closes the current segment
									if (lastTime > 0
											&& wb.getTime() - lastTime > AppConfig.TRACK_SAMPLE_COUNT)
									{
										// At a gap, assist and road-book tracks flush their line
										// and start a new one. The own track is flushed coloured
										// by average speed, dist/time*1000; 500 m over 100000 ms
										// gives 5 m/s. A dotted line bridges the gap, and the
										// accumulators reset.
										if (gpal.size() > 0
												&& (isDrawAsistTrack || islushu)) {

											baiduMap.addOverlay(drawLine(gpal, isDrawAsistTrack
													|| islushu));

											gpal.clear();
										} else {
											baiduMap.addOverlay(buildTrackPolyline(dist
													/ time * 1000, gpal));
											if ((gpal.size() >= 2) || al.indexOf(wb) == al.size() - 1) {
												if (al.indexOf(wb) == al.size() - 1) {
													gpal.add(gp);
												}
												baiduMap.addOverlay(buildTrackPolyline(
														dist / time * 1000, gpal));
											}
											// The dotted line runs from the last collected point
											// to the point after the gap.
											if (gpal.size() > 0) {
												LatLng[] gps = {
														gpal.get(gpal.size() - 1),
														gp };
												baiduMap.addOverlay(drawNaviLine(gps));
											}
											gpal.clear();
											dist = 0;
											time = 0;
										}
										// The point after the gap starts the next segment.
										gpal.add(gp);

									}

									else {
										// The own track accumulates distance and time. When the
										// segment holds more than colorCnt points or the last
										// point is reached, it is flushed with its colour and
										// restarted from the current point so that segments join.
										if (!isDrawAsistTrack && !islushu) {
											if (lastTime > 0) {
		 
												dist += wb.getDistance();
												time += wb.getTime() - lastTime;
												if (gpal.size() > colorCnt 
														|| al.indexOf(wb) == al.size()-1) {

													baiduMap.addOverlay(buildTrackPolyline(
															dist / time * 1000, gpal));
													gpal.clear();
													gpal.add(gp);
													dist = 0;
													time = 0;
												}
											}
										} else {
											gpal.add(gp);
										}
									}
									// lastTime tracks only kept points, so gap detection compares
									// consecutive drawn points.
									lastTime = wb.getTime();

								}
							}
							
	
							// Whatever is still collected after the loop is drawn in the same
							// style as the segments above.
							if ((isDrawAsistTrack || islushu) && gpal.size() > 0) {									
								baiduMap.addOverlay( drawLine(gpal, isDrawAsistTrack || islushu)); 
							} else if(gpal.size() > 0){
								baiduMap.addOverlay(buildTrackPolyline(dist / time * 1000, gpal)); 
							}
							LogHolder.getLogger().d("com.elderix",
									pageName + " Draw track finished, it is isDrawAsistTrack track?  "+  String.valueOf(isDrawAsistTrack));
							// gp is the last point drawn, so the end icon sits on the track's
							// newest position.
							if (gp != null)
							{
								if (isDrawAsistTrack) { 
									trackOverly.getOverlayOptions().add(createMarkerOptions(gp, R.drawable.icon_bend));  
								} else {
									showEndIcon(gp);
								}
							}

							// After the own track is drawn, later updates take the short-line
							// path. For playback, assistTrackDrawn stops it from being redrawn.
							if (!isDrawAsistTrack) {
								LogHolder.getLogger().d(
										"com.elderix",
										String.format(" set candrawtrack  %s",
												false));
								canDrawTrack = false;
							} else
								assistTrackDrawn = true;

							// Markers are built after the lines on the same thread. Kilometre
							// labels are only collected here and wait for showKmPoints.
							drawPhotoMarkers(tb);
							drawRoadWaypoints(tb);
							addKmMarkers(kmgp, kmDist);
							isDrawingTrack = false;
							// Shows the start and end icon options collected for assist tracks.
							trackOverly.addToMap();
						} catch (Exception er) {
							// The flag is cleared on every exit: on success, in catch, in finally,
							// and after the size check.
							AppUtils.logStackTrace(er, pageName);
							isDrawingTrack = false;
							LogHolder.getLogger().dLog("com.elderix",
									" draw track throws exception......  ");
						} finally {
							isDrawingTrack = false;

						}

					}
					isDrawingTrack = false;

				};

			}.start();

	}



	/**
	 * Colour depends on speed, given in m/s, relative to the track average, given in km/h. With an
	 * average of 18 km/h (5 m/s): 5 m/s gives factor 1, red 180, green 120; 10 m/s gives factor 2,
	 * red 255 after clamping, green 90. Blue is always 255. An average of 0 leaves the factor at
	 * 0. Width is 16, or 12 in follow mode. Fewer than two points returns null.
	 */
	private PolylineOptions buildTrackPolyline(float speed,
			ArrayList<LatLng> linePoints) {
		float avs = 0, factor = 0;
		if (mainActivity.app.followMode)
			avs = mainActivity.app.getCurrentTrack().getTrackBean().getAvs();
		else
			avs = trackBean.getAvs();
		// colour by speed relative to the average speed (km/h -> m/s)
		if (avs != 0)
			factor = speed / (avs / 3.6f);
		float green = 150 - 30 * factor;
		if (green <= 0)
			green = 0;
		float red = 180 * factor;
		if (red > 255)
			red = 255;
		int tsize = 8;
		if (mainActivity.app.followMode)
			tsize = 6;

		tsize *= 2;
		PolylineOptions ooPolyline = null;
		if (linePoints.size() > 1)
			ooPolyline = new PolylineOptions().width(tsize).points(linePoints)
					.color(Color.argb(255, (int) red, (int) green, (int) 255));

		return ooPolyline;
	}

	protected void zoomToRoadWaypoints() { 
		double nwLat, nwLng;
		double seLat, seLng;
		// A track without a road-book list skips fitting. A null trackBean fails the next check as
		// well.
		if (trackBean != null && trackBean.getRoadWps() == null)
			return;
		if (trackBean != null && !trackBean.getRoadWps().isEmpty()) {
			// Start values lie far outside real coordinates (-90000000 and so on), so the first
			// waypoint replaces them. The loop keeps the maximum latitude with the minimum
			// longitude, and the minimum latitude with the maximum longitude.
			nwLat = -9 * 10000 * 1000;
			nwLng = 18 * 10000 * 1000;
			seLat = 9 * 10000 * 1000;
			seLng = -18 * 10000 * 1000;
			for (Waypoint_bean wb : trackBean.getRoadWps()) {
				if (wb == null) {
					continue;
				}
				LatLng point = toLatLng(wb);
				nwLat = Math.max(nwLat, point.latitude);
				nwLng = Math.min(nwLng, point.longitude);
				seLat = Math.min(seLat, point.latitude);
				seLng = Math.max(seLng, point.longitude);
			}
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			builder.include(new LatLng(nwLat, nwLng)).include(
					new LatLng(seLat, seLng));

			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder
					.build()));

		}

	}

	protected LatLng[] toLatLngArray(ArrayList<LatLng> points) {
		// An empty list yields a one-element array holding null, because toArray reuses the given
		// array and nulls the slot after the last element.
		return points.toArray(new LatLng[1]);
	}

	public PolylineOptions drawLine(List<LatLng> linePoints,
			Boolean isDrawAsistTrack) {
		int tsize = 4;
		if (mainActivity.app.followMode)
			tsize = 4;
		else
			tsize = 8;

		tsize = tsize * 2;
		PolylineOptions options = null;
		if (linePoints != null && linePoints.size() >= 2) { 
			options = new PolylineOptions().width(tsize)
					.points(linePoints)
					.color((isDrawAsistTrack ? Color.GREEN : Color.RED));
			 
		}
		return options;
	} 

	/**
	 * Dot colour and size grow with the count. With cnt 50 and mAlpha 50, as drawTrack passes:
	 * green 150-250 clamps to 0, radius 20+50 caps at 30, and alpha (50/4 + 0.5)*50 = 625 caps at
	 * 255.
	 */
	public DotOptions drawFootPoint(GPItem gp, int mAlpha) {
		DotOptions  options;
		if (gp == null) {
			return null;
		}
		LatLng gpt = AppUtils.getLatLng(gp.getLat(), gp.getLng());

		if (gpt == null)
			return null;

		int red, green, blue;
		int cnt = gp.getCnt();
		int size;
		size = cnt / 5 + 10;
		if (size > 30)
			size = 30;
		red = 250;
		green = 150;
		blue = 250;
		red = 250;
		green = 150 - (cnt) * 5;
		if (green < 0)
			green = 0;
		blue = 250;
		size = 20 + cnt;
		if (size > 30)
			size = 30;
		float zoom = baiduMap.getMapStatus().zoom;
		// (int)(zoom/18) is 1 from zoom 18 upward and 0 below it, so the radius is kept or set to
		// zero.
		size *= (int) (zoom / 18);
		
		int alp = (int) ((cnt / 4 + 0.5) * mAlpha);
		if (alp > 255)
			alp = 255;
		options = new DotOptions().center(gpt).radius(size)
				.color(Color.argb(alp, red, green, blue));
		return options;
	}

	/**
	 * createBitmap rejects a zero width or height, so the view must already be laid out.
	 */
	public Bitmap getBitmapFromView(View view) { 
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
				view.getHeight(), Bitmap.Config.ARGB_8888);
		return returnedBitmap;
	}
 

	/**
	 * Removes every short segment from drawShortLine and forgets them.
	 */
	void clearPolylines() { 
		for (Polyline pl : polylines) {
			pl.remove();
		}
		polylines.clear();
		 
	}

	/**
	 * Appends to the start overlay, unlike showEndIcon, which replaces its option.
	 */
	protected void showStartIcon(LatLng gp) {
		startOverlay.getOverlayOptions().add(createMarkerOptions(gp, R.drawable.icon_sstart) );
		startOverlay.addToMap(); 
		
	}

	/**
	 * Clearing first keeps exactly one end icon, moved to the newest point.
	 */
	protected void showEndIcon(LatLng gp) {
		endOverlay.getOverlayOptions().clear(); 
		endOverlay.getOverlayOptions().add(createMarkerOptions(gp, R.drawable.icon_send) );
		endOverlay.addToMap();
	}
 
 
	
	protected void removeMarker(Marker mark) {
		if (mark != null)
			mark.remove();
	}
  
	/**
	 * Removes the given marker, then adds a new marker with icon resid at gp through
	 * addMarkerOverlay.
	 */
	protected void replaceMarker(LatLng gp, Marker mark, int resid) { 
		removeMarker(mark);
		addMarkerOverlay(gp, mark, resid, true); 
	}

	/**
	 * Only builds options. Nothing appears until an overlay or the map adds them.
	 */
	protected MarkerOptions createMarkerOptions(LatLng posi, int resid ) { 
		MarkerOptions ooB = new MarkerOptions()
		.position(posi).icon(BitmapDescriptorFactory.fromResource(resid));  
		return ooB;
	}
	
	/**
	 * Adds the marker straight onto the map rather than through one of the overlay managers.
	 */
	protected void addMarkerOverlay(LatLng posi, Marker mark, int resid, Boolean isClean) { 
 
			MarkerOptions ooB = new MarkerOptions()
			.position(posi).icon(BitmapDescriptorFactory.fromResource(resid));  
			mark = (Marker)(baiduMap.addOverlay(ooB)); 
			 
		
	}
 


	/**
	 * Returns the tracks to draw as assist lines. With a navigation track (id above 0) and the
	 * navi line on, it returns only that id; otherwise it returns the app's list of shown GPX
	 * tracks.
	 */
	ArrayList<Integer> toggleSpeech() {
		ArrayList<Integer> ids;
		if (mainActivity.app.naviTrackId > 0 && mainActivity.app.naviLineEnabled) {
			ids = new ArrayList<Integer>();
			ids.add(mainActivity.app.naviTrackId);
		} else {
			ids = mainActivity.app.getGpxShowingTracks();
		}
		return ids;
	} 
	
	/**
	 * Draws each listed track in turn on a background thread, so the polling below never blocks
	 * the UI thread.
	 */
	protected void drawGpxTracks() {
		new Thread() {
			public void run() { 
				
				ArrayList<Integer> ids = toggleSpeech();
				for (int id : ids) {
					LogHolder.getLogger().d(
							"com.elderix",
							" begin to draw track,  check if gpx id is drawed or not: "
									+ id);
					
					// Skips tracks already drawn and the fragment's own track. The record comes
					// from the current track when the id matches, else from the track cache.
					if (!drawnTrackIds.contains(id) && (trackBean==null ||  id!=trackBean.getTrackId())) {
						TrackRecord tr;
						if (mainActivity.app.getCurrentTrack().getTrackBean()
								.getTrackId() == id) {
							tr = mainActivity.app.getCurrentTrack();
						} else {
							tr = mainActivity.app.getTrackCache().get(id);
						}
						if (tr == null)
							continue;
						
						// wait until the track being drawn is finished
						while (isDrawingTrack) {
							// Polls every 100 ms until the running draw has finished, since
							// drawTrack refuses concurrent draws.
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								AppUtils.logStackTrace(e, pageName);
							}
						}
						LogHolder.getLogger().d(
								"com.elderix",
								" begin to draw track,  to draw gpx id is: "
										+ id);
						if (gpxOverlay == null)
							gpxOverlay = new TrackOverlay(baiduMap);
						// drawTrack sets isDrawingTrack before its thread starts, so the next id
						// waits for this one.
						drawTrack(tr.getTrackBean(), gpxOverlay, true);
						drawnTrackIds.add(id);

					}
				}
 

			}

		}.start();

	}
	
	

	protected LatLng toLatLng(Waypoint_bean wb) {
		// Every map point made from a waypoint goes through AppUtils.getLatLng with the stored
		// latitude and longitude.
		return AppUtils.getLatLng(wb.getLatitude(), wb.getLongitude());
	}

	/**
	 * Reverse of the map conversion with getggLat and getggLon, narrowed to float as Waypoint_bean
	 * stores it.
	 */
	protected Waypoint_bean toWaypoint(LatLng pt) {

		double mLat = AppUtils.getggLat(pt.latitude, pt.longitude);
		double mLon = AppUtils.getggLon(pt.latitude, pt.longitude);
		Waypoint_bean wb = new Waypoint_bean();
		wb.setLatitude((float) mLat);
		wb.setLongitude((float) mLon);
		return wb;
	}
 
	/**
	 * Groups consecutive media waypoints that share the exact map position. Each picture in a
	 * group gets its own thumbnail marker, and every marker of the group carries the group's
	 * thumbnail URLs. mediaUrlMap is rebuilt each call for the tap handler.
	 */
	void drawPhotoMarkers(final Track_bean mTrack_bean){
		// Returns when there are no media waypoints, leaving photoOverlay unchanged.
		if (mTrack_bean.getMdWps().size() == 0)
			return; 
		if (imageLoader == null) {
			imageLoader = new ImageLoader2(mainActivity);
		}
		LatLng lastGp = null;
		try{
			String Urlstr = "";
			Waypoint_bean mwb; 
			List<OverlayOptions> markerOs = new ArrayList<OverlayOptions>();
			ArrayList<Media> medias = new ArrayList<Media>();
			// Maps each thumbnail URL (getValidMdUrl false) to its full-size URL (true).
			mediaUrlMap = new HashMap<String, String>();
			// photos taken at the same spot are collected and get their markers together
			for (Iterator<Waypoint_bean> it = mTrack_bean.getMdWps().iterator(); it.hasNext(); ) {
				mwb =  it.next();
				if (mwb == null) {
					continue;
				}
				
				LatLng gp = toLatLng(mwb);
				
				// The first non-null waypoint opens the first group.
				if(lastGp==null){
					lastGp=gp;
				}
				
				// Same position: only PIC media join the group. Their non-empty thumbnail URLs are
				// appended, each followed by SPLIT_SEPARATOR.
				if (gp.latitude == lastGp.latitude && gp.longitude == lastGp.longitude ) {
					for (Media md : mwb.getMedias()) {
						
						if (md.getType() == MediaType.PIC) {
							LogHolder.getLogger().d("com.elderix", pageName
									+ " same location: to add new pic to urls: " + currentTrack.getValidMdUrl(md, false));
							medias.add(md);
							String url = currentTrack.getValidMdUrl(md, false);
							if(!TextUtils.isEmpty(url)){							
								mediaUrlMap.put(url, currentTrack.getValidMdUrl(md, true));
								Urlstr = Urlstr + url + AppConfig.SPLIT_SEPARATOR;
							}										
						} 
						
					}
				} else {
					// New position: the finished group gets its markers, then the current
					// waypoint's pictures start the next group.
					int i = 0;
					LatLng newGp;
					Bundle bd;
					MarkerOptions ooA;
					for (Media md : medias) {
						newGp = new LatLng(lastGp.latitude, lastGp.longitude);

						bd = new Bundle();
						bd.putInt("index", 1);  
						bd.putString("urls", Urlstr);
						 // i*5 is read before ++i, so anchors run (0,10), (5,20), (10,30) and fan
						 // the group's markers apart.
						 ooA = new MarkerOptions().position(newGp)
								.anchor(i * 5, (++i) * 10)
								.extraInfo(bd)
								.icon(BitmapDescriptorFactory
										.fromBitmap(imageLoader.getBitmap(
												currentTrack.getValidMdUrl(md, true), 
												AppConfig.ICON_SIZE_SMALL)))
								.draggable(true);
						markerOs.add(ooA);
						
					}
					
					Urlstr = "";
					medias = new ArrayList<Media>();
					for (Media md : mwb.getMedias()) {
						if (md.getType() == MediaType.PIC) {
							LogHolder.getLogger().d("com.elderix", pageName
									+ "  1 to add new pic to urls: " + currentTrack.getValidMdUrl(md, false));
							medias.add(md);
							String url = currentTrack.getValidMdUrl(md, false);
							if(!TextUtils.isEmpty(url)){							
								mediaUrlMap.put(url, currentTrack.getValidMdUrl(md, true));
								Urlstr = Urlstr + url + AppConfig.SPLIT_SEPARATOR;
							}										
						} 
					}
					
				}
				// lastGp always holds the previous non-null position, so a group's markers sit
				// where it was gathered.
				lastGp=gp;
			}

			int i = 0;
			LatLng newGp;
			Bundle bd;
			MarkerOptions ooA;
			// The final group is flushed here. It differs in that only pictures whose bitmap is
			// available get a marker.
			for (Media md : medias) { 
				if (imageLoader.getBitmap(currentTrack.getValidMdUrl(md, true),
						AppConfig.ICON_SIZE_SMALL) !=null) {
					newGp = new LatLng(lastGp.latitude, lastGp.longitude);  

					bd = new Bundle();
					bd.putInt("index", 1);  
					bd.putString("urls", Urlstr); 
					ooA = new MarkerOptions().position(newGp)
							.anchor(i * 5, (++i) * 10)
							.extraInfo(bd)
							.icon(BitmapDescriptorFactory
									.fromBitmap(imageLoader.getBitmap(
											currentTrack.getValidMdUrl(md, true), 
											AppConfig.ICON_SIZE_SMALL)))
							.draggable(true);
					markerOs.add(ooA);
					
				}
			}


			// Replaces the overlay's options instead of appending, so a redraw does not stack
			// duplicates. Code 0 reveals the picture button.
			if (!markerOs.isEmpty() ) {
				 
				if(photoOverlay==null){
					photoOverlay = new MarkerOverlay(baiduMap);
					LogHolder.getLogger().dLog("com.elderix", pageName+ " initial mPhotoOverlay ...................");
				}
				LogHolder.getLogger().dLog("com.elderix", pageName+ " before add, mPhotoOverlay.getOverlayOptions().size "+photoOverlay.getOverlayOptions().size());
				photoOverlay.getOverlayOptions().clear();
				photoOverlay.getOverlayOptions().addAll(markerOs); 
				photoOverlay.addToMap();
				if(handler2!=null)
					handler2.sendEmptyMessage(0); 
				LogHolder.getLogger().dLog("com.elderix", pageName+ " after add, mPhotoOverlay.getOverlayOptions().size "+photoOverlay.getOverlayOptions().size());
			}
		}catch(Exception er){
			// Errors in one track's media are logged, so the rest of drawTrack's thread continues.
			AppUtils.logStackTrace(er, "com.elderix");
		}
	}


	  
	
	/**
	 * Writes the text, snapshots popInfoView into a bitmap and shows it 47 pixels above ll. It
	 * returns false, showing nothing, when the text view is missing or the text is empty. A given
	 * center is treated as map coordinates and passed to centerOnBdCoordinate.
	 */
	boolean showInfoWindow(LatLng ll, String text, LatLng center) {
		if (infoTextView == null)
			return false;
		infoTextView.setText(text); 
		boolean result = false;
		if (!TextUtils.isEmpty(infoTextView.getText())) {

			final Bitmap[] bitMaps = new Bitmap[1];
			bitMaps[0] = BitmapUtil.getBitmapFromView(popInfoView);

			// Tapping the popup closes it.
			InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener( ) {
				public void onInfoWindowClick() {
					baiduMap.hideInfoWindow(); 
				}
			};

			if (center != null)
				centerOnBdCoordinate(center.latitude, center.longitude);

			infoWindow = new InfoWindow(BitmapDescriptorFactory
					.fromBitmap(bitMaps[0]), ll, -47, listener);
													

			baiduMap.showInfoWindow(infoWindow);
			result = true;
		}
		return result;
	}

	/**
	 * Shows the trimmed navigation message of the fix at its position without moving the camera.
	 * An empty message shows nothing.
	 */
	@Override
	protected void onNavTick(Location location) {
		LatLng ll = AppUtils.getLatLng(location.getLatitude(), location.getLongitude());
		String msg = location.getExtras().getString(AppConfig.LOCATION_MSG_KEY);
		if(TextUtils.isEmpty(msg))
			msg ="";
		else msg = msg.trim();
		showInfoWindow(ll, msg, null);

	}
 
	/**
	 * Shared positions arrive as "lat"/"lon" strings in GPS coordinates. They are parsed to float
	 * and converted, and the popup is centred on them.
	 */
	@Override
	protected void onSharedLocationSelected(Map<String, String> location) {
		float lat = Float.valueOf(location.get("lat"));
		float lng = Float.valueOf(location.get("lon"));
		LatLng ll = new LatLng( AppUtils.getbdLat(lat, lng), AppUtils.getbdLon(lat, lng));
		String msg = location.get("msg");
		if(TextUtils.isEmpty(msg))
			msg ="";
		else
			msg = msg.trim();
		showInfoWindow(ll, msg, ll);

	}  
	
    /**
     * The label for the n-th position is n*kmDist, so kmDist 3 gives 3, 6, 9. The options stay
     * hidden until showKmPoints adds them.
     */
    private void addKmMarkers(ArrayList<LatLng> kmgp, int kmDist) {
    	if(kmOverlay==null)
    		kmOverlay = new MarkerOverlay(baiduMap);
		 for (LatLng gp : kmgp) {
			 kmOverlay.getOverlayOptions().add(createKmMarker(gp, (kmgp.indexOf(gp)+1)*kmDist));
		 }
	}


    /**
     * Label size is 40 below 100, 60 for 100..999 and 80 above, scaled by screen width/720; label
     * 12 on a 1080 px screen gives 60 px. The view is measured, laid out and cached so its drawing
     * cache can become the icon.
     */
    MarkerOptions createKmMarker(LatLng mGp, int i) {
    	TextDrawableViewKm RadiusView = new TextDrawableViewKm(mainActivity, "");
		MarkerOptions custWpNo = new MarkerOptions().position(mGp);
		
		int radius2=60;
		if(i<100){
			radius2=40; 
		}else if(i>999){
			radius2=80;
		}
		radius2 = (int)(AppConfig.SCREEN_WIDTH_PX * radius2 / 720f);
		
		RadiusView.measure(
				android.view.View.MeasureSpec.makeMeasureSpec(radius2,
						android.view.View.MeasureSpec.EXACTLY), 
						android.view.View.MeasureSpec.makeMeasureSpec(
						radius2, android.view.View.MeasureSpec.EXACTLY));

		RadiusView.layout(0, 0, RadiusView.getMeasuredWidth(),
				RadiusView.getMeasuredHeight());
		RadiusView.destroyDrawingCache();
		
		RadiusView.reWriteText(i+"");
		RadiusView.setBackGround(R.drawable.icon_km);
		RadiusView.setAlpha(1f);
		RadiusView.setTextColor(Color.BLACK);
		
		RadiusView.buildDrawingCache(); 
		
		custWpNo.icon(
				BitmapDescriptorFactory.fromBitmap(RadiusView
						.getDrawingCache())).anchor(0.5f, 0.5f); 
		return custWpNo; 
		
	}

	/**
	 * Builds a marker for each road-book waypoint: numbered icons for custom turn types and
	 * direction arrows for plain ones. It then replaces roadOverlay's options, shows them and
	 * sends code 1 to handler2.
	 */
	@SuppressLint("NewApi")
	@TargetApi(11)
	private void drawRoadWaypoints(final Track_bean mTrack_bean) {

		List<OverlayOptions> markerOs = new ArrayList<OverlayOptions>();

		LogHolder.getLogger().dLog("com.elderix", "TrackMap_fragment begin draw road points.............. " );
		Waypoint_bean mwb;
		int i=0,j=0,drawIcon;
		BitmapDescriptor  passIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_pass),
						  tentIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_tent),
						  restIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_rest),
						  hand = BitmapDescriptorFactory.fromResource(R.drawable.icon_edit),
						  wpMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_waypoint);
		for (Iterator<Waypoint_bean> it = mTrack_bean.getRoadWps().iterator(); it.hasNext(); ) {
			mwb = (Waypoint_bean) it.next();
			j++;
			if (mwb == null) {
				continue;
			}
			 drawIcon=0;
			// The popup text is the road-book text. Debug mode appends turn, bearing distance and
			// distance.
			String title = mwb.getRoadBook();
			if (AppConfig.DEBUG_MODE) {
				title = String.format(" roadbook %s, \n turn %s,beardist %s,dist %s",
						title, mwb.getTurnFlag().toCHString(),
						mwb.getBearDist(), mwb.getDistance());
		    }  
			LatLng lg= toLatLng(mwb);
			Bundle bd = new Bundle();
			bd.putString(RoadOverlay.INFO_KEY, title); 
			MarkerOptions ooA = new MarkerOptions().position(lg).extraInfo(bd); 
			BitmapDescriptor  bd2;
			if (isCustomTurn(mwb)) {
				LogHolder.getLogger().dLog("com.elderix", pageName + " building custom roadinfo markoptions...."+j+", mwb.getTurnFlag() "+ mwb.getTurnFlag().toCHString()); 
				
				// In navigation mode CUST and HAND points get no icon, while TENT, REST and CHECK
				// always do.
				if (mwb.getTurnFlag() == TrackPointType.CUST && !naviMode) {
					drawIcon=R.drawable.icon_pass;
				} else if (mwb.getTurnFlag() == TrackPointType.TENT) {
					drawIcon=R.drawable.icon_tent;
				} else if (mwb.getTurnFlag() == TrackPointType.REST) {
					drawIcon=R.drawable.icon_rest;
					
				}else if (mwb.getTurnFlag() == TrackPointType.CHECK) {
					drawIcon=R.drawable.icon_check; 
					
				}else if (mwb.getTurnFlag() == TrackPointType.HAND && !naviMode) {
					drawIcon=R.drawable.icon_edit; 
					 
				}
				if(drawIcon!=0){
					// numbered marker: the waypoint name if it is a number, else a running count
					try {
						markerOs.add(createWaypointMarker(toLatLng(mwb),Integer.valueOf(mwb.getName()), mwb.getTurnFlag()));
						LogHolder.getLogger().dLog("com.elderix", pageName + " 1 add customer wp number ..................."+ Integer.valueOf(mwb.getName()));
	
					} catch (NumberFormatException er) {
						try {
							LatLng lng = toLatLng(mwb);
							markerOs.add(createWaypointMarker(lng, ++i, mwb.getTurnFlag()));
							LogHolder.getLogger().dLog("com.elderix", pageName + " 2 add customer wp number ..................."+i);
						} catch (Exception er1) {
							AppUtils.logStackTrace(er1, "com.elderix");
						}
	
					}
				}
				
			} else { 
				 
				// Outside navigation mode a plain point shows a centred direction arrow rotated by
				// 360 minus its bearing, or a waypoint icon when the bearing is 0 or below.
				if (!naviMode) {
					if (mwb.getBearing() > 0) {
						drawIcon = R.drawable.icon_direction_small;
					}else{
						drawIcon = R.drawable.icon_waypoint;
					}
					ooA.anchor(0.5f, 0.5f);
					if (mwb.getBearing() > 0) {
						ooA.rotate((360 - mwb.getBearing()));
					}  
				}   
			}
			
			// The icon marker is added after any numbered marker at the same position.
			if(drawIcon!=0){
				bd2 = BitmapDescriptorFactory.fromResource(drawIcon);
				ooA.icon(bd2).draggable(true);
				markerOs.add(ooA);
			}
		}
		// Replacing the options keeps a redraw from doubling the road-book markers.
		if (!markerOs.isEmpty()) {
			if(roadOverlay==null){
				roadOverlay = new RoadOverlay(baiduMap);
				LogHolder.getLogger().dLog("com.elderix", pageName+ " initial RoadOverlay ...................");
			}
			LogHolder.getLogger().dLog("com.elderix", pageName+ " before add, mRdOverlay.getOverlayOptions().size "+roadOverlay.getOverlayOptions().size());
			roadOverlay.getOverlayOptions().clear();
			roadOverlay.getOverlayOptions().addAll(markerOs); 
			roadOverlay.addToMap();
			if(handler2!=null)
				handler2.sendEmptyMessage(1); 
		}

	}


	/**
	 * Width is 20/30/40 and height 25/30/35 for numbers below 10, 10..99 and 100 up, scaled by
	 * screen width/720. The bundle carries the number and turn type but no INFO_KEY, so tapping
	 * this marker opens no popup.
	 */
	MarkerOptions createWaypointMarker(LatLng mGp, int i, TrackPointType flag) { 
		MarkerOptions custWpNo = new MarkerOptions().position(mGp); 
		int width = 30, height = 30;
		if (i < 10) {
			width = 20;
		} else if (i >= 100) {
			width = 40;
		} 
		if (i < 10) {
			height = 25;
		} else if (i >= 100) {
			height = 35;
		} 
		width = (int)(AppConfig.SCREEN_WIDTH_PX * width / 720f);
		height = (int)(AppConfig.SCREEN_WIDTH_PX * height / 720f);
		
		TextDrawableView RadiusView = new TextDrawableView(
				mainActivity, i + "", width, height);

		RadiusView.measure(
				android.view.View.MeasureSpec.makeMeasureSpec(width,
						android.view.View.MeasureSpec.EXACTLY),
						android.view.View.MeasureSpec.makeMeasureSpec(
						height, android.view.View.MeasureSpec.EXACTLY));

		RadiusView.layout(0, 0, RadiusView.getMeasuredWidth(),
				RadiusView.getMeasuredHeight());
		RadiusView.destroyDrawingCache();
 
		RadiusView.buildDrawingCache();
		Bundle bd = new Bundle();
		bd.putInt(RoadOverlay.INDEX_KEY, i);
		bd.putInt(RoadOverlay.FLAG_KEY, flag.toInt());
		custWpNo.icon(
				BitmapDescriptorFactory.fromBitmap(RadiusView
						.getDrawingCache())).extraInfo(bd).anchor(0.5f, 0.5f); 
		return custWpNo; 
		
	}
	
	/**
	 * Overlay manager whose options list can be swapped whole through setOverlayList. Marker and
	 * polyline taps are not consumed.
	 */
	class ListOverlay extends OverlayManager {
		private List<OverlayOptions> overlayOptionsList  = new ArrayList<OverlayOptions>();

		public ListOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public boolean onMarkerClick(Marker arg0) {
			return false;
		}

		@Override
		public List<OverlayOptions> getOverlayOptions() {
			return this.overlayOptionsList;
		}

		public void setOverlayList(List<OverlayOptions> overlayList) {
			this.overlayOptionsList = overlayList;
		}

		@Override
		public boolean onPolylineClick(Polyline arg0) { 
			return false;
		}
 
	}
	
	
	/**
	 * MarkerOverlay whose markers ignore taps. It is used for track start and end icons.
	 */
	class TrackOverlay extends MarkerOverlay { 
		public TrackOverlay(BaiduMap baiduMap) { 
			super(baiduMap); 
 
		}

		@Override
		public boolean onMarkerClick(Marker arg0) {
			return false;
		}


		@Override
		public List<OverlayOptions> getOverlayOptions() {
			if (this.overlayOptions == null) {
				this.overlayOptions = new ArrayList<OverlayOptions>();
			}
			return this.overlayOptions;
		}
	}
	/**
	 * Overlay manager with a lazily created options list. Tapping one of its markers that carries
	 * extras opens a thumbnail popup, and tapping the popup opens the image pager with the group's
	 * URLs.
	 */
	class MarkerOverlay extends OverlayManager {

		protected List<OverlayOptions> overlayOptions; 

		public MarkerOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		void reset() {
			
		}

		@Override
		public boolean onMarkerClick(final Marker marker) {
			LogHolder.getLogger().d("com.elderix", pageName + " pic icon on tap ..................to show popMd");
			boolean isMarkFlag = false;
			// Only markers this overlay has put on the map are handled. Returning true consumes
			// the tap.
			for (Overlay mMarker : mOverlayList) {
				if (mMarker instanceof Marker && mMarker.equals(marker)) {
					if (marker.getExtraInfo() != null) {
						// String.split drops trailing empty strings, so the separator after the
						// last URL leaves no empty entry.
						final String[] urls = marker.getExtraInfo().getString("urls").split(AppConfig.SPLIT_SEPARATOR_REGEX);
						final int index = marker.getExtraInfo().getInt("index"); 

						// thumbnail of the last photo in the group
						final Bitmap[] bitMaps = new Bitmap[1];
						// The popup image is the last URL of the group, looked up through
						// mediaUrlMap.
						bitMaps[0] = imageLoader.getBitmap(mediaUrlMap
								.get(urls[urls.length - 1]), AppConfig.ICON_SIZE_HALF);

						InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener( ) {
							public void onInfoWindowClick() {
								baiduMap.hideInfoWindow();
								if(urls.length>0)
									mainActivity.showImagePagerFragment(index, urls); 
							}
						};
						LatLng ll = marker.getPosition();

						infoWindow = new InfoWindow(BitmapDescriptorFactory
								.fromBitmap(bitMaps[0]), ll, -47, listener);

						baiduMap.showInfoWindow(infoWindow);
						// Pinning keeps the popup through the map touch that follows this tap.
						infoWindowPinned = true;
						Toast.makeText(mainActivity, "点击缩略图可以浏览原图",
								2).show();
					}
					isMarkFlag = true;
					break;
				}
			}
			return isMarkFlag;
		}

		@Override
		public List<OverlayOptions> getOverlayOptions() {
			if (this.overlayOptions == null) {
				this.overlayOptions = new ArrayList<OverlayOptions>();
			}
			return this.overlayOptions;
		}

		 
		@Override
		public boolean onPolylineClick(Polyline arg0) { 
			return false;
		}
	}
 

	/**
	 * Marker overlay whose taps open a text popup. It is used for road-book points and shared
	 * locations, and the keys name their bundle extras.
	 */
	class RoadOverlay extends MarkerOverlay {
		public static final String INFO_KEY = "INFO";
		public static final String NAME_KEY = "NAME";
		public static final String INDEX_KEY = "INDEX";
		public static final String FLAG_KEY = "FLAG";	
		public RoadOverlay(BaiduMap baiduMap) {
			super(baiduMap);  
		}

		@Override
		public boolean onMarkerClick(Marker arg0) { 
			LogHolder.getLogger().d("com.elderix", pageName + " pic icon on tap ..................to show road info window");

			boolean isMarkFlag = false;
			for (Overlay mMarker : mOverlayList) {
				// The tap is consumed only when the popup actually shows, so a marker with empty
				// text lets the tap through.
				if (mMarker instanceof Marker && mMarker.equals(arg0)) {
					isMarkFlag = true;
					if (arg0.getExtraInfo() != null) { 
						// Unpinned, so the next map touch hides this popup.
						infoWindowPinned = false;
						isMarkFlag = showInfoWindow(arg0.getPosition(), arg0
								.getExtraInfo().getString(INFO_KEY), arg0
								.getPosition());
					}
					break;
				}
			}
			return isMarkFlag;
		} 

	}
	
	/**
	 * The map view is resumed before the base fragment, and pins from before the pause are
	 * dropped. A map page shown while no recording runs is map-only: its locate button starts the
	 * location requests itself.
	 */
	@Override
	public void onResume() {
		if (mapView != null)
			mapView.onResume();
		super.onResume();
		// With no recording and no last track the page is map-only; moveToLocation then starts and
		// stops the location requests itself.
		mainActivity.app.mapOnlyMode = trackMode != WorkTrackType.RECORDING && !mainActivity.app.isLastTrackExist();
		updateFinishLabel();
		// A popup pinned before the pause does not survive.
		infoWindowPinned = false;
	}

	@Override
	public void onPause() {
		// Map errors are logged so that the base onPause still runs.
		if (mapView != null)
			try{
				mapView.onPause();
			}catch(Exception er){
				AppUtils.logStackTrace(er, pageName);
			}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Map errors are logged so that the base onDestroy still runs.
		if (mapView != null)
			try{
				mapView.onDestroy();
			}catch(Exception er){
				AppUtils.logStackTrace(er, pageName);
			}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view keeps its own state in the same bundle.
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	void onLiveListHidden() {
		// Closing the shared list removes the shared-location markers and any open popup.
		clearLiveLocations();
	}

	/**
	 * Creates liveOverlay when missing, so callers can rely on it. liveMarkers keeps its entries
	 * for the next repaint.
	 */
	void clearLiveLocations() {
		if(liveOverlay==null){
			liveOverlay =  new RoadOverlay(baiduMap);
		}
		liveOverlay.removeFromMap();
		baiduMap.hideInfoWindow();
	}
	
    /**
     * Repaints shared locations. Each entry becomes a composite label marker keyed by sharer id in
     * liveMarkers, then the overlay shows all known markers and fits the camera to them.
     */
    @Override
	void onSharedLocations(ArrayList<SharedLocation> deltaList) {
		
		LogHolder.getLogger().d("com.elderix",
				"begin to paint live locations..............");
		clearLiveLocations();
		LogHolder.getLogger().d("com.elderix",
				String.format("----------deltaList.size %s", deltaList.size()));
		for (SharedLocation mwb : deltaList) {
			
			if (mwb == null) {
				continue;
			}
			String title = mwb.getMsg();
				
			Bundle bd = new Bundle();
			bd.putString(RoadOverlay.INFO_KEY, title); 
			bd.putString(RoadOverlay.NAME_KEY, mwb.getName());
			 
			String nm = mwb.getName();
			LogHolder.getLogger().d("com.elderix",
					String.format("building name %s", mwb.getName()));
			// An empty name becomes one space, so the label still has width.
			if (TextUtils.isEmpty(nm) ) { 
				nm = " ";
			}  
			// The width is 25 per character of the name, scaled by screen width/720; "abcd" on a
			// 1080 px screen gives 150 by 52 px.
			int width = nm.length() *25, height = 35;
			width = (int)(AppConfig.SCREEN_WIDTH_PX * width / 720f);
			height = (int)(AppConfig.SCREEN_WIDTH_PX * height / 720f);
			CompositDrawableView RadiusView = new CompositDrawableView(
					mainActivity,  nm, 10, TextUtils.isEmpty(title), mwb.getBear(),
					width, height);
 
			RadiusView.measure(
					android.view.View.MeasureSpec.makeMeasureSpec(
							width,
							android.view.View.MeasureSpec.EXACTLY),
							android.view.View.MeasureSpec
									.makeMeasureSpec(
											height,
											android.view.View.MeasureSpec.EXACTLY));

			RadiusView.layout(0, 0, RadiusView.getMeasuredWidth(),
					RadiusView.getMeasuredHeight());
			RadiusView.destroyDrawingCache();

			RadiusView.buildDrawingCache();

			// The anchor near the top edge puts the marker's upper part on the location.
			MarkerOptions   ooA = new MarkerOptions()
					.position(AppUtils.getLatLng(mwb.getLat(),
							mwb.getLon())).extraInfo(bd)
							.icon(BitmapDescriptorFactory
							.fromBitmap(RadiusView
									.getDrawingCache()))
							.anchor(0.5f, 0.1f);

			liveMarkers.put(mwb.getId(), ooA);
			LogHolder.getLogger().d("com.elderix",
					"begin to paint live locations..............x");
		}
		LogHolder.getLogger().d("com.elderix",
				"begin to paint live locations..............1");
		// Code 3 is handled as a no-op by the handler from findViews.
		if (!liveMarkers.isEmpty()) {
			LogHolder.getLogger().d("com.elderix",
					"begin to paint live locations..............2");
			if (handler2 != null)
				handler2.sendEmptyMessage(3);
			if(liveOverlay==null){
				liveOverlay =  new RoadOverlay(baiduMap);
			}
			liveOverlay.getOverlayOptions().clear();
			liveOverlay.getOverlayOptions().addAll(liveMarkers.values());
			liveOverlay.addToMap();
			liveOverlay.zoomToSpan();
		}
	}


	@Override
	void onTrackLoaded(TrackRecord tr) {
		// A null record is ignored. Otherwise it becomes the current track, navigation starts for
		// its server number and the navigation controls show.
		if(tr!=null){
			mainActivity.app.setCurrentTrack(tr, true);
			mainActivity.startNaviService(
					tr.getTrackBean().getSvrNumber(), false);
			naviControlLayout.setVisibility(View.VISIBLE);
		} 
	}

	@Override
	protected void showWayInstruction() { 
		
		if (roadOverlay != null) { 
			LogHolder.getLogger().dLog("com.elderix", pageName+" mRdOverlay.getOverlayOptions().size "+roadOverlay.getOverlayOptions().size());
			LogHolder.getLogger().dLog("com.elderix", pageName+" mRdOverlay.getOverlayMarkers().size "+roadOverlay.getOverlayMarkers().size());
			// The presence of markers on the map tells whether road-book points are shown. Showing
			// them also calls rotateMap(360) first.
			if (roadOverlay.getOverlayMarkers().size() >0) {
				LogHolder.getLogger().d("com.elderix", " begin to hide wayinstructions");
				roadOverlay.removeFromMap();
				playbackImageButton
					.setImageResource(R.drawable.wayinstructions_inactive);   
			} else {
				LogHolder.getLogger().d("com.elderix", " begin to show wayinstructions");
				rotateMap(360);
				roadOverlay.addToMap(); 
				playbackImageButton
					.setImageResource(R.drawable.wayinstructions4);   
				 
			}
		}

	}
 
	@Override
	protected void showPicture() { 
		if (photoOverlay != null) { 
			LogHolder.getLogger().dLog("com.elderix", pageName+" mPhotoOverlay.getOverlayOptions().size "+photoOverlay.getOverlayOptions().size());
			LogHolder.getLogger().dLog("com.elderix", pageName+" mPhotoOverlay.getOverlayMarkers().size "+photoOverlay.getOverlayMarkers().size());
			// The photo thumbnails are toggled the same way, with the picture button icon updated.
			if (photoOverlay.getOverlayMarkers().size() > 0) {
				LogHolder.getLogger().d("com.elderix", "begin to hide pics");
				photoOverlay.removeFromMap();
				naviImageButton.setImageResource(R.drawable.picture_inactive); 
			} else {
				LogHolder.getLogger().d("com.elderix", "begin to show pics");
				photoOverlay.addToMap();
				naviImageButton.setImageResource(R.drawable.picture);  
				 
			}
		}

	} 

	@Override
	protected void toggleRotation() {
		 
		// liveShared decides in onUpdateAfter whether moving updates rotate the map.
		liveShared = !liveShared; 
		// Replaces handler2. Code 1 now resets rotation only if rotation mode is still off when it
		// arrives.
		handler2 = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 1 && !liveShared) {
					rotateMap(361); 
					rotateButton
					.setImageResource(R.drawable.icon_rotation_inactive);
				}
			}
		};
		String msg = "地图已切换到随动旋转模式"; 
		if (!liveShared) {
			// reset the rotation after a short delay
			new Thread() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					handler2.sendEmptyMessage(1);
				}
			}.start(); 
			msg = "地图已退出随动旋转模式";
		} else 				
			rotateButton.setImageResource(R.drawable.icon_rotation); 
		Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
	} 
	
	@Override
	protected void toggleAutoZoom() {
		// Only flips the flag and the icon. onUpdateAfter applies auto zoom on later moving
		// updates.
		autoZoomEnabled = !autoZoomEnabled;
		String msg="地图已切换到随动缩放模式";
		if (!autoZoomEnabled) {
			autoZoomButton
					.setImageResource(R.drawable.icon_auto_zoom_inactive);
			msg="地图已退出随动缩放模式";
		}else 
			autoZoomButton.setImageResource(R.drawable.icon_auto_zoom);
		Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();

	}
}
