/*
 * Watches GPS fixes while a track is recording and broadcasts an empty Location on
 * ACTION_LOCATION_GOT when fixes stop arriving. onCreate derives the polling interval from the
 * application's GPS request span. monitorGps runs only when GPS is enabled, last-known lookups are
 * allowed and the track status is RECORDING. It blocks the worker thread in sleep loops and reads
 * state on the application object that other code updates.
 */
package com.elderix.mb.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.utils.AppUtils;

import unnamed.LogHolder;
import unnamed.RecordStatus;

/**
 * GPS信号监控服务
 * 轨迹录制中 实时监控GPS信号 信号丢失时发送广播
 *
 */
public class LocationMornitorService extends IntentService {

	public static final String TAG="com.elderix.MORNITOR_LOCATION_SERVICE";
	public static final String LOG_TAG="com.elderix";
	protected EldeRixApplication app;
	long monitorInterval=0;
	long appStartTime;
	public LocationMornitorService() {
		super(TAG);
	}

	public LocationMornitorService(String name) {
		super(name);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		app=(EldeRixApplication) getApplication();
		// This is integer arithmetic: a span of 5000 gives (5000/2)*4 = 10000 ms, and 5001 also
		// gives 10000 because the halving truncates.
		monitorInterval=(app.getGPS_REQUEST_SPAN()/2)*4;
		logRecordingTrack();
		LogHolder.getLogger().d(LOG_TAG,TAG+" Start the service for monitoring GPS status.   time: "+System.currentTimeMillis());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (app.gpsEnabled) {
			if (!app.lastKnownDisabled&&app.getRecordingTrack().getTrackBean().getStatus()==RecordStatus.RECORDING) {
				monitorGps();
			}
		}
	}
    /**
     * 轮询检查定位状态 长时间没有新的定位时 通知GPS信号丢失
     */
	void monitorGps(){
		try {
			while (!app.gpsEnabled && app.getRecordingTrack().getTrackBean().getStatus()==RecordStatus.RECORDING) {
				Thread.sleep(monitorInterval);
				logRecordingTrack();
			}
			
			Location loc=null;
			if (!app.lastKnownDisabled) {
				loc = app.locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (loc!=null) {
				LogHolder.getLogger().d(LOG_TAG,TAG+" getLastKnownLocation  loc.time "+loc.getTime());
			}
			// When the provider has no fix or lookups are disabled, the newest cached location is
			// used, then app.lastLocation.
			if (loc==null) {
				if (app.getLocationCached().size()>0) {
					loc=app.getLocationCached().get(app.getLocationCached().size()-1);
				} else {
					loc=app.lastLocation;
				}
			}
			if (loc==null) {
				Log.i(LOG_TAG, TAG+" loc is null..");
				notifyGpsLost();
			}
			// Retries every interval while GPS is on and no request is locating. If still nothing
			// is found, the loss is reported again and the method returns.
			while (app.gpsEnabled&&loc==null&&!app.locating) {
				Thread.sleep(monitorInterval);
				if (!app.lastKnownDisabled) {
					loc = app.locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (loc==null) {
					if (app.getLocationCached().size()>0) {
						loc=app.getLocationCached().get(app.getLocationCached().size()-1);
					} else {
						loc=app.lastLocation;
					}
				}
				if (loc==null) {
					Log.i(LOG_TAG, TAG+" loc is null..");
					notifyGpsLost();
					return;
				}
			     logRecordingTrack();
			}
			// Staleness check: with a 10000 ms interval, a last fix older than 20000 ms triggers a
			// notification every 10000 ms. The loop ends when a fresh fix arrives, recording
			// stops, GPS turns off or a locate request starts.
			while (app.gpsEnabled&&loc!=null
					&&(System.currentTimeMillis()-app.lastLocationTime>monitorInterval*2)
					&&app.getRecordingTrack().getTrackBean().getStatus()==RecordStatus.RECORDING 
					&&!app.locating) {
				notifyGpsLost();
				Thread.sleep(monitorInterval);
			}
		} catch (InterruptedException e) {
			AppUtils.logStackTrace(e, TAG);
		}		
	}
	
	void notifyGpsLost(){
		LogHolder.getLogger().d(LOG_TAG, TAG+" Lost the gps signal...");
		// Nothing is sent while another request is locating or last-known lookups are disabled.
		// The empty Location, with provider LOCATION_MONITOR, is the loss signal.
		if (!app.locating&&!app.lastKnownDisabled) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(AppConfig.ACTION_LOCATION_GOT);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(AppConfig.ACTION_NEW_LOCATION,
			new Location("LOCATION_MONITOR"));
			sendBroadcast(broadcastIntent);
		}
	}
	void logRecordingTrack() {
		// The track id is logged only when the application start time has changed since the last
		// call, so it appears once per application start.
		if (app.appStartTime!=appStartTime) {
			appStartTime=app.appStartTime;
			LogHolder.getLogger().d(LOG_TAG, TAG+" Recording trackid: "+app.getRecordingTrack().getTrackBean().getTrackId()+", app start time: "+appStartTime);
		}
	}
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

}
