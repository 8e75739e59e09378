/*
 * Base IntentService for track persistence. onCreate caches the application object and the content
 * resolver, onHandleIntent does nothing here, and updateTrack writes column values into one row of
 * the tracks provider. updateTrack needs onCreate to have run first, since resolver is set there.
 */
package com.elderix.mb.android.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.utils.AppUtils;

import unnamed.LogHolder;

/**
 * 数据持久化服务基类
 * 这里定义了更新轨迹数据表的常规方法
 * @see IntentService
 *
 */
public class DBservice extends IntentService{

	public static final String LOG_TAG="com.elderix";
	protected String[] columns;
	protected EldeRixApplication app;
	protected ContentResolver resolver;
	public static String TAG="com.elderix.DBservice";
	public DBservice(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app=(EldeRixApplication) getApplication();
		resolver=getContentResolver();
	}
	
	/**
	 * The row URI is TrackProvider.URI_TRACKS with Id appended, so Id 7 gives URI_TRACKS/7. Null
	 * or empty values only return, and an Id of zero or less only logs. Provider exceptions are
	 * logged, not thrown, and zero matched rows logs an error.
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
				
			} catch (Exception e) {
				AppUtils.logStackTrace(e, LOG_TAG);
			}
		}
	}
   	
	 @Override
	 public void onDestroy() {
		super.onDestroy();
	}
}
