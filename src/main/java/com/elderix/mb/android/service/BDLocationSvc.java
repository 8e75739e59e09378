/*
 * Runs one Baidu location request per intent and handles the results in a listener. onCreate takes
 * the LocationClient and listener from the application object, creating each once so all instances
 * share them. onHandleIntent reads the requested mode, sets the static AppConfig flags and starts
 * the client. The listener either rebroadcasts network fixes or, in city mode, stores a changed
 * address and on Wi-Fi broadcasts it as JSON. app.locating works as a busy flag.
 */
package com.elderix.mb.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.beans.basic.GEOaddress;
import com.elderix.mb.android.utils.AppUtils;

import unnamed.LogHolder;

public class BDLocationSvc extends IntentService {

	public static final String TAG="com.elderix.BDLocationSvc";
	public static final String LOG_TAG="com.elderix";
	EldeRixApplication app;
	LocationClient locClient;
	BDLocationReceiver locListener;
	public BDLocationSvc() {
		super(TAG);
	}

	public BDLocationSvc(String name) {
		super(name);
	}
	
	@Override
	public void onCreate() {
	
		super.onCreate();
		app=(EldeRixApplication) getApplication();
		if (!AppConfig.NETWORK_CONNECTED) {
			app.locating=false;
			this.stopSelf();
		}
		if (app.locationClient==null) {
			app.locationClient = new LocationClient(this.getApplicationContext());	
		}
		locClient=app.locationClient;
		if (app.locationListener==null) {
			app.locationListener = new BDLocationReceiver();
		}
		locListener = (BDLocationReceiver) app.locationListener;
		LogHolder.getLogger().d(LOG_TAG,TAG+" Begin to request BDlocation service...");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// While app.locating is true the intent is dropped, so a request made during an active one
		// does nothing. The flag is cleared by stopLocation, or by onCreate when there is no
		// network.
		if (!app.locating) {
			app.locating=true;
			String requestedLocationFlag=null;
			if (intent.hasExtra(AppConfig.EXTRA_NETWORK_LOCATION)) {
				requestedLocationFlag=intent.getExtras().getString(AppConfig.EXTRA_NETWORK_LOCATION);
				LogHolder.getLogger().d(LOG_TAG,TAG+" get extra vlaue of: "+requestedLocationFlag);
			}
			if (!TextUtils.isEmpty(requestedLocationFlag)) {
				// Both mode flags are static and are read later by the listener. The
				// EXTRA_GET_CURRENT_CITY value (ignoring case) selects the city branch, and
				// "location" selects the network branch. Any other value sets both flags false, so
				// the next result only stops the client.
				AppConfig.REQUEST_CURRENT_CITY=requestedLocationFlag.equalsIgnoreCase(AppConfig.EXTRA_GET_CURRENT_CITY);	
				AppConfig.REQUEST_NETWORK_LOCATION=requestedLocationFlag.equalsIgnoreCase("location");
				requestLocation();	
			}
		}
	}

	/**
	 * Called by requestLocation before start(). Full address data is requested because the city
	 * branch reads the city, district and street. The 5000 ms scan span sets the time between
	 * reports.
	 */
	void setLocationOption(){
		LocationClientOption option = new LocationClientOption();
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		option.setPriority(1);
		locClient.setLocOption(option);
	} 
	
	void requestLocation(){
		if (locClient!=null) {
			setLocationOption();
			locClient.registerLocationListener(locListener);
			locClient.start();
			locClient.requestLocation();
			LogHolder.getLogger().d(LOG_TAG,TAG+" mLocClient start Request Location. ");
		}
	}

