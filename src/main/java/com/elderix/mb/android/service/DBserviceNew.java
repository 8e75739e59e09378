/*
 * Offers the same track-update helper as DBservice, but on a plain Service. Both start callbacks
 * route the intent into handleIntent, which does nothing here. onStartCommand returns
 * START_STICKY, so the system restarts the service after it is killed. onCreate sets app and
 * resolver, and updateTrack depends on both.
 */
package com.elderix.mb.android.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.utils.AppUtils;

import unnamed.LogHolder;

public class DBserviceNew extends Service {
	public static final String LOG_TAG="com.elderix";
	protected String[] columns;
    protected EldeRixApplication app;
    protected ContentResolver resolver;
    public static String TAG="com.elderix.DBserviceNew";	
    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	 @Override
	 public void onStart(Intent intent, int startId) {
	  LogHolder.getLogger().d(LOG_TAG, TAG+"... service TimtickService onStart.....,");
	  if (intent!=null) {
		  handleIntent(intent);
	  }
	 }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		     LogHolder.getLogger().d(LOG_TAG, TAG+"... service TimtickService onStartCommand.....,");
		     // Unlike onStart, this makes no null check. With START_STICKY the system may restart
		     // the service with a null intent, so overrides of handleIntent must accept null.
		     handleIntent(intent);
	  return START_STICKY;
	 }
	        
	
	protected void handleIntent(Intent intent) {
	}
	@Override
	public void onCreate() {
         super.onCreate();
         app=(EldeRixApplication) getApplication();
	      resolver=getContentResolver();
	}

	
	/**
	 * The row URI is built as URI_TRACKS/Id, so Id 12 gives URI_TRACKS/12. Zero updated rows logs
	 * an error, and exceptions are logged with a failure message and not rethrown.
	 */
	protected void updateTrack(Uri Trackuri,ContentValues values,int Id,String[] selectArgs){
		if (values==null||values.size()==0) {
			return;
		}
		if (Id<=0) {
			 Log.e(LOG_TAG,TAG+" Only can updated tracks that in db already, turn to add new track.");
		}else{
			 LogHolder.getLogger().d(LOG_TAG, TAG+" update Track where id is "+Id);
			 try {
				Uri updateLoc=Uri.withAppendedPath(TrackProvider.URI_TRACKS, String.valueOf(Id));
				int done=resolver.update(updateLoc, values, null,selectArgs);
				int result=done;
			 if (result==0) {
				Log.e(LOG_TAG, TAG+" 没有可匹配更新。");
			 }				
			} catch (Exception er) {
				Log.e(LOG_TAG, TAG+" Update Tracks db Adding/Update failed.");
				AppUtils.logStackTrace(er, LOG_TAG);
			}
		}
	}
   	
	 @Override
	 public void onDestroy() {
		super.onDestroy();
	}
}
