/*
 * Synchronizes the app's track statistics with a web server from a started Android service. An
 * intent carrying the sync-statistics extra starts a run when the application's statSyncIdle flag
 * is set or the extra equals 1. startStatSync sends a status query, and handleStatusResponse then
 * stores a server copy, requests the full statistics, or builds and posts a delta.
 * postDeltaStatistics builds that delta by comparing the current statistics file with an encoded
 * per-user snapshot of the last synced statistics, which saveLastStatistics rewrites after a
 * successful exchange. Runs end through finishSync, which marks the application idle again and
 * stops the service.
 */
package com.elderix.mb.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.beans.basic.GPItem;
import com.elderix.mb.android.beans.basic.Statics_bean;
import com.elderix.mb.android.utils.FileUtil;
import com.elderix.mb.android.utils.server.RestMethods;
import com.elderix.mb.android.utils.AppUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import unnamed.TrackStatistics;
import unnamed.ActivityType;
import unnamed.LogHolder;

public class sync extends Service {

	/**
	 * Set in startStatSync to the session user's id, or the phone id when that is not positive; it
	 * goes into every request, the snapshot file name and the posted delta.
	 */
	int userId;

	/**
	 * True only when the triggering intent's extra equals 1, which lets a run start even while the
	 * application is not marked idle.
	 */
	boolean forceSync = false;

	public static final String SYNC_TAG = "com.elderix.sync";;

	public static final String PACKAGE_TAG = "com.elderix";;

	protected EldeRixApplication app;

	/**
	 * Default name only; startStatSync appends the user id before any read or write of the
	 * snapshot.
	 */
	String lastStatFileName = AppConfig.STAT_TAG + "_last";