	/**
	 * Clearing app.locating here is what lets onHandleIntent accept the next request.
	 */
	void stopLocation(){
		if (locClient!=null) {
			locClient.unRegisterLocationListener(locListener);
			locClient.stop();
			app.locating=false;
			LogHolder.getLogger().d(LOG_TAG,TAG+" mLocClient stop Request Location. ");
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
    
	class BDLocationReceiver implements BDLocationListener {			
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location!=null) {
				int errCode=location.getLocType();
				LogHolder.getLogger().d(LOG_TAG,TAG+" BDlocation error code:"+location.getLocType());
				// 161: 网络定位成功
				if (errCode==161) {				  
					if (AppConfig.REQUEST_NETWORK_LOCATION&&app.gpsEnabled) {
						app.locating=true;
					    LogHolder.getLogger().d(LOG_TAG,TAG+" get locaiton info for network location service....");
					    LogHolder.getLogger().d(LOG_TAG,TAG+" option.getScanSpan: "+locClient.getLocOption().getScanSpan());
					    if (app.canStopNetworkRequest()) {
							stopLocation();
							return ;
						}
					    Location loc=new Location("BD_LOC");
					    loc.setLatitude(location.getLatitude());
					    loc.setLongitude(location.getLongitude());
					    loc.setAccuracy(location.getRadius());
					    Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(AppConfig.ACTION_LOCATION_GOT);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(AppConfig.ACTION_NEW_LOCATION, loc);
						broadcastIntent.putExtra(AppConfig.ACTION_COARSE_LOCATION, "");
						sendBroadcast(broadcastIntent);
					} else if (AppConfig.REQUEST_CURRENT_CITY) {
						LogHolder.getLogger().d(LOG_TAG,TAG+" offmap update...get locaiton info for offmap...");
						// The address is replaced only when none is stored, the stored district is
						// null, or the district differs ignoring case. If the districts match,
						// control goes straight to stopLocation.
						if (app.getGEOinfo()==null||
								(app.getGEOinfo()!=null&&(app.getGEOinfo().getDistrict()==null||!app.getGEOinfo().getDistrict().equalsIgnoreCase(location.getDistrict())))) {
							GEOaddress go = new GEOaddress();
							go.setCity(location.getCity());
							go.setCityId(location.getCityCode());
							go.setProvince(location.getProvince());
							go.setStreet(location.getStreet());
							go.setStreetNo(location.getStreetNumber());
							go.setDistrict(location.getDistrict());
							go.setLat((float)location.getLatitude());
							go.setLon((float)location.getLongitude());
							
							LogHolder.getLogger().d(LOG_TAG,TAG+String.format(" offmap update...BDLocation get cityId :%s,cityName :%s",location.getCityCode(),location.getCity()));
							app.setGEOinfo(go);
							int networkType=AppUtils.getNetworkType(app);
							// A value of -1 means no connection. The new address stays stored, but
							// the method returns here, before stopLocation and the final check.
							// With mobile data the address is saved but nothing is broadcast.
							if (networkType==-1) return ;
							if (networkType==ConnectivityManager.TYPE_WIFI) {
								  if (app.canUpdateOffmap()) {
									   	LogHolder.getLogger().d(LOG_TAG,TAG+" offmap update...begin to check offmap status...");
									   	Gson gson=new Gson();
									   	String jsonGo=null;
									   	try {
									   		jsonGo=gson.toJson(go);
									   	} catch (Exception e) {
									   		Log.e(TAG, jsonGo);
									   		AppUtils.logStackTrace(e, LOG_TAG);
									   	}
									   	LogHolder.getLogger().d(LOG_TAG,TAG+" offmap update...jsonGo is..."+jsonGo);
									   	Intent intent =new Intent();
						   	 			intent.setAction(AppConfig.ACTION_COARSE_LOCATION);
						   	 			intent.putExtra(AppConfig.EXTRA_OFF_MAP, jsonGo);
						   	 			sendBroadcast(intent);
								  }
							}
						}
						stopLocation();
					}
				}
				// The client keeps running only while the network is connected, network mode is
				// set and GPS is enabled. Otherwise it is stopped, which is also how non-161
				// result codes end a request.
				if (!(AppConfig.NETWORK_CONNECTED && AppConfig.REQUEST_NETWORK_LOCATION && app.gpsEnabled)) {
					stopLocation();
				}
			}
		}
	} 

}
