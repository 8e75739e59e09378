/*
 * Uploads the device's latest known position as a shared location whenever the service is started
 * with an intent carrying the upload-shared-location extra. onStartCommand passes the intent to
 * handleIntent, which calls shareLocation. shareLocation builds a SharedLocation from the
 * application's latest fix, distance total and logged-in user, turns it into JSON and hands it to
 * postJson. postJson sends it asynchronously, and the response handler routes back into
 * onShareSuccess or onShareFailure. A failure re-runs shareLocation, bounded by failCount, which
 * only a success resets.
 */
package com.elderix.mb.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.utils.server.RestMethods;
import com.elderix.mb.android.utils.server.SharedLocation;
import com.elderix.mb.android.utils.AppUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import unnamed.LogHolder;

public class LocationService2 extends Service {
	
	/**
	 * Set in onCreate; supplies the latest location, user session and distance total, and holds
	 * the lastSharedTime that a confirmed upload updates.
	 */
	protected EldeRixApplication app;	
	
	public static final String LOG_TAG="com.elderix";
	
	public static String logPrefix="com.elderix.LocationService2";	

	/**
	 * Counts consecutive failed posts to bound retries; cleared in onShareSuccess, not when a new
	 * intent arrives.
	 */
	int failCount=0;
	
	/**
	 * onStartCommand below is overridden without calling super, so the platform's default
	 * forwarding from onStartCommand to onStart does not reach this method.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		LogHolder.getLogger().d(LOG_TAG, logPrefix+"... service LocationService2 onStart.....,");
		if (intent != null) {
			handleIntent(intent);
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHolder.getLogger().d(LOG_TAG, logPrefix+"... service LocationService2 onStartCommand.....,");
        handleIntent(intent);
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which handleIntent ignores.
        return START_STICKY;
    }	

	/**
     * 如果intent要求上传共享位置，则发布位置信息
	 * @param intent 
     */
	protected void handleIntent(Intent intent) {
		if (intent != null) {
			String key = AppConfig.EXTRA_UPLOAD_SHARED_LOCATION;
			if (intent.hasExtra(key)) {
				shareLocation();
			}
		}
	}

	@Override
    public void onCreate() {
    	super.onCreate();
	  
		app = (EldeRixApplication) getApplication();
		

    }
	@Override
  public void onDestroy() {
		super.onDestroy();
  }
	/**
	 * Returning null means clients cannot bind; the service is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * 发布位置信息
	 */
	void shareLocation()
	{
		// Without a fix nothing is posted and no retry happens; the session's user bean is
		// dereferenced, so a logged-in session is expected.
		if(app.latestLocation!=null){
			//发布当前位置信息
			SharedLocation sl=new SharedLocation();
			sl.setBear(app.latestLocation.getBearing());
			sl.setLat(app.latestLocation.getLatitude());
			sl.setLon(app.latestLocation.getLongitude());
			sl.setSpeed(app.latestLocation.getSpeed());
			// Altitude and the accumulated distance are narrowed from double to float for the
			// SharedLocation fields.
			sl.setEle((float)app.latestLocation.getAltitude());
			sl.setId(app.userSession.getUserbean().getId());
			sl.setName(app.userSession.getUserbean().getUserName());
			sl.setExpired(AppConfig.DEFAULT_TRACK_LIMIT);
			sl.setDist((float)app.sumDist);
			sl.setType(0);
			sl.setFace(0);
			sl.setMsg(AppConfig.shareMessageDefault);
			LogHolder.getLogger().d(LOG_TAG, logPrefix+" begin to post shared location..............");
			this.postJson(AppUtils.getGsonString(sl), RestMethods.LIVE_P_SHARE_LOCATION);
		}
	}
	/**
	 * 根据post操作的Uri接成功的数据。
	 * @param uri
	 * @param jokey
	 * @param jmsgStr
	 */
	void onShareSuccess(String uri, JSONObject jokey, String jmsgStr) throws JSONException {
		failCount=0;
		// The uri argument is the response's sign field, or empty when it is absent, so
		// lastSharedTime moves only when that field matches the share-location method name
		// ignoring case; failCount is cleared either way.
		if(uri.equalsIgnoreCase(RestMethods.LIVE_P_SHARE_LOCATION))
		{
			//重置最后一次共享时间
			app.lastSharedTime=System.currentTimeMillis();
			LogHolder.getLogger().d(LOG_TAG, logPrefix+" shared success!  app.lastSharedTime  "+app.lastSharedTime);
		}		
	}

