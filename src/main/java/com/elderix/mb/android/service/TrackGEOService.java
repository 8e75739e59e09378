/*
 * Reverse-geocodes the waypoints of recorded tracks through the Baidu GeoCoder, stores each
 * resulting province, city, district, street and street-number level in a geo table, and links
 * track points to those geos through a content provider. onHandleIntent chooses either the app's
 * current track or a batch of database tracks. processTracks then feeds each track through
 * filterRoadWps, geocodeRoadWps, toGeoWpJson and downloadStaticMap, and hands the per-track JSON
 * arrays to app.updateGEOs. Every lookup goes through awaitGeocode, which starts an asynchronous
 * request with getBdGEOadress and polls the fields that onGetReverseGeoCodeResult writes. Shared
 * instance fields such as trackId, currentTrack, savedCount, failedCount and the last address
 * carry state between these methods, so the call order matters.
 */
package com.elderix.mb.android.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.Gson;
import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.beans.basic.GEO_bean;
import com.elderix.mb.android.beans.basic.GEOaddress;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;

import unnamed.TrackRecord;
import unnamed.ActivityType;
import unnamed.TrackPointType;
import unnamed.LogHolder;

public class TrackGEOService extends IntentService implements
		OnGetGeoCoderResultListener {
	/**
	 * Passed to the IntentService constructor, where it names the worker thread, and also used as
	 * the prefix of log messages.
	 */
	public static final String SERVICE_NAME = "com.elderix.TrackGEOService";
	public final static String APP_TAG = "com.elderix";
	protected ContentResolver resolver;
	protected EldeRixApplication app;

	protected String[] projection;

	int pendingRetries;
	int pendingFailures;
	/**
	 * SQL fragment restricting track queries to the logged-in user; built once in onCreate from
	 * the session's user id.
	 */
	String userFilter;

	/**
	 * Track being processed; filterRoadWps, geocodeRoadWps and toGeoWpJson read it, and
	 * processTracks and processGpxTracks replace it for each row.
	 */
	TrackRecord currentTrack;

	public TrackGEOService() {
		super(SERVICE_NAME);
	}

	public TrackGEOService(String name) {
		super(name);
	}

	GeoCoder geoCoder = null;
	/**
	 * Milliseconds slept so far in the current awaitGeocode call; reset at its start.
	 */
	int waitedMs = 0;
	/**
	 * Outcome flags of the last awaitGeocode call; geocodeRoadWps reads them to decide whether to
	 * stop or to skip a point.
	 */
	boolean noNetwork = false;
	boolean timedOut = false;

	/**
	 * A value above 0 that matches the app's current track selects the in-memory branch of
	 * processTracks; -1 selects the database batch.
	 */
	int trackId = -1;
	/**
	 * Turn flag of the last saved point that had one; it keeps its value across points and tracks
	 * when a point's flag is null.
	 */
	int turnFlag = -2;
	/**
	 * Per-track count of geocode timeouts plus failed static-map downloads; reported in wps[4]
	 * only when requestCount is above 0.
	 */
	int failedCount = 0;
	int requestCount = 0;
	String cachedText = "";
	boolean forceRedownload = false;
	/**
	 * Number of geocoded addresses for the current track; a non-zero value makes processTracks
	 * submit the track and truncate its footmarks, then resets it to 0.
	 */
	int savedCount = 0;
	ArrayList<GEO_bean> geoBeans = new ArrayList<GEO_bean>();

	/**
	 * Registers this service as the geocoder's listener, so that reverse-geocode results arrive in
	 * onGetReverseGeoCodeResult.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		app = (EldeRixApplication) this.getApplication();
		userFilter = " and USERID = " + app.userSession.getUserbean().getId();
		resolver = getContentResolver();
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(this);
	}

	/**
	 * Dispatches on the first extra present, in this order: a single track by id (forces the
	 * static map to download again), a track-geos request, or a connectivity change; an intent
	 * with none of these does nothing beyond setting GEOCODING_RUNNING.
	 */
	@Override
	protected void onHandleIntent(Intent intent) { // 处理任务
		// Logs the size of app.pendingGeoWps, or null when it is unset.
		LogHolder.getLogger().d(APP_TAG, SERVICE_NAME + " app.pendingGeoWps.size():" + (app.pendingGeoWps != null ? app.pendingGeoWps.size() : null));

		// Work only starts when no earlier batch is pending; GEOCODING_RUNNING stays set until processTracks
		// finds nothing to submit or TrackDbServiceBackground has written what it submitted.
		if (AppConfig.GEOCODE_FOOTMARKS && !AppConfig.GEOCODING_RUNNING) {
			if (app.pendingGeoWps == null || app.pendingGeoWps.size() <= 0) {
				AppConfig.GEOCODING_RUNNING = true;
				// Loads the geos with parent 0 (the province level) into geoCache before any
				// updateGEOs lookup runs.
				loadChildGeos(0);

				// The field survives across intents handled by the same instance, so it is cleared
				// here before it is set again.
				forceRedownload = false;
				String key = AppConfig.EXTRA_GET_CURRENT_TRACK_BY_ID;
				if (intent.hasExtra(key)) {
					trackId = intent.getExtras().getInt(key);
					forceRedownload = true;
					processTracks();
				} else {
					key = AppConfig.EXTRA_TRACK_GEOS;
					if (intent.hasExtra(key)) {
						trackId = -1;
						app.setlastGeoRequestTime();
						processTracks();
					} else {
						key = AppConfig.ACTION_CONNECTIVITY_CHANGE;
						if (intent.hasExtra(key)) {
							AppConfig.GEOCODING_RUNNING = true;
							app.setlastGeoRequestTime();
							trackId = -1;
							processTracks();
							app.setlastGeoRequestTime();
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps a waypoint when its time is later than that of the previous non-null waypoint, or when
	 * its turn flag is at least CUST. lastTime advances on dropped points too, so times 10, 10, 5,
	 * 12 keep 10 and 12. The track's list is replaced only when something was dropped.
	 */
	void filterRoadWps() {
		ArrayList<Waypoint_bean> wbs = new ArrayList<Waypoint_bean>();
		long lastTime = 0;
		for (Waypoint_bean wb : currentTrack.getTrackBean().getRoadWps()) { // 过滤点

			if (wb != null) {
				if (wb != null && wb.getTime() > lastTime || wb.getTurnFlag() != null && wb.getTurnFlag().toInt() >= TrackPointType.CUST.toInt())
					wbs.add(wb);
				if (wb != null)
					lastTime = wb.getTime();
			}
		}
		if (wbs.size() < currentTrack.getTrackBean().getRoadWps().size())
			currentTrack.getTrackBean().setRoadWps(wbs); // 做了过滤处理后的结果
	}

	/**
	 * Builds for each track a five-slot array: [0] road waypoint JSON, [1] to [3] start, last and
	 * max-distance waypoint JSON, [4] failure count. A track enters geoWps only if savedCount
	 * shows that at least one address was saved for it.
	 */
	void processTracks() {
		String[] wps;
		HashMap<Integer, String[]> geoWps = new HashMap<Integer, String[]>();

		if (trackId > 0
				&& trackId == app.getCurrentTrack().getTrackBean().getTrackId()) {
			currentTrack = app.getCurrentTrack();
			if (currentTrack.getTrackBean().getRoadWps().size() == 0) {
				// Returns before GEOCODING_RUNNING is cleared or statistics are synced.
				return;
			}
			currentTrack.getTrackBean().setTrackId(trackId);
			filterRoadWps();

			wps = new String[5];

			wps[0] = geocodeRoadWps(currentTrack.getTrackBean().getRoadWps());

			wps[1] = toGeoWpJson(currentTrack.getStartWp());
			wps[2] = toGeoWpJson(currentTrack.getLastWp());
			wps[3] = toGeoWpJson(currentTrack.getMaxDistWp());
			// A failed map download adds 1 to the geocode timeouts counted in awaitGeocode; for
			// example, 2 timeouts plus a failed map gives 3.
			failedCount = downloadStaticMap(currentTrack) ? failedCount
					: (failedCount + 1);
			// wps[4] stays null when no geocoding request was made for this track.
			if (requestCount > 0)
				wps[4] = String.valueOf(failedCount);
			if (savedCount > 0) {
				geoWps.put(trackId, wps);
				currentTrack.TruncateFootMark();
				savedCount = 0;
			}
		} else {
			Cursor cursor = queryWpTracks();
			try {
				if (cursor.moveToFirst()) {
					String rdBearJson;
					ActivityType vType;

					for (int tt = 0; tt < cursor.getCount(); tt++) {
						// Counters are reset for each row so that wps[4] reflects only this track.
						failedCount = 0;
						requestCount = 0;

						trackId = cursor.getInt(cursor.getColumnIndex("_id"));

						rdBearJson = cursor.getString(cursor.getColumnIndex("ROADBEARS"));
						vType = null;

						currentTrack = new TrackRecord(trackId, false, rdBearJson, null);
						currentTrack.loadLastWp(cursor.getString(cursor.getColumnIndex("STARTWP")));
						currentTrack.loadLastWp(cursor.getString(cursor.getColumnIndex("LASTWP")));
						currentTrack.setMaxRdistWpJson(cursor.getString(cursor.getColumnIndex("MAX_RDWP")));
						currentTrack.getTrackBean().setType(ActivityType.valueOf(cursor.getInt(cursor.getColumnIndex("TYPE"))));
						currentTrack.getTrackBean().setCreator(cursor.getString(cursor.getColumnIndex("CREATOR")));
						currentTrack.getTrackBean().setDistance(cursor.getFloat(cursor.getColumnIndex("DISTANCE")));

						filterRoadWps();

						wps = new String[5];
						wps[0] = geocodeRoadWps(currentTrack.getTrackBean().getRoadWps());

						wps[1] = toGeoWpJson(currentTrack.getStartWp());
						wps[2] = toGeoWpJson(currentTrack.getLastWp());
						wps[3] = toGeoWpJson(currentTrack.getMaxDistWp());
						// Advancing here, before the download, has no effect on the values already
						// read from this row.
						cursor.moveToNext();

						failedCount = downloadStaticMap(currentTrack) ? failedCount : (failedCount + 1);
						if (requestCount > 0)
							wps[4] = String.valueOf(failedCount);
						if (savedCount > 0) {
							geoWps.put(trackId, wps);
							currentTrack.TruncateFootMark();
							savedCount = 0;
						}
					}
				}
			} catch (Exception e) {
				// An exception ends the remaining rows, but tracks already collected in geoWps are
				// still submitted below.
				AppUtils.logStackTrace(e, APP_TAG);
			} finally {
				if (cursor != null)
					cursor.close();
			}

			// GPX tracks only get static maps in this branch; their points are not geocoded.
			processGpxTracks();
		}

		// When data is submitted, GEOCODING_RUNNING stays set; it is cleared here only when
		// nothing was collected.
		if (geoWps.keySet().size() > 0) {
			app.updateGEOs(geoWps);
			LogHolder.getLogger().d(APP_TAG, SERVICE_NAME + " --------------------已提交数据更新. ");
		} else
			AppConfig.GEOCODING_RUNNING = false;
		app.syncStatistics();
	}

	/**
	 * Returns "" when the waypoint has no bean, already has a geo, or the lookup fails. Otherwise
	 * it stores the full address (all five fields plus coordinates) on the bean and returns the
	 * waypoint's JSON. Unlike geocodeRoadWps, it writes nothing to the geo tables.
	 */
	String toGeoWpJson(Waypoint wp) {
		String wpJson = "";

		if (wp.getWb() != null) {
			if (wp.getWb().getGeo() == null) {
				if (awaitGeocode(wp.getWb().getLatitude(), wp.getWb().getLongitude())) {
					GEOaddress geo = new GEOaddress();
					geo.setProvince(addressDetail.province);
					geo.setCity(addressDetail.city);
					geo.setDistrict(addressDetail.district);
					geo.setStreet(addressDetail.street);
					geo.setStreetNo(addressDetail.streetNumber);
					geo.setLat(wp.getWb().getLatitude());
					geo.setLon(wp.getWb().getLongitude());
					wp.getWb().setGeo(geo);
					wpJson = wp.toJsonWp();
					if (!TextUtils.isEmpty(geo.toString("\uff0c")))
						savedCount++;
				}
			}
		}

		return wpJson;
	}

	/**
	 * Starts one request, then sleeps in 200 ms steps until a result arrives or waitedMs passes
	 * TIMEOUT_SHORT / 3. With a limit of 3000 ms, it gives up after the 16th sleep, at 3200 ms. It
	 * returns true only when addressDetail arrived for an accepted request.
	 */
	boolean awaitGeocode(Float lat, Float lon) {
		noNetwork = false;
		timedOut = false;
		boolean geoCodeSucceed = true;

		waitedMs = 0;

		getBdGEOadress(lat, lon); // start online geocoding
		requestCount++;
		while (true) {
			try {
				Thread.sleep(200);
				waitedMs += 200;
			} catch (InterruptedException e) {
				AppUtils.logStackTrace(e, SERVICE_NAME);
				// An interrupted sleep adds no time, so interrupts do not bring the timeout
				// closer.
				continue;
			}

			// getBdGEOadress cleared addressDetail before sending, so only a result delivered
			// after that point ends the wait.
			if (addressDetail != null && !geoFailed)
				break;

			if (waitedMs > AppConfig.TIMEOUT_SHORT / 3) {
				failedCount++;
				// network issue ?
				if (AppUtils.getNetworkType(this) == -1) {
					noNetwork = true;
				} else {
					timedOut = true;
				}
				break;
			}
		}

		if (noNetwork || timedOut) {
			geoCodeSucceed = false;
		}
		return geoCodeSucceed;
	}

	/**
	 * First removes points whose time is not later than the last kept point's time, unless their
	 * flag is at least CUST; here lastTime advances only on kept points. It then geocodes every
	 * point without a geo, or only flagged points above CUST on lushu tracks. Each new geo holds
	 * only the fields that differ from the running lastGeo.
	 */
	String geocodeRoadWps(ArrayList<Waypoint_bean> srcWps) {
		String rg = "";
		int geocnt = 0;
		long lastTime = 0;
		GEOaddress lastGeo = new GEOaddress();
		String lastAddress = "";
		Waypoint_bean lastWb = null;

		final ArrayList<Waypoint_bean> roadWps = new ArrayList<Waypoint_bean>();
		for (Waypoint_bean wb : srcWps) {
			if (wb != null && (wb.getTime() > lastTime || (wb.getTurnFlag() != null && wb.getTurnFlag().toInt() >= TrackPointType.CUST.toInt()))) {
				roadWps.add(wb);
				lastTime = wb.getTime();
			}
		}

		if (roadWps.size() == 0)
			return "";

		for (int i = 0; i < roadWps.size(); i++) {
			Waypoint_bean wb = roadWps.get(i);
			if (wb != null && wb.getGeo() == null && (!currentTrack.isLushu() || (wb.getTurnFlag() != null && wb.getTurnFlag().toInt() > TrackPointType.CUST.toInt()))) {
				if (lastWb == null)
					lastWb = wb;

				// Copies the previous point's non-null fields into lastGeo, so lastGeo accumulates
				// a full address even though each stored geo is sparse.
				if (lastWb != null && lastWb.getGeo() != null) { // 自动补全
					if (lastWb.getGeo().getProvince() != null && !lastWb.getGeo().getProvince().equalsIgnoreCase(lastGeo.getProvince()))
						lastGeo.setProvince(lastWb.getGeo().getProvince());
					if (lastWb.getGeo().getCity() != null && !lastWb.getGeo().getCity().equalsIgnoreCase(lastGeo.getCity()))
						lastGeo.setCity(lastWb.getGeo().getCity());
					if (lastWb.getGeo().getDistrict() != null && !lastWb.getGeo().getDistrict().equalsIgnoreCase(lastGeo.getDistrict()))
						lastGeo.setDistrict(lastWb.getGeo().getDistrict());
					if (lastWb.getGeo().getStreet() != null && !lastWb.getGeo().getStreet().equalsIgnoreCase(lastGeo.getStreet()))
						lastGeo.setStreet(lastWb.getGeo().getStreet());
					if (lastWb.getGeo().getStreetNo() != null && !lastWb.getGeo().getStreetNo().equalsIgnoreCase(lastGeo.getStreetNo())) {
						lastGeo.setStreet(lastWb.getGeo().getStreet());
						lastGeo.setStreetNo(lastWb.getGeo().getStreetNo());
					}
				}

				if ((AppConfig.GEOCODE_AGAIN || wb.getGeo() == null)) {
					awaitGeocode(wb.getLatitude(), wb.getLongitude());
					// With no network the rest of the track is left ungeocoded; a timeout skips
					// only this point, and lastWb and lastAddress keep their previous values.
					if (noNetwork)
						break;
					if (timedOut || geoFailed)
						continue;

					if (!geoFailed) {
						// Special points (MAXR, flags at or above CUST, TENT, REST, the first or
						// the last point) that come back without a street number on a non-lushu
						// track are passed to TrackRecord.saveBear.
						if ((wb.getTurnFlag() == TrackPointType.MAXR || (wb.getTurnFlag() != null && wb.getTurnFlag().toInt() >= TrackPointType.CUST.toInt()) || wb.getTurnFlag() == TrackPointType.TENT || wb.getTurnFlag() == TrackPointType.REST
								|| i == roadWps.size() - 1 || i == 0)
								&& TextUtils.isEmpty(addressDetail.streetNumber) && !currentTrack.isLushu()) // 无地点号则标记下
							TrackRecord.saveBear(wb); // geo meaningless points

						// Change detection ignores province and city, so a result that differs
						// only in those counts as the same address.
						String address = addressDetail.district + addressDetail.street + addressDetail.streetNumber;

						// Only changed fields are stored. For example, if lastGeo is {P, C, D, S,
						// 1} and the result is {P, C, D, S, 2}, the geo holds street S and number
						// 2. Points flagged above CUST always get every field.
						if (!lastAddress.equals(address)) { // 地址有所变化
							GEOaddress geo = new GEOaddress();
							boolean aboveCust = wb.getTurnFlag() != null && wb.getTurnFlag().toInt() > TrackPointType.CUST.toInt();
							if (!addressDetail.province.equalsIgnoreCase(lastGeo.getProvince()) || aboveCust)
								geo.setProvince(addressDetail.province);
							if (!addressDetail.city.equalsIgnoreCase(lastGeo.getCity()) || aboveCust)
								geo.setCity(addressDetail.city);
							if (!addressDetail.district.equalsIgnoreCase(lastGeo.getDistrict()) || aboveCust)
								geo.setDistrict(addressDetail.district);
							if (!addressDetail.street.equalsIgnoreCase(lastGeo.getStreet()) || aboveCust)
								geo.setStreet(addressDetail.street);
							if (!addressDetail.streetNumber.equalsIgnoreCase(lastGeo.getStreetNo()) || aboveCust) {
								geo.setStreet(addressDetail.street);
								geo.setStreetNo(addressDetail.streetNumber);
							}
							// The name of the first POI in the result, when there is one, becomes
							// the geo's name.
							if (reverseResult != null) {
								if (reverseResult.getPoiList() != null && reverseResult.getPoiList().size() > 0 && reverseResult.getPoiList().get(0) != null)
									geo.setName(reverseResult.getPoiList().get(0).name);
							}

							wb.setGeo(geo);

							// Only a non-empty geo counts toward geocnt. It is linked to the track
							// through the geo id from updateGEOs, and savedCount is incremented.
							if (!TextUtils.isEmpty(geo.toString("\uff0c"))) {
								geocnt++;

								if (wb.getTurnFlag() != null)
									turnFlag = wb.getTurnFlag().toInt();

								saveTrackGeo(updateGEOs(wb), trackId, turnFlag, wb.getTime());
								savedCount++;
							}
						} else { // 地址未变与上一个地址相同
							// On a repeated address, only points flagged at least CUST receive a
							// full geo; other points keep a null geo.
							if (wb.getTurnFlag() != null && wb.getTurnFlag().toInt() >= TrackPointType.CUST.toInt()) {
								GEOaddress geo = new GEOaddress();
								geo.setProvince(addressDetail.province);
								geo.setCity(addressDetail.city);
								geo.setDistrict(addressDetail.district);
								geo.setStreet(addressDetail.street);
								geo.setStreetNo(addressDetail.streetNumber);
								if (reverseResult != null) {
									if (reverseResult.getPoiList() != null && reverseResult.getPoiList().size() > 0 && reverseResult.getPoiList().get(0) != null)
										geo.setName(reverseResult.getPoiList().get(0).name);
								}

								wb.setGeo(geo);
							}
						}

						// Updated only after a successful result, so timed-out points do not
						// change the comparison base.
						lastAddress = address;
					}

					lastWb = wb;
				}
			}
		}

		// With no new geos the method returns "", so wps[0] is empty. A cached track gets the
		// filtered list through setBearWps and is serialized from the record; an uncached track's
		// list is serialized directly with Gson.
		if (geocnt != 0) {
			if (app.getTrackCache().get(trackId) != null && roadWps.size() > 0) {
				if (trackId == app.getCurrentTrack().getTrackBean().getTrackId()) {
					app.getCurrentTrack().setBearWps(roadWps);
					rg = app.getCurrentTrack().getRdWpsJson().toString();
					app.getTrackCache().put(trackId, app.getCurrentTrack());
				} else {
					app.getTrackCache().get(trackId).setBearWps(roadWps);
					rg = app.getTrackCache().get(trackId).getRdWpsJson().toString();
				}
			} else {
				Gson gson = new Gson();
				try {
					rg = gson.toJson(roadWps);
				} catch (Exception e) {
					AppUtils.logStackTrace(e, APP_TAG);
				}
			}
		}

		return rg;
	}

	/**
	 * Walks province, city, district, street and street number. Each name is looked up in
	 * geoCache; a missing name is inserted under the previous level's id, and the deeper cache
	 * levels are cleared. It returns the street-number geo id, or -1 when any level is empty, in
	 * which case saveTrackGeo writes nothing. A failed insert gives -1, which becomes the next
	 * level's parent id.
	 */
	public int updateGEOs(Waypoint_bean wb) {
		int provinceId = -1, cityId = -1, districtId = -1, streetId = -1;
		int geoId = -1;

		if (addressDetail == null || TextUtils.isEmpty(addressDetail.province))
			return geoId;

		if (!app.geoCache.provinces.containsKey(addressDetail.province)) {
			GEO_bean gb = new GEO_bean();
			gb.setGeoType(1);
			gb.setName(addressDetail.province);
			gb.setParentId(0);

			// Insert
			provinceId = insertGeo(gb);

			// 重新加载地址
			app.geoCache.cities.clear();
			app.geoCache.GEOcities.clear();
			app.geoCache.districts.clear();
			app.geoCache.GEOdistricts.clear();
			app.geoCache.streets.clear();
			app.geoCache.GEOstreets.clear();
			app.geoCache.streetNos.clear();
			app.geoCache.GEOstreetNos.clear();
		} else {
			provinceId = app.geoCache.provinces.get(addressDetail.province);
			// Only the first cached city's parent is checked to decide whether the city cache
			// belongs to this province; on a mismatch it is reloaded from the database.
			if (app.geoCache.GEOcities.size() == 0 || (app.geoCache.GEOcities.size() > 0 && app.geoCache.GEOcities.get(app.geoCache.cities.keySet().toArray()[0].toString()).getParentId() != provinceId)) {
				app.geoCache.cities.clear();
				app.geoCache.GEOcities.clear();
				loadChildGeos(provinceId);
			}
		}
		if (TextUtils.isEmpty(addressDetail.city))
			return geoId;

		if (!app.geoCache.cities.containsKey(addressDetail.city)) {
			GEO_bean gb = new GEO_bean();
			gb.setGeoType(2);
			gb.setName(addressDetail.city);
			gb.setParentId(provinceId);

			// Insert
			cityId = insertGeo(gb);

			// 重新加载地址
			app.geoCache.districts.clear();
			app.geoCache.GEOdistricts.clear();
			app.geoCache.streets.clear();
			app.geoCache.GEOstreets.clear();
			app.geoCache.streetNos.clear();
			app.geoCache.GEOstreetNos.clear();
		} else {
			cityId = app.geoCache.cities.get(addressDetail.city);
			// Same parent check as for cities, one level down: the district cache is reloaded when
			// its first entry belongs to another city.
			if (app.geoCache.GEOdistricts.size() == 0 || (app.geoCache.GEOdistricts.size() > 0 && app.geoCache.GEOdistricts.get(app.geoCache.districts.keySet().toArray()[0].toString()).getParentId() != cityId)) {
				app.geoCache.GEOdistricts.clear();
				app.geoCache.districts.clear();

				loadChildGeos(cityId);
			}
		}
		if (TextUtils.isEmpty(addressDetail.district))
			return geoId;

		if (!app.geoCache.districts.containsKey(addressDetail.district)) {
			GEO_bean gb = new GEO_bean();
			gb.setGeoType(3);
			gb.setName(addressDetail.district);
			gb.setParentId(cityId);

			// Insert
			districtId = insertGeo(gb);

			app.geoCache.streets.clear();
			app.geoCache.GEOstreets.clear();
			app.geoCache.streetNos.clear();
			app.geoCache.GEOstreetNos.clear();
		} else {
			districtId = app.geoCache.districts.get(addressDetail.district);
			if (app.geoCache.GEOstreets.size() == 0 || (app.geoCache.GEOstreets.size() > 0 && app.geoCache.GEOstreets.get(app.geoCache.streets.keySet().toArray()[0].toString()).getParentId() != districtId)) {
				app.geoCache.GEOstreets.clear();
				app.geoCache.streets.clear();
				// 重新加载地址
				loadChildGeos(districtId);
			}
		}
		if (TextUtils.isEmpty(addressDetail.street))
			return geoId;

		if (!app.geoCache.streets.containsKey(addressDetail.street)) {
			GEO_bean gb = new GEO_bean();
			gb.setGeoType(4);
			gb.setName(addressDetail.street);
			gb.setParentId(districtId);

			// Insert
			streetId = insertGeo(gb);

			app.geoCache.streetNos.clear();
			app.geoCache.GEOstreetNos.clear();
		} else {
			streetId = app.geoCache.streets.get(addressDetail.street);
			if (app.geoCache.GEOstreetNos.size() == 0 || (app.geoCache.GEOstreetNos.size() > 0 && app.geoCache.GEOstreetNos.get(app.geoCache.streetNos.keySet().toArray()[0].toString()).getParentId() != streetId)) {
				app.geoCache.GEOstreetNos.clear();
				app.geoCache.streetNos.clear();
				// 重新加载地址
				loadChildGeos(streetId);
			}
		}
		if (TextUtils.isEmpty(addressDetail.streetNumber))
			return geoId;

		// The street-number level stores the first POI name, the number as its address, and the
		// waypoint's coordinates.
		if (!app.geoCache.streetNos.containsKey(addressDetail.streetNumber)) {
			GEO_bean gb = new GEO_bean();
			gb.setGeoType(5);
			if (reverseResult != null) {
				if (reverseResult.getPoiList() != null && reverseResult.getPoiList().size() > 0 && reverseResult.getPoiList().get(0) != null)
					gb.setName(reverseResult.getPoiList().get(0).name);
			}
			gb.setAddress(addressDetail.streetNumber);
			gb.setParentId(streetId);
			gb.setLat(wb.getLatitude());
			gb.setLon(wb.getLongitude());

			// Insert
			geoId = insertGeo(gb);
		} else {
			geoId = app.geoCache.streetNos.get(addressDetail.streetNumber);
		}
		return geoId;
	}

	/**
	 * Writes one track-to-geo link carrying the point's turn flag and time; a -1 geo id is
	 * ignored, and insert failures are only logged.
	 */
	void saveTrackGeo(int geoId, int trackId, int type, long time) {
		if (geoId == -1)
			return;

		ContentValues values = new ContentValues();
		values.put("GEO_ID", geoId);
		values.put("TRACK_ID", trackId);
		values.put("TYPE", type);
		values.put("TIMESTAMP", time);
		values.put("LAST_UPDATETIME", System.currentTimeMillis()); // 更新时间
		try {
			resolver.insert(TrackProvider.URI_TRACK_GEOS, values);
			LogHolder.getLogger().d(APP_TAG, SERVICE_NAME + " Added new track-geo: " + trackId + "-" + geoId);
		} catch (Exception er) {
			Log.e(APP_TAG, SERVICE_NAME + " Update db" + TrackProvider.URI_TRACK_GEOS + " Adding/Update failed.");
			AppUtils.logStackTrace(er, APP_TAG);
		}
	}

	/**
	 * Takes the new row id from the second path segment of the returned URI, sets it on the bean
	 * and adds the bean to geoCache, so later lookups find it without a reload. It returns -1 when
	 * the URI is null or any exception occurs, including a segment that does not parse.
	 */
	int insertGeo(GEO_bean gb) {
		ContentValues values = new ContentValues();

		int id = -1;
		values.put("PARENTID", gb.getParentId());
		values.put("NAME", gb.getName());
		values.put("TYPE", gb.getGeoType());
		values.put("COMMENT", gb.getComment());
		values.put("LAT", gb.getLat());
		values.put("LON", gb.getLon());
		values.put("GEO_3", gb.getAddress());
		values.put("LAST_UPDATETIME", System.currentTimeMillis());

		try {
			Uri uri = resolver.insert(TrackProvider.URI_GEOS, values);
			if (uri != null) {
				id = Integer.valueOf(uri.getPathSegments().get(1));
				gb.setId(id);
				app.geoCache.putValues(gb);
			}
		} catch (Exception er) {
			Log.e("Update Tracks db", "Adding/Update failed.");
			AppUtils.logStackTrace(er, APP_TAG);
		}

		return id;
	}

	/**
	 * Loads every geo with the given parent into geoCache with an empty comment field; rows are
	 * read by count, and the cursor is closed even after an exception.
	 */
	void loadChildGeos(int parentId) {
		int id;
		int type;
		String value;

		Cursor cursor = queryChildGeos(parentId);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				for (int cc = 0; cc < cursor.getCount(); cc++) {
					id = cursor.getInt(cursor.getColumnIndex("_id"));
					type = cursor.getInt(cursor.getColumnIndex("TYPE"));
					value = cursor.getString(cursor.getColumnIndex("NAME"));
					app.geoCache.putValues(new GEO_bean(id, parentId, type, value, "")); // 载入到内存

					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			AppUtils.logStackTrace(e, APP_TAG);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	Cursor queryChildGeos(int parentId) {
		projection = new String[] { "_id", "NAME", "PARENTID", "TYPE", "COMMENT" };
		// The numeric parent id is quoted as a string literal in the selection.
		String where = "PARENTID" + " = " + "'" + parentId + "'";
		Cursor cursor = resolver.query(TrackProvider.URI_GEOS, projection, where, null, null);
		return cursor;
	}

	Cursor queryWpTracks() {
		projection = new String[] { "_id", "STARTWP", "LASTWP", "ROADBEARS", "MAX_RDWP", "TYPE", "CREATOR", "DISTANCE" };
		Uri uri = TrackProvider.URI_TRACKS;

		// Non-GPX tracks only. Unless GEOCODE_AGAIN is set, limited to the current user and to tracks
		// whose GEO_STATUS is null or positive.
		String where = "1=1 ";
		where += " and " + "TYPE" + "!=" + ActivityType.GPX.toInt();
		if (!AppConfig.GEOCODE_AGAIN) {
			where += " and ifnull(" + "GEO_STATUS" + ",1) > 0";
			where += userFilter;
		}

		LogHolder.getLogger().d(APP_TAG, SERVICE_NAME + " get wps where is: " + where);
		Cursor cursor = resolver.query(uri, projection, where, null, null);
		return cursor;
	}

	Cursor queryGpxTracks() {
		projection = new String[] { "_id", "STARTWP", "LASTWP", "MAX_RDWP", "DISTANCE" };
		Uri uri = TrackProvider.URI_TRACKS;
		// Unlike queryWpTracks, the user filter applies here even when GEOCODE_AGAIN is set.
		String where = "TYPE" + "=" + ActivityType.GPX.toInt();
		if (!AppConfig.GEOCODE_AGAIN)
			where += " and ifnull(" + "GEO_STATUS" + ",1) > 0";
		where += userFilter;
		Cursor cursor = resolver.query(uri, projection, where, null, null);
		return cursor;
	}

	/**
	 * For each GPX row, first checks for an existing static map using a record that holds only the
	 * id, then builds the full record and downloads the map. The download result is not used, and
	 * no points are geocoded. An empty cursor reports isAfterLast right away, so the loop does not
	 * run.
	 */
	void processGpxTracks() {
		Cursor cursor = queryGpxTracks();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				failedCount = 0;
				requestCount = 0;

				trackId = cursor.getInt(cursor.getColumnIndex("_id"));
				currentTrack = new TrackRecord();
				currentTrack.getTrackBean().setTrackId(trackId);
				// Unless GEOCODE_AGAIN is set, the first GPX track that already has a static map ends the
				// loop, leaving later rows unvisited.
				if (!AppConfig.GEOCODE_AGAIN && currentTrack.isStaticMapExist())
					break;

				currentTrack = new TrackRecord(trackId, true, null, null);
				currentTrack.loadLastWp(cursor.getString(cursor.getColumnIndex("STARTWP")));
				currentTrack.loadLastWp(cursor.getString(cursor.getColumnIndex("LASTWP")));
				currentTrack.setMaxRdistWpJson(cursor.getString(cursor.getColumnIndex("MAX_RDWP")));
				currentTrack.getTrackBean().setType(ActivityType.GPX);
				currentTrack.getTrackBean().setDistance(cursor.getFloat(cursor.getColumnIndex("DISTANCE")));
				downloadStaticMap(currentTrack);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			AppUtils.logStackTrace(e, APP_TAG);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Saves the map as the URL's hashCode plus ".png" under the track's map path; a hash of -123
	 * gives "-123.png". An existing file is kept unless forceRedownload is set. Returns false only
	 * for an empty URL, a missing or non-200 response, or an I/O error.
	 */
	boolean downloadStaticMap(TrackRecord track) {
		boolean result = true;
		try {
			File dir = new File(track.getStaticMapPath());
			if (!dir.exists())
				dir.mkdirs();

			String fileName = track.getStaticMapPath() + track.getStaticMapUrl().hashCode() + ".png";
			File pic = new File(fileName);
			if (!pic.exists() || forceRedownload) {
				String staticMapUrl = track.getStaticMapUrl();

				if (TextUtils.isEmpty(staticMapUrl)) {
					result = false;
				} else {
					HttpResponse response = app.httpsExecute(staticMapUrl);

					if (response != null && response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 200) {
						OutputStream os = new FileOutputStream(fileName);
						try {
							response.getEntity().writeTo(os);
						} finally {
							os.close();
						}
					} else
						result = false;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Releases the geocoder; getBdGEOadress creates a new one if it is called after this.
	 */
	@Override
	public void onDestroy() {
		if (geoCoder != null) {
			geoCoder.destroy();
			geoCoder = null;
		}
		super.onDestroy();
	}

	/**
	 * Forward geocoding results are ignored; only reverse results feed the service.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
		return;
	}

	ReverseGeoCodeResult.AddressComponent addressDetail;
	ReverseGeoCodeResult reverseResult;
	/**
	 * Set from the return value of reverseGeoCode; true means the request was not started, so
	 * awaitGeocode can only end by timeout.
	 */
	boolean geoFailed;

	/**
	 * Each callback overwrites both fields; awaitGeocode treats a non-null address detail as
	 * completion.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		addressDetail = result.getAddressDetail();// 接受地址解析结果，解析

		reverseResult = result;
	}

	/**
	 * Converts the coordinates with AppUtils.getbdLat and getbdLon before sending, and clears the
	 * previous result first. The return value repeats geoFailed, and the caller in this file
	 * ignores it.
	 */
	public boolean getBdGEOadress(double lat, double lon) {
		if (geoCoder == null) {
			geoCoder = GeoCoder.newInstance();
			geoCoder.setOnGetGeoCodeResultListener(this);// 设置地址或经纬度反编译监听
		}
		addressDetail = null;
		LatLng ptCenter = new LatLng(AppUtils.getbdLat(lat, lon), AppUtils.getbdLon(lat, lon));
		geoFailed = !geoCoder.reverseGeoCode(new ReverseGeoCodeOption().// 发起反编译
				location(ptCenter));
		return geoFailed;
	}
}