	/**
	 * Holds the statistics read from the STAT_TAG file while postDeltaStatistics trims them and
	 * posts them.
	 */
	TrackStatistics deltaStatistics = null;

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// onStart repeats this check, so app is set whichever start callback runs first.
		if (app == null) {
			app = (EldeRixApplication) getApplication();
		}
	}

	/**
	 * Legacy start callback; onStartCommand below does not call super, so it does not forward to
	 * this method.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {

		LogHolder.getLogger().d(PACKAGE_TAG,
		        SYNC_TAG + "... service sync onStart.....,");

		if (app == null) {
			app = (EldeRixApplication) getApplication();
		}

		if (intent != null) {

			handleIntent(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		LogHolder.getLogger().d(PACKAGE_TAG,
		        SYNC_TAG + "... service sync onStartCommand.....,");

		// app was set in onCreate, so handleIntent can use it here without a check.
		handleIntent(intent);

		// With START_STICKY the system may restart the service with a null intent, which
		// handleIntent ignores.
		return START_STICKY;
	}

	protected void handleIntent(Intent intent) {

		if (intent != null) {

			// The extra's value is turned into text and parsed, so a non-numeric value throws
			// NumberFormatException; with 1 the run is forced, with 0 it only starts when idle.
			if (intent.hasExtra(AppConfig.ACTION_SYNC_STATISTICS)) {
				int exit = Integer.valueOf(intent.getExtras()
				        .get(AppConfig.ACTION_SYNC_STATISTICS).toString()).intValue();
				forceSync = exit == 1;

				if (app.statSyncIdle || forceSync) {

					// Clearing the idle flag first makes later unforced intents skip startStatSync
					// until finishSync sets it back.
					app.statSyncIdle = false;

					startStatSync();
				}
			}
		}
	}

	void startStatSync() {

		int topWaiting = 0;
		// Ends the run at once when statistics are absent or still loading; a later intent has to
		// start it again.
		if (app.statistics == null || app.loadingStatistics) {

			finishSync();

			return;
		}

		while (app.statistics == null || app.loadingStatistics) {
			try {

				Thread.sleep(100);

				topWaiting += 100;

				LogHolder.getLogger().d(
				        PACKAGE_TAG,
				        SYNC_TAG + " statistics 初始化中。。。"
				                + topWaiting);

				if (topWaiting <= AppConfig.TIMEOUT_SHORT * 5) {

					continue;
				} else {

					break;
				}

			} catch (InterruptedException e) {

				AppUtils.logStackTrace(e, SYNC_TAG);
			}
		}

		userId = app.userSession.getUserbean().getId();
		// A user id of zero or less only continues when ALWAYS_SYNC is set, in which case the
		// phone id stands in as the identity.
		if (userId <= 0 && !AppConfig.ALWAYS_SYNC) {

			finishSync();

			return;
		}

		userId = userId > 0 ? userId : app.getPhoneId();
		// The snapshot file is per user, e.g. STAT_TAG + "_last42" for user 42; it is both read
		// (postDeltaStatistics) and written (saveLastStatistics) under this name.
		lastStatFileName = AppConfig.STAT_TAG + "_last" + userId;

		LogHolder.getLogger().dLog(PACKAGE_TAG,
		        SYNC_TAG + " statitics identify id is " + userId);

		// A phone id of -1 also ends the run, since nothing can be sent for it.
		if (app.statistics == null || userId == -1) {

			finishSync();

			return;
		}

		LogHolder.getLogger().dLog(PACKAGE_TAG,
		        SYNC_TAG + " check timestamp, need to check with web? "
		                + (app.statistics.getLastTime() == app.getLastStatSyncTime()));

		// Skips the web check when the statistics' last time equals the recorded last sync time,
		// e.g. both 5000, meaning nothing was recorded since the last save; a sync time of zero or
		// less always queries.
		if (app.getLastStatSyncTime() > 0
		        && app.statistics.getLastTime() == app.getLastStatSyncTime()
		        && !AppConfig.ALWAYS_SYNC) {

			LogHolder
			        .getLogger()
			        .d(PACKAGE_TAG,
			                SYNC_TAG
			                        + " 。。。。。。"
			                        + "。。。。。。"
			                        + "。。。。。。"
			                        + "。。。"
			                        + "没有更新需要同步");

			finishSync();

			return;
		}

		final RequestParams params = new RequestParams();
		params.add("userid", String.valueOf(userId));
		params.add("from", String.valueOf(app.statistics.getFirstTime()));
		params.add("to", String.valueOf(app.statistics.getLastTime()));
		// The distance is cast to int, so 1234.7 is sent as 1234.
		params.add("dist", String.valueOf((int) app.statistics.getSumDist()));

		LogHolder.getLogger().d(
		        PACKAGE_TAG,
		        SYNC_TAG + " begin to check web statistics........., "
		                + "web query params: " + params);

		// The response reaches handleStatusResponse, which decides whether to fetch, post or stop.
		requestStatistics(params, RestMethods.USER_G_USER_STAT_STATUS);
	}

	/**
	 * Builds the upload from the STAT_TAG file, trimmed against the last snapshot when that can be
	 * read, and posts it; the uploading flag keeps a second post from starting while one is
	 * pending.
	 */
	void postDeltaStatistics() {

		if (!uploading) {
			
			uploading = false;
			
			String statJsn;
			String lastStatJsn;
			TrackStatistics lastStatistics = null;
			StringBuffer sb;

			String deltaName = AppConfig.STAT_TAG;
			
			
				//获取上次数据
			try {
				sb = new StringBuffer();
	
				// Both files are read with the application's encode key and parameter; a JSON
				// syntax error here leaves lastStatistics null, and the delta is then posted
				// unfiltered.
				sb.append(FileUtil.readEncodedFile(lastStatFileName, app.encodeKey,
				        app.encodeParam));
				lastStatJsn = sb.toString();
				LogHolder.getLogger().dLog(PACKAGE_TAG,
				        SYNC_TAG + " last statJsn is: " + lastStatJsn);
	
				lastStatistics = AppUtils.getGsonObject(lastStatJsn, TrackStatistics.class);
	
			} catch (JsonSyntaxException e) {
	
				AppUtils.logStackTrace(e, SYNC_TAG);
			}
	
			//读取本地数据
			try {
	
				sb = new StringBuffer();
	
				LogHolder.getLogger().d(
				        PACKAGE_TAG,
				        SYNC_TAG + " begin to read delta Statistics from " + deltaName
				                + "  ...........................................");
	
				sb.append(FileUtil.readEncodedFile(deltaName, app.encodeKey, app.encodeParam));
	
				statJsn = sb.toString();
	
				LogHolder.getLogger().dLog(PACKAGE_TAG,
				        SYNC_TAG + " delta statJsn is: " + statJsn);
	
				// A syntax error while parsing the delta is logged and clears deltaStatistics,
				// which the check below turns into the end of the run.
				deltaStatistics = AppUtils.getGsonObject(statJsn, TrackStatistics.class);
	
	
			} catch (JsonSyntaxException e) {
	
				AppUtils.logStackTrace(e, SYNC_TAG);
	
				deltaStatistics = null;
			}

			// Nothing to post without a readable delta (bad JSON or an empty file).
			if (deltaStatistics == null) {
				finishSync();
				return;
			}
	
			LogHolder.getLogger().dLog(PACKAGE_TAG,
			        SYNC_TAG + " lastStaitistics is null? "
			                + (lastStatistics == null));
	
			Statics_bean sb_bean;
			// Filtering needs both objects; without a snapshot the whole delta, with its own gp
			// list, is posted.
			if (lastStatistics != null && deltaStatistics != null) {
	
				LogHolder.getLogger().d(
				        PACKAGE_TAG,
				        SYNC_TAG + " begin to build data for sync..........................................."
				        );
	
				Set<Integer> set = deltaStatistics.getStatisticsTracks().keySet();
	
	
				for (Integer out : set) {
	
					//2 跳过gpx的统计
					LogHolder.getLogger().dLog(
					        PACKAGE_TAG,
					        SYNC_TAG
					                + String.format(
					                        " checking track type, GPX type value is %s, current type value %s ",
					                        ActivityType.GPX.toInt(), out.intValue()));
	
					// out is unboxed, so this compares type values; GPX-type tracks are dropped
					// from the upload.
					if (out == ActivityType.GPX.toInt()) {
	
						deltaStatistics.getStatisticsTracks().remove(out);
	
						continue;
					}
	
					//3 去除旧数据
					if (lastStatistics.getStatisticsTracks().keySet().contains(out)) {
						if (deltaStatistics.getStatisticsTracks().get(out).getEnd() <= 0) {
							continue;
						}
	
						if (deltaStatistics.getStatisticsTracks().get(out)
						        .getEnd() <= lastStatistics
						        .getStatisticsTracks().get(out).getEnd()) {
							continue;
						} else {
	
							// Drops each entry that started at or before the snapshot's end: with
							// a snapshot end of 1000, entries starting at 900 and 1000 go, one
							// starting at 1100 stays.
							for(Integer key : deltaStatistics.getStatisticsTracks().get(out).getSbs().keySet()){
							
								sb_bean = deltaStatistics.getStatisticsTracks()
								        .get(out)
								        .getSbs().get(key);
	
								/*  最后停留时间在上一次之前才进行筛选过滤 */
	
								if (sb_bean != null
								        && sb_bean.getStartTime() <= lastStatistics
								                .getStatisticsTracks().get(out)
								                .getEnd()) {
	
									deltaStatistics.getStatisticsTracks().get(out).getSbs()
									        .remove(key);
	
									LogHolder.getLogger()
									        .dLog(PACKAGE_TAG,
									                SYNC_TAG + " deltaStatistics removed "
									                        + key);
								}
							}
						}
					}
	
				}
	
				//处理GPitems
	
				HashMap<Integer, GPItem> gpList = new HashMap<Integer, GPItem>();
				// New gp items are renumbered from 0 into gpList; when the delta has no more items
				// than the snapshot, gpList stays empty and the upload carries no gp items.
				int gp_index = 0;
				if (deltaStatistics.getGpList().size() > lastStatistics.getGpList()
				        .size()) {
	
					LogHolder
					        .getLogger()
					        .dLog(PACKAGE_TAG,
					                SYNC_TAG
					                        + String.format(
					                                " 2 delta gp size %s,last stat gp size %s",
					                                deltaStatistics.getGpList().size(),
					                                lastStatistics.getGpList().size()));
	
					for (Integer key : deltaStatistics.getGpList().keySet()) {
						// An item counts as new when no snapshot value equals it, so the result
						// depends on GPItem's equals.
						if (!lastStatistics.getGpList().containsValue(
						        deltaStatistics.getGpList().get(key))) {
	
							gpList.put(gp_index, deltaStatistics.getGpList().get(key));
	
							LogHolder
							        .getLogger()
							        .dLog(PACKAGE_TAG,
							                SYNC_TAG
							                        + String.format(
							                                " key is %s,new key is %s,put in gp %s ",
							                                key, gp_index,
							                                AppUtils.getGsonString(deltaStatistics
							                                        .getGpList().get(key))));
	
							// The index is bumped after each put, so the loop stops once indexes 0
							// to 100 are filled, 101 items in all.
							if (++gp_index > 100) {
								break;
							}
						}
					}
				}
	
				deltaStatistics.setGpList(gpList);
			}
			deltaStatistics.setUserId(userId);
	
			// Set just before posting; onPostSuccess acts only while it is true, and each failure
			// handler clears it.
			uploading = true;
	
			postJson(AppUtils.getGsonString(deltaStatistics), RestMethods.USER_P_USER_STAT);
			LogHolder
			        .getLogger()
			        .dLog(PACKAGE_TAG,
			                SYNC_TAG + " post delta statistics jason is "
			                        + AppUtils.getGsonString(deltaStatistics));
			
		}
	}

	/**
	 * Asks for the user's full server statistics; the reply goes through handleStatusResponse
	 * again, where an empty message stores it.
	 */
	void queryStatistics() {

		final RequestParams params = new RequestParams();
		params.add("userid", String.valueOf(userId));

		LogHolder.getLogger().d(PACKAGE_TAG,
		        SYNC_TAG + " web query params: " + params);

		requestStatistics(params, RestMethods.USER_G_USER_STAT);

	}

	/**
	 * Records the current last time as the sync time, so the next startStatSync skips the web
	 * while nothing changes, then writes the statistics as plain JSON to a _tmp file and encodes
	 * it into the snapshot name.
	 */
	void saveLastStatistics() {

		try {

			app.setLastStatSyncTime(app.statistics.getLastTime());

			LogHolder.getLogger().d(PACKAGE_TAG,
			        SYNC_TAG + " last sync stat time is " + app.statistics.getLastTime());

			AppUtils.writeSDFile(lastStatFileName + "_tmp", AppUtils.getGsonString(app.statistics));

			FileUtil.encodeFile(lastStatFileName, lastStatFileName + "_tmp", app.encodeKey, app.encodeParam);

		} catch (IOException e) {

			AppUtils.logStackTrace(e, SYNC_TAG);

		}
	}

	/**
	 * Ignores calls while no upload is pending; the response argument is not read.
	 */
	void onPostSuccess(JSONObject response) throws JSONException {

		if (!uploading)
			return;

		uploading = false;
		LogHolder.getLogger().d(PACKAGE_TAG, SYNC_TAG + " statistics 上传成功 ");

		saveLastStatistics();

		finishSync();

		LogHolder.getLogger().d(PACKAGE_TAG, SYNC_TAG + " statistics 同步结束");

	}

	/**
	 * The message field drives the run: empty or "null" means the reply carries statistics to
	 * store; otherwise "0" fetches the full statistics, "1" posts the delta, and anything else
	 * ends the run.
	 */
	void handleStatusResponse(JSONObject jsonObject) {

		try {

			String key = AppConfig.SIGN_KEY_MSG;
			String status = jsonObject.getString(key);

			if (TextUtils.isEmpty(status) || status.equalsIgnoreCase("null")) {

				LogHolder.getLogger().d(PACKAGE_TAG,
				        SYNC_TAG + " to store statistics........ ");

				key = AppConfig.SIGN_KEY_JOKEY;
				// A missing key throws JSONException, which the catch below turns into the end of
				// the run.
				JSONObject jo = jsonObject.getJSONObject(key);
				if (jo == null) {
					LogHolder.getLogger().d(PACKAGE_TAG,
					        SYNC_TAG + " statistics 同步结束");

					finishSync();

					return;
				}

				// The server copy replaces the in-memory statistics and becomes the new snapshot,
				// so the next delta is measured against it.
				app.statistics = AppUtils.getGsonObject(jo.toString(), TrackStatistics.class);

				app.getStaticsTracks();

				saveLastStatistics();
			} else {

				boolean toGet = false, toPost = false;
				try {
					// A non-numeric status leaves both flags false, so the run ends below.
					int st = Integer.valueOf(status);
					toGet = (st == 0) ? true : false;
					toPost = (st == 1) ? true : false;

				} catch (NumberFormatException e) {

				}

				LogHolder.getLogger().d(PACKAGE_TAG,
				        SYNC_TAG + " returnned statistics status is " + status);

				LogHolder
				        .getLogger()
				        .d(PACKAGE_TAG,
				                SYNC_TAG
				                        + " "
				                        + (toGet ? "begin to get statistics from web...."

				                                : toPost ? " begin to post statistics to web...."
				                                        : " nothing need to do, return..."));

				if (AppConfig.ALWAYS_SYNC) {
				}

				if (toGet) {

					queryStatistics();

					return;
				} else if (toPost) {

					postDeltaStatistics();

					return;
				} else {

					finishSync();

					return;
				}
			}

		} catch (JSONException e) {

			AppUtils.logStackTrace(e, PACKAGE_TAG);
		} catch (Exception e) {

			AppUtils.logStackTrace(e, PACKAGE_TAG);
		}

		// Reached after server statistics are stored or after an exception; both end the run here.
		LogHolder.getLogger().d(PACKAGE_TAG, SYNC_TAG + " statistics 同步结束");

		finishSync();
	}

	boolean uploading;

	/**
	 * Sends the JSON string as a UTF-8 body with an application/json content type; the handler
	 * routes success to onPostSuccess and each failure to onRequestFailure.
	 */
	void postJson(String jsonString, String Url) {

		StringEntity stringEntity = null;
		try {
			stringEntity = new StringEntity(jsonString, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		if (stringEntity == null) {

			return;
		}

		stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
		        "application/json"));

		EldeRixApplication.post(app, Url, stringEntity, "application/json",
		        new JsonHttpResponseHandler() {

			        // Filled only from the message field of a JSON error body; the other failure
			        // overloads pass on whatever it holds.
			        String errorMessage = "";

			        @Override
			        public void onSuccess(int statusCode, Header[] headers,
			                JSONObject response) {

				        if (response != null) {
					        try {
						        sync.this.onPostSuccess(null);

					        } catch (JSONException e) {

						        AppUtils.logStackTrace(e, PACKAGE_TAG);
					        }
				        }
			        }

			        @Override
			        public void onFailure(int statusCode, Header[] headers,
			                Throwable throwable, JSONObject errorResponse) {

				        LogHolder.getLogger().d(
				                PACKAGE_TAG,
				                SYNC_TAG
				                        + ", onFailure(int, Header[], Throwable, JSONObject)"
				                        + " was received");

				        // Every failure overload clears the flag so a later run can post again.
				        uploading = false;

				        try {
					        errorMessage = errorResponse == null ? null
					                : errorResponse.getString(AppConfig.SIGN_KEY_MSG);

				        } catch (JSONException e) {

					        AppUtils.logStackTrace(e, PACKAGE_TAG);
				        }

				        sync.this.onRequestFailure(statusCode, errorMessage, headers);
			        }

			        @Override
			        public void onFailure(int statusCode, Header[] headers,
			                Throwable throwable, JSONArray errorResponse) {

				        uploading = false;

				        LogHolder.getLogger().d(
				                PACKAGE_TAG,
				                SYNC_TAG
				                        + ", onFailure(int, Header[], Throwable, JSONArray)"
				                        + " was received");

				        sync.this.onRequestFailure(statusCode, errorMessage, headers);

			        }

			        @Override
			        public void onFailure(int statusCode, Header[] headers,
			                String errorResponse, Throwable throwable) {

				        uploading = false;

				        LogHolder.getLogger().d(
				                PACKAGE_TAG,
				                SYNC_TAG
				                        + ", onFailure(int, Header[], String, Throwable) "
				                        + " was received");

				        LogHolder.getLogger().d(PACKAGE_TAG,SYNC_TAG+ "errorResponse: " + errorResponse);

				        sync.this.onRequestFailure(statusCode, errorMessage, headers);
			        }

			        @Override
			        public void onProgress(int bytesWritten, int totalSize) {

				        super.onProgress(bytesWritten, totalSize);
				        int percent = (int) ((((double) bytesWritten) / ((double) totalSize)) * 100);

				        LogHolder.getLogger().d(
				                PACKAGE_TAG,
				                "上传 " + "Progress>>>>>" + bytesWritten + " / " + totalSize);
			        }
		        });
	}

	void requestStatistics(RequestParams params, String url) {

		// Shared GET path for the status check and the full query; every successful JSON reply is
		// handed to handleStatusResponse.
		EldeRixApplication.get(url, params, new JsonHttpResponseHandler() {

			String errorMessage = "";

			@Override
			public void onSuccess(int statusCode, Header[] headers,
			        JSONObject response) {

				LogHolder.getLogger().d(
				        PACKAGE_TAG,
				        SYNC_TAG
				                + ", onSuccess(int statusCode, Header[] headers, JSONObject response) "
				                + "was received");

				sync.this.handleStatusResponse(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
			        Throwable throwable, JSONObject errorResponse) {

				LogHolder.getLogger().d(
				        PACKAGE_TAG,
				        SYNC_TAG
				                + ", onFailure(int, Header[], Throwable, JSONObject)"
				                + " was received");

				try {
					// A missing error body gives a null message, which onRequestFailure only logs.
					errorMessage = errorResponse == null ? null : errorResponse
					        .getString(AppConfig.SIGN_KEY_MSG);

				} catch (JSONException e) {

					AppUtils.logStackTrace(e, PACKAGE_TAG);
				}

				sync.this.onRequestFailure(statusCode, errorMessage, headers);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
			        String errorResponse, Throwable throwable) {

				LogHolder.getLogger()
				        .d(PACKAGE_TAG,
				                SYNC_TAG
				                        + ", onFailure(int, Header[], String, Throwable) "
				                        + " was received");

				LogHolder.getLogger().d(PACKAGE_TAG, SYNC_TAG+ "errorResponse: " + errorResponse);

				sync.this.onRequestFailure(statusCode, errorMessage, headers);
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {

				super.onProgress(bytesWritten, totalSize);
				int percent = (int) ((((double) bytesWritten) / ((double) totalSize)) * 100);

				LogHolder.getLogger().d(
				        PACKAGE_TAG,
				        "上传 " + "Progress>>>>>" + bytesWritten + " / " + totalSize);
			}
		});
	}

	/**
	 * Logs the headers, message and status code, then ends the run so the next intent can start
	 * fresh.
	 */
	void onRequestFailure(int statusCode, String msg, Header[] headers) {

		if (headers != null) {
			for (Header h : headers) {

				LogHolder.getLogger().d(PACKAGE_TAG,SYNC_TAG+ "    " + h.getName() + "  "
				                + h.getValue());
			}
		}

		LogHolder.getLogger().d(PACKAGE_TAG,SYNC_TAG+ "   failure msg: " + msg);

		LogHolder.getLogger().d(PACKAGE_TAG,SYNC_TAG+ "   failure statusCode: " + statusCode);

		finishSync();
	}

	void finishSync() {

		// Both application flags are reset before stopping, so the next unforced intent can start
		// a new run.
		app.statSyncIdle = true;

		app.syncing = false;

		stopSelf();
	}

	@Override
	public void onDestroy() {

		LogHolder.getLogger().d(PACKAGE_TAG, SYNC_TAG+ " going to destory");
		super.onDestroy();

		if (forceSync) {
		}
	}
}