	/**
	 * post数据，如果失败时调用
	 * @param errorCode
	 */
	void onShareFailure(int errorCode, String errorMsg,Header[] headers) {
		LogHolder.getLogger().d(LOG_TAG, logPrefix+" shared failure!");

		failCount++;
		// With failCount starting at 0, failures one to three each trigger a retry and the fourth
		// stops, so one share makes at most four attempts unless a success clears the counter.
		if(failCount<=3)
		{
			LogHolder.getLogger().d(LOG_TAG, logPrefix+" shared failure,tring count 1.....");
			shareLocation();
		}
	}
	
	void postJson(String jsonStr, String uri) {
		
		boolean isConnected=AppUtils.isNetworkConnected(this);
		// With no network nothing is sent and neither callback fires, so the request is dropped
		// without a retry.
		if(isConnected){
			LogHolder.getLogger().d(LOG_TAG, logPrefix+" post json is "+jsonStr);
			StringEntity entity=null;
			try {
				entity = new StringEntity(jsonStr, HTTP.UTF_8);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			if(entity!=null)
			{
				entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				
				EldeRixApplication.post(app, uri, entity, "application/json",
						new JsonHttpResponseHandler() {
							// Per-request message holder, initially empty: the JSONObject failure
							// variant fills it, and the other two variants pass it on unchanged.
							String lastError = "";
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								if (response != null) {
									JSONObject jokey=null;
									try {
										// A missing or non-object jokey is swallowed and passed on
										// as null.
										jokey=response.getJSONObject(AppConfig.SIGN_KEY_JOKEY);
									} catch (JSONException e1) {
									}
									try {
										String s=response.has(AppConfig.SIGN_KEY_SIGN)?response.getString(AppConfig.SIGN_KEY_SIGN):"";
										// A missing msg field throws here, so onShareSuccess is
										// skipped and failCount keeps its value.
										String msg=response.getString(AppConfig.SIGN_KEY_MSG);
										onShareSuccess(s, jokey, msg);
									} catch (JSONException e) {
										AppUtils.logStackTrace(e, LOG_TAG);
									}
								}
					        }
					    	@Override
							public void onFailure(int statusCode, Header[] headers,
									Throwable throwable, JSONObject errorResponse) {
								try {
									// A null error body gives a null message; if the body lacks
									// msg, lastError keeps its earlier value.
									lastError = (errorResponse == null) ? null : errorResponse
											.getString(AppConfig.SIGN_KEY_MSG);
								} catch (JSONException e) {
									AppUtils.logStackTrace(e, LOG_TAG);
								}
								onShareFailure(statusCode,lastError,headers);
							}
					    	@Override
							public void onFailure(int statusCode, Header[] headers,
									Throwable throwable, JSONArray errorResponse) {
								onShareFailure(statusCode,lastError,headers);
							}
					    	@Override
							public void onFailure(int statusCode, Header[] headers,
									String errorResponse, Throwable throwable) {
								LogHolder.getLogger().d(LOG_TAG,logPrefix+", onFailure(int, Header[], String, Throwable)  was received");
								LogHolder.getLogger().d(LOG_TAG,logPrefix+"errorResponse: "+errorResponse);
								onShareFailure(statusCode,lastError,headers);
							}
					
							@Override
							public void onProgress(int bytesWritten, int totalSize) {
									}
					
								});
				}
			}
		}

}
