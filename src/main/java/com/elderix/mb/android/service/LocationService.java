/*
 * Turns location fixes for the app's current recording track into waypoint JSON strings that are
 * broadcast to the rest of the app. onHandleIntent routes each intent: a "location" extra goes
 * through handleLocation into cacheLocation, which measures distance per fix and stores it in the
 * application's location cache, while force-update and finish-recording extras flush straight
 * through saveWaypoints. saveWaypoints scans the cache twice, first to detect turns and bearing
 * drift, then to pick which fixes become waypoints, and buildWpJson serializes each one and
 * advances sport time. Nearly all running state (sums, counters, cache, turn maps) lives on the
 * shared application object, so it persists between intents.
 */
package com.elderix.mb.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import unnamed.RecordStatus;
import unnamed.ActivityType;
import unnamed.TrackPointType;
import unnamed.LogHolder;

/**
 * As an IntentService, intents are handled one at a time on a worker thread, so the instance
 * fields below are not touched concurrently.
 */
public class LocationService extends IntentService {
	public static final String	LOG_TAG							= "com.elderix";
	/**
	 * Reset to false at the start of every intent; when true, handleLocation flushes the cache
	 * instead of caching, and the null and expired checks are relaxed.
	 */
	protected boolean			forceUpdate						= false;
	public static final String	LOCATION_ACTION					= "com.elderix.LOCATION_SERVICE";
	String						bearTag							= "AVBEAR";
	float						turnAccum						= 0.0f;
	float						turnBear						= 0.0f;
	float						sumBear							= 0.0f;
	/**
	 * 8888 is the "no difference computed" marker; buildWpJson omits "eled" while it holds that
	 * value, and saveWaypoints restores it after each waypoint.
	 */
	float						elevationDiff					= 8888.0f;
	/**
	 * Set per fix in saveWaypoints and read by buildWpJson, so they carry the current waypoint's
	 * flags from one method to the other.
	 */
	boolean						turning, bearWp, isKm;
	float						avgBear							= 0.0f;
	float						turnBearing						= 0.0f;
	float						targetBear						= 0.0f;
	/**
	 * firstWp is recomputed for each fix in handleLocation and read by cacheLocation; forceRecord
	 * is set only by the finish-recording extra.
	 */
	boolean						firstWp, forceRecord;
	boolean						offlineMode;
	ActivityType				trackType;
	/**
	 * Per-track-type interval in ms, used as the flush timer in cacheLocation, the gap limit in
	 * saveWaypoints and the sport-time cap in buildWpJson.
	 */
	long						updateDbInterval;
	protected EldeRixApplication	app;

	/**
	 * The no-argument constructor lets the system instantiate the service; the name passed up
	 * labels the worker thread.
	 */
	public LocationService() {
		super(LocationService.LOCATION_ACTION);
	}

	public LocationService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		app = (EldeRixApplication) this.getApplication();

		// Offline mode needs both the app flag and the config switch, and is fixed for the life of
		// this instance.
		offlineMode = app.offlineTracking && AppConfig.OFFLINE_TRACKING_ALLOWED;

		// Track type is read once here; cache size, flush interval and elevation averaging count
		// all derive from it, so a recording track must exist when the service is created.
		trackType = app.getRecordingTrack().getTrackBean().getType();
		updateDbInterval =AppUtils.get_updatedb_invterval(trackType);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();

		// Restoring the last session does not end handling; the same intent is still checked for
		// the extras below.
		if (intent.hasExtra(AppConfig.ACTION_BOOT_COMPLETED)) {
			if (app.isLastTrackExist()) {
				app.restoreLastTracking();
			}
		}
		forceUpdate = false;

		if (intent.hasExtra(AppConfig.EXTRA_FORCE_UPDATE)) {
			try {
				// && binds tighter than ||, so the forced flag alone suffices; otherwise the track
				// needs a nonzero last db time at least TIMEOUT_DEFAULT old.
				if (app.forceDbUpdate || app.getRecordingTrack().getTrackBean().getLastdbTime() != 0
						&& (System.currentTimeMillis() - app.getRecordingTrack().getTrackBean().getLastdbTime()) >= AppConfig.TIMEOUT_DEFAULT) {

					if (app.forceDbUpdate) {
						// The flag is one-shot: clearing it makes the next alarm go through the
						// time check again.
						app.forceDbUpdate = false;
					}

					forceUpdate = extras.getBoolean(AppConfig.EXTRA_FORCE_UPDATE);
					// The synthetic location carries no fix data; with forceUpdate true
					// handleLocation saves the existing cache instead of caching it.
					handleLocation(new Location("FORCE_UPDATE"));

					// After the flush, a long-running app either restores the last session or,
					// when nothing is recording, stops the alarm and GPS requests.
					if (app.isAppLong() && app.isLastTrackExist() && (app.lastTrackInfo == null || app.needRestore)) {
						app.restoreLastTracking();
					} else if (app.isAppLong() && app.getRecordingTrack().getTrackBean().getStatus() != RecordStatus.RECORDING) {
						app.cancelForceDbAlarm();
						app.stopAndroidGPSRequest();
					}
				}
			} catch (Exception e) {
				AppUtils.logStackTrace(e, LOG_TAG);
			}
		} else {

			try {
				if (intent.hasExtra("location")) {

					// A fix arriving when the track is not recording stops GPS requests and is
					// discarded.
					if (app.getRecordingTrack().getTrackBean().getStatus() != RecordStatus.RECORDING) {
						app.stopAndroidGPSRequest();
						return;
					}
					handleLocation((Location) extras.get("location"));
					return;
				}
			} catch (Exception e) {
				AppUtils.logStackTrace(e, LOCATION_ACTION);
			}

			if (intent.hasExtra(AppConfig.EXTRA_FINISH_RECORDING)) {
				// forceRecord makes saveWaypoints keep the last cached fix as a waypoint even if
				// it fails every other test.
				forceRecord = true;
				saveWaypoints(false);
			}
		}
	}

	// Handle entry points
	void handleLocation(Location l) {
		boolean isGpsLocation = AppUtils.isLocOfGPS(l);
		// A fix is the first waypoint only when it is GPS (or offline), the track has no id and no
		// start time, recording is not paused, and the fix is moving.
		firstWp = (offlineMode || isGpsLocation) && app.getRecordingTrack().getTrackBean().getTrackId() == 0;
		firstWp = firstWp && app.getRecordingTrack().getTrackBean().getStartTime() == 0;
		firstWp = firstWp && !app.isPaused;
		firstWp = firstWp && l.getSpeed() > 0.0f;

		if (firstWp) {
			// Starting the km counter at the first waypoint makes km flags count from there.
			app.kmDistance = 0.0f;
		}
		if (app.kmStartTime == 0) {
			app.kmStartTime = System.currentTimeMillis();
		}

		// A null fix is ignored outside forced updates; online, non-forced fixes older than the
		// track's last waypoint are dropped so they add no distance.
		boolean nullLocation = (!forceUpdate && l == null) ;
		boolean expired = !nullLocation && !offlineMode && !forceUpdate && l.getTime() < app.getRecordingTrack().getTrackBean().getLastWp().getWb().getTime();
		
		if (!nullLocation && !expired) {
			if (app.canRecord()) {
				// A forced update without a GPS fix starts the off-timer.
				if (!isGpsLocation && forceUpdate && app.gpsOffStartTime == 0) {
					app.gpsOffStartTime = System.currentTimeMillis();
				}
				if (app.gpsOffStartTime > 0) {
					long val = System.currentTimeMillis() - app.gpsOffStartTime;
					// Gaps not longer than the GPS request span count as zero. Example: a 25000 ms
					// gap against a 10000 ms span adds 25000 to offTime and restarts the timer on
					// a forced update; an 8000 ms gap adds nothing and stops the timer.
					val = val > app.getGPS_REQUEST_SPAN() ? val : 0;

					app.lastOffTime = val;
					app.offTime += app.lastOffTime;
					if (app.lastOffTime > 0 && forceUpdate) {
						app.gpsOffStartTime = System.currentTimeMillis();
					} else {
						app.gpsOffStartTime = 0;
					}
				}

				if (isGpsLocation) { // stopTime start
					// A zero-speed GPS fix opens a stop window at its own time; the next moving
					// fix closes it, minus INTERVAL_SHORT and clamped at 0. Example: if
					// INTERVAL_SHORT were 5000, a stop from 100000 to 130000 adds 25000 to
					// stopTime.
					if (l.hasSpeed() && l.getSpeed() == 0 && app.stopStartTime == 0) {
						app.stopStartTime = l.getTime();
					} else if (l.hasSpeed() && l.getSpeed() > 0 && app.stopStartTime > 0) {
						long t = l.getTime() - app.stopStartTime - AppConfig.INTERVAL_SHORT;
						t = t > 0 ? t : 0;
						app.stopStartTime = 0;

						app.stopTime += t;
					}
				}// stopTime end
			}
			if (forceUpdate) {
				// Just save last location with that timestamp
				saveWaypoints(false);
			} else {
				// Else cache it
				cacheLocation(l);
			}
		}
	}

	private void cacheLocation(Location nextLocation) {
		// Cache size that forces a flush, chosen by track type.
		int MAX_WPS_UPDATE_DB =AppUtils.get_updatedb_cachsize(trackType);
		Location prevoiusLocation = null;
		if (firstWp && app.sumDist > 0.0) {
			LogHolder.getLogger().dLog(LOCATION_ACTION, " isFirstwp && app.sumDist>0  ");
			LogHolder.getLogger().dLog(LOCATION_ACTION, "  app.sumDist ?  " + app.sumDist );
		}
		
		// Only moving fixes or the first waypoint enter the cache; a stationary fix with an empty
		// cache returns early, while one with a non-empty cache can still trigger the timed flush
		// below.
		boolean validWp = (nextLocation.getSpeed() > 0.0f || firstWp);
		if (validWp) {

			if (app.getLocationCached().size() > 0) {
				prevoiusLocation = app.getLocationCached().get(app.getLocationCached().size() - 1);
			} else {
				prevoiusLocation = app.lastLocation;
			}
			double distance = 0.0;
			// Distance is taken from the last cached fix, or from app.lastLocation when the cache
			// is empty; the first waypoint counts as 0.
			distance = firstWp ? 0 : AppUtils.getDistance2(nextLocation, prevoiusLocation);

			if (!firstWp && prevoiusLocation != null) {
					// This caps the distance between two fixes at the faster of their two speeds
					// (m/s) times their time difference (ms, hence /1000).
					float speedCompareMax = nextLocation.getSpeed() > prevoiusLocation.getSpeed() ? nextLocation.getSpeed() : prevoiusLocation.getSpeed();
					float v = (float) speedCompareMax * (nextLocation.getTime() - prevoiusLocation.getTime()) / 1000;
					// Example: speeds of 3 and 5 m/s and 2000 ms apart give a cap of 10 m, so a
					// measured 40 m jump counts as 10 m.
					if (distance > v) {
						distance = v;
					}
			}
			
			app.kmDistance += distance;
			app.totalDistance += distance;

			// Crossing 0.999 × LOCATION_MIN_TIME_MS of accumulated distance marks a km: the
			// counter restarts, a spoken summary may play and a new km start time is taken.
			boolean isKm = (double)app.kmDistance >  ((double)AppConfig.LOCATION_MIN_TIME_MS * 0.999);
			if (isKm) {
				app.kmDistance = 0.0f;

				if (AppConfig.DEFAULT_ENABLED) {
					speakSummary();
				}
				app.kmStartTime = System.currentTimeMillis();
			}

			// saveWaypoints reads "dist" and "iskm" back from each cached fix, so every fix must
			// get these extras before it is cached.
			Bundle bd = new Bundle();
			bd.putDouble("dist", distance);
			bd.putBoolean("iskm", isKm);
			nextLocation.setExtras(bd);
			//caculate sum distance is a stander for db write
			if (app.updateTrackDistance) {
				// Only done when updateTrackDistance is set; saveWaypoints later overwrites the
				// track distance from sumDist.
				app.getRecordingTrack().getTrackBean().setDistance((float) (app.getRecordingTrack().getTrackBean().getDistance() + distance));
			}

			// Keys are consecutive indices from 0, which is the order saveWaypoints walks them in.
			app.getLocationCached().put(app.getLocationCached().size(), nextLocation);

			// Passes this fix's speed converted from m/s to km/h (×3.6).
			app.getRecordingTrack().getTrackBean().setTopSpeed(nextLocation.getSpeed() * 3.6f);

			// Switch back to low power GPS
			if (app.gpsPowerLevel > 1) {
				app.gpsPowerLevel = 1;
				app.startAndroidGPSRequest();
			}
		}
		else if (app.getLocationCached().size() == 0) {
			return;
		}

		long last_update_db_request_time = app.getRecordingTrack().getTrackBean().getLastdbTime();
		// Flush when the cache reaches its size limit, for the first waypoint, or when more than
		// updateDbInterval has passed since the track's last db time.
		boolean isUpdatedbTime = (System.currentTimeMillis() - last_update_db_request_time) > updateDbInterval;
	
		boolean isTimeToUpdate = app.getLocationCached().size() >= MAX_WPS_UPDATE_DB;
		isTimeToUpdate =  (isTimeToUpdate || firstWp || isUpdatedbTime);
		

		if (isTimeToUpdate) {
			saveWaypoints(firstWp);
		}
	}

	/**
	 * Builds waypoints from the cached locations and broadcasts them
	 * 
	 * @param isFirstwp
	 */
	void saveWaypoints(boolean isFirstwp) {
		Location nextLocation, prevoiusLocation = null;
		ArrayList<String> newLocLst = new ArrayList<String>();
		int index = 0;
		// The interval scales both the minimum distance and the minimum time between waypoints.
		int interval = offlineMode ? AppConfig.REFRESH_INTERVAL_MS : AppConfig.INTERVAL_SHORT;
		Location lastDashPointWp = null;
		Location lastWp = null;
		
		int MAX_WPS_EVERAGE_ELE_CNT =AppUtils.get_updatedb_wpsElesumcnt(trackType);
		
		// Min d between waypoints
		float LOCATION_MIN_DISTANCE = (app.getRecordingTrack().getTrackBean().getAvs() / 3.6f) * interval / 1000 * AppConfig.MIN_SATELLITES;
		// Min distance is average speed in m/s times interval seconds times MIN_SATELLITES; e.g.
		// 18 km/h, 2000 ms and a factor of 3 give 5 × 2 × 3 = 30 m. wpMinTime is set lazily the
		// first time.
		if (app.wpMinTime == 0) {
			app.wpMinTime = AppConfig.DEFAULT_SPEED_LEVEL * interval;
		}
		
		int currentIndex = 0;
		
		// With no saved waypoint or last location yet, the first cached fix seeds both; lastWp is
		// the reference for the time test in the second loop.
		if (app.getLocationCached().size() > 0) {
			prevoiusLocation = app.getLocationCached().get(0);
			if (index == 0) {
				if (app.lastSavedWp == null) {
					app.lastSavedWp = prevoiusLocation;
				}
				lastWp = app.lastSavedWp;

			}
			if (app.lastLocation == null) {
				app.lastLocation = prevoiusLocation;
			}
		}

		// filter bear
		for (currentIndex = 0; currentIndex <= app.getLocationCached().size() - 1; currentIndex++) {
			// First pass: builds running bearing averages, detects turns and drift, and records
			// them by fix time in app.turnBears and app.bearWps.
			prevoiusLocation = app.getLocationCached().get(currentIndex);
			if (lastDashPointWp == null) {
				lastDashPointWp = prevoiusLocation;
			}
			
			if (app.turnCount == 0 && !turning) {
				// Bearings above 180 are mapped to negatives, so 350 and 10 give a signed mean of
				// 0 but an unsigned mean (targetBear) of 180.
				app.bearSumSigned += prevoiusLocation.getBearing() > 180 ? (prevoiusLocation.getBearing() - 360) : prevoiusLocation.getBearing();
				app.bearSum += prevoiusLocation.getBearing();
				app.bearCount++;
				avgBear = app.bearSumSigned / app.bearCount;
				targetBear = app.bearSum / app.bearCount;

				// The first DEFAULT_LEVEL fixes only build the average, unless DEFAULT_DISABLED is
				// set.
				if (app.bearCount <= AppConfig.DEFAULT_LEVEL && !AppConfig.DEFAULT_DISABLED) {
					continue;
				}
				float offset = (prevoiusLocation.getBearing() > 180 ? prevoiusLocation.getBearing() - 360 : prevoiusLocation.getBearing())
						- (avgBear > 180 ? avgBear - 360 : avgBear);
				// An offset beyond the span records a candidate turn against the average; with
				// DEFAULT_DISABLED the offset is taken against the previous fix instead.
				if (Math.abs(offset) > AppConfig.DEFAULT_SPAN && app.bearCount > AppConfig.DEFAULT_LEVEL) {
					turnBear = offset;
					app.turnRefBear = avgBear;
				} else if (AppConfig.DEFAULT_DISABLED) {
					offset = (prevoiusLocation.getBearing() > 180 ? prevoiusLocation.getBearing() - 360 : prevoiusLocation.getBearing())
							- (lastDashPointWp.getBearing() > 180 ? lastDashPointWp.getBearing() - 360 : lastDashPointWp.getBearing());

					if (Math.abs(offset) > AppConfig.DEFAULT_SPAN) {
						turnBear = offset;
						app.turnRefBear = prevoiusLocation.getBearing() > 180 ? prevoiusLocation.getBearing() - 360 : prevoiusLocation.getBearing();
					}
				} else {
					turnBear = 0;
				}
			} else if (app.turnRefBear != -360.0f) {
				// Once a reference exists, turnBear is measured from that reference instead of the
				// average.
				turnBear = (prevoiusLocation.getBearing() > 180) ? prevoiusLocation.getBearing() - 360 : prevoiusLocation.getBearing();
				turnBear = turnBear - ((app.turnRefBear > 180) ? app.turnRefBear - 360 : app.turnRefBear);
			}
			sumBear += prevoiusLocation.getBearing() - avgBear;
			
			// A fix is turning only when a reference is set and its bearing differs by more than
			// the span from the reference and the mean, and turnBear exceeds it too.
			turning = app.turnRefBear != -360.0f && Math.abs(turnBear) > AppConfig.DEFAULT_SPAN;
			turning = turning && Math.abs(prevoiusLocation.getBearing() - targetBear) > AppConfig.DEFAULT_SPAN;
			turning = turning && Math.abs(prevoiusLocation.getBearing() - app.turnRefBear) > AppConfig.DEFAULT_SPAN;

			// A drift waypoint needs enough samples, accumulated deviation beyond the span, and
			// wpMinTime since the previous one.
			bearWp = app.bearCount > AppConfig.DEFAULT_LEVEL;
			bearWp = bearWp && Math.abs(sumBear) > AppConfig.DEFAULT_SPAN;
			bearWp = bearWp && (prevoiusLocation.getTime() - app.lastBearWpTime) > app.wpMinTime;

			if (bearWp) {
				app.lastBearWpTime = prevoiusLocation.getTime();
				app.bearWps.put(prevoiusLocation.getTime(), prevoiusLocation);
			}
			
			// In turn with avg bearing ?
			if (turning) {

				// A turn is confirmed only after more than DEFAULT_LEVEL consecutive turning
				// fixes; earlier ones continue without resetting.
				if (app.turnCount == 0) {
					app.turnStartLocation = prevoiusLocation;
				}
				app.turnCount++;
				
				turning = turning && app.turnCount > AppConfig.DEFAULT_LEVEL;

				if (!turning) {
					continue;
				}
				// add to correct turn list
				app.turnBears.put(prevoiusLocation.getTime(), new Float[] { app.turnRefBear, prevoiusLocation.getBearing() });

				// current flag same as first flag in turn ?
				if (turnDirection(prevoiusLocation.getBearing(), app.turnRefBear) != turnDirection(app.turnStartLocation.getBearing(), app.turnRefBear)) {
					app.turnBears.put(prevoiusLocation.getTime(), new Float[] { app.turnRefBear, app.turnStartLocation.getBearing() });
				}

				// reset avg bearing if was in turning;
				app.turnStartLocation = null;
				app.bearSumSigned = 0;
				app.bearCount = 0;
				turning = false;
				turnBear = 0;
				app.turnCount = 0;
				app.turnRefBear = -360.0f;
				app.bearSum = 0;
				targetBear = 0;

			} else if (app.turnCount > 0) { // step back to where the aborted turn began

				// A broken streak steps the index back by turnCount so those fixes feed the fresh
				// averages; e.g. index 7 with turnCount 3 resumes at 5 after the loop increment.
				currentIndex = currentIndex > app.turnCount ? currentIndex - app.turnCount : 0;

				// reset avg bearing if was in turning;
				app.turnCount = 0;
				app.turnStartLocation = null;
				app.bearSumSigned = 0;
				app.bearCount = 0;
				turnBear = 0;
				app.turnRefBear = -360.0f;
				app.bearSum = 0;
				targetBear = 0;
			}

			lastDashPointWp = prevoiusLocation;
		}

		// Holds fixes from an unconfirmed turn start onward; they are put back into the cache
		// after it is cleared.
		HashMap<Integer, Location> tmpMap = new HashMap<Integer, Location>();
		boolean isUpdated = false;
		
		// filter bear end
		// count distance
		for (currentIndex = 0; currentIndex <= app.getLocationCached().size() - 1; currentIndex++) {
			// Second pass: decides which fixes become waypoints and updates distance, elevation
			// and sport-time totals.
			nextLocation = app.getLocationCached().get(currentIndex);

			// Continue gathering locations when in turning
			if (app.turnStartLocation != null && !app.turnBears.containsKey(app.turnStartLocation.getTime()) && nextLocation.getTime() >= app.turnStartLocation.getTime()) {
				tmpMap.put(tmpMap.size(), nextLocation);
			} else {
				// Skip some elevation samples after an off time or on the first wp
				if (app.offTime > 0 || isFirstwp) {
					app.eleResetTime = nextLocation.getTime();
					app.eleSkipCount =AppConfig.RETRY_DELAY;
				}
			
				// Elevation samples are collected only after the skip count runs out; each skipped
				// fix decrements it.
				if (app.eleSkipCount == 0) {
					app.getEles().add((float) nextLocation.getAltitude());
				} else {
					app.eleSkipCount--;
				}
			
				//handle turnbear
				turning = app.turnBears.containsKey(nextLocation.getTime());
				if (turning) {
					Float[] bears = app.turnBears.get(nextLocation.getTime());
					if (bears != null) {
						targetBear = bears[0];
						turnBearing = bears[1];
					}
				}else{
					bearWp = app.bearWps.containsKey(nextLocation.getTime()) ;
				}
			
				// les distance
				if (app.lastSavedWp == null || app.lastSavedWp.getTime() == 0) {
					app.lastSavedWp = nextLocation;
				}
				
				// Once per call, the first fix whose gap from app.lastLocation exceeds
				// updateDbInterval adds zero distance.
				long tim_span = nextLocation.getTime() - app.lastLocation.getTime();
				double sdist = 0.0;
				if(!isUpdated && tim_span > updateDbInterval){
					sdist = 0.0;
					isUpdated = true;
				}else{
					sdist = nextLocation.getExtras().getDouble("dist");	
				}
				boolean isDist = sdist > LOCATION_MIN_DISTANCE;

				boolean isTime;
				if(app.wpMinTime < (nextLocation.getTime() - lastWp.getTime())){
					isTime = true;
				}else{
					isTime = false;
				}

				// A sumDist that rounds to 0 or is NaN is reseeded from the track distance, and
				// zeroed if that is still empty, so 0.4 m counts as empty.
				if (Math.round(app.sumDist) == 0L || Double.isNaN(app.sumDist)) {
					app.sumDist = app.getRecordingTrack().getTrackBean().getDistance();
				}

				if (Math.round(app.sumDist) == 0L || Double.isNaN(app.sumDist)) {
					app.sumDist = 0.0;
				}

				app.sumDist += sdist;
				//caculate sum distance is a stander for db write
				app.getRecordingTrack().getTrackBean().setDistance((float) app.sumDist);
				
				// bearDist and wpDist count distance since the last waypoint and are cleared when
				// one is saved.
				app.bearDist += sdist;
				app.wpDist += sdist;
			
				isKm = nextLocation.getExtras().getBoolean("iskm");

				// Any listed reason makes a waypoint; pausing suppresses all of them, a
				// zero-distance non-first fix needs more than one cached fix, and forceRecord
				// still keeps the last fix.
				boolean isWpForDb = (isDist && isTime )|| isKm || turning || bearWp || isFirstwp
						|| nextLocation.getTime() - lastWp.getTime() > AppConfig.TIMEOUT_MEDIUM / 2
						|| nextLocation.getSpeed() * 3.6f >= app.getRecordingTrack().getTrackBean().getTopSpeed() || AppConfig.KEEP_EVERY_FIX;
				
				isWpForDb = isWpForDb && !app.isPaused;

				if (!isFirstwp && sdist == 0) {
					isWpForDb = isWpForDb && app.getLocationCached().size() > 1;
					// end before got dist
				}

				isWpForDb = (isWpForDb || (this.forceRecord && currentIndex == app.getLocationCached().size() - 1)) ;
				if (isWpForDb) {// start add one point
					int eleCount = app.getEles().size();
					// Measure elevation on every X metter, to cumulate rises
					if (eleCount >= MAX_WPS_EVERAGE_ELE_CNT) {

						// The average uses rounded samples: 100.4, 101.6 and 102 give (100 + 102 +
						// 102) / 3 ≈ 101.33.
						float aele = 0.0f, lastAele = 0.0f;
						StringBuffer eleCache = new StringBuffer();
						for (Float e : app.getEles()) {
							aele += (float) Math.round(e);
							eleCache.append(e + ",");
						}
						lastAele = (float) ((double) aele / (eleCount + 0.0));

						// Save eleDiff, unless it's first wp was still not
						// moving
						if (app.lastElevation < 8888.0f) {
							// The change from the previous average is shrunk toward zero by a band
							// of ELE_DIST_FACTOR × distance; with a 2 m band, +5 becomes +3 and
							// -1.5 becomes 0.
							elevationDiff = lastAele - app.lastElevation;
							float factor = (float) (AppConfig.ELE_DIST_FACTOR * sdist);
							elevationDiff = elevationDiff > 0 ? (elevationDiff > factor ? elevationDiff - factor : 0)
									: (elevationDiff < -1 * factor ? elevationDiff - -1 * factor
											: 0);

						}
						app.lastElevation = lastAele;

						app.getEles().clear();



						// Must recorded before
						if (app.getRecordingTrack().getTrackBean().getTrackId() > 0 && app.resumeTime > app.getRecordingTrack().getTrackBean().getLastdbTime()) {
							// After a resume, extremes and climb distances stored on the track are
							// merged in so they are not lost.
							app.maxEle = app.maxEle < app.getRecordingTrack().getTrackBean().getMaxEle() ? app.getRecordingTrack().getTrackBean().getMaxEle() : app.maxEle;
							app.minEle = app.minEle < app.getRecordingTrack().getTrackBean().getMinEle() ? app.minEle : app.getRecordingTrack().getTrackBean().getMinEle();
							app.upDist = app.upDist > app.getRecordingTrack().getTrackBean().getUpDist() ? app.upDist : app.getRecordingTrack().getTrackBean().getUpDist();
							app.downDist = app.downDist > app.getRecordingTrack().getTrackBean().getDownDist() ? app.downDist : app.getRecordingTrack().getTrackBean().getDownDist();
						}

						app.maxEle = app.maxEle < lastAele ? lastAele : app.maxEle;
						app.minEle = app.minEle > lastAele ? lastAele : app.minEle;
										
						// Distance counts as climbing or descending by the sign of the elevation
						// change.
						app.upDist += elevationDiff > 0 ? sdist : 0;
						app.downDist += elevationDiff < 0 ? sdist : 0;
						// Else, keep cumulating elevation
					}

					// buildWpJson reads turning, bearWp, isKm and elevationDiff, so it must run
					// before they are reset below.
					String wpJson = buildWpJson(nextLocation);
					if(!TextUtils.isEmpty(wpJson)){}
					newLocLst.add(wpJson);
					
					if (elevationDiff != 8888.0f) {
						elevationDiff = 8888.0f;
					}

					// After a turn waypoint the next one may follow quickly; otherwise wpMinTime
					// grows by two intervals per waypoint until it reaches TIMEOUT_MEDIUM / 2.
					if (turning) {
						app.turnBears.remove(nextLocation.getTime());
						app.bearDist = 0;
						app.wpMinTime = interval;
						LOCATION_MIN_DISTANCE = 0;
					} else {
						// Increase the minimum time until the next wp
						if (app.wpMinTime < AppConfig.TIMEOUT_MEDIUM / 2) {
							app.wpMinTime += interval * 2;
						}
						LOCATION_MIN_DISTANCE = (app.getRecordingTrack().getTrackBean().getAvs() / 3.6f) * interval / 1000 * AppConfig.MIN_SATELLITES;
					}

					// Cleanup
					if (bearWp) {
						app.bearWps.remove(nextLocation.getTime());
					}
					app.wpDist = 0;
					turnAccum = 0.0f;
					sumBear = 0.0f;
					bearWp = false;

					app.stopTime = 0l;
					app.offTime = 0l;
					app.lastSavedWp = nextLocation;

					lastWp = nextLocation;
					index++;
				}

				// lastLocation advances on every processed fix, not only on waypoints.
				app.lastLocation = nextLocation;

			}// end filter turning

		}

		// Sends when offline tracking is on, or a last track exists and there are waypoints or a
		// forced update; waypoints go as a list of JSON strings.
		if ((app.offlineTracking && AppConfig.OFFLINE_TRACKING_ALLOWED)|| (app.isLastTrackExist() && (forceUpdate || newLocLst.size() > 0)) ) {
			Intent in = new Intent(AppConfig.ACTION_LOCATION_BROADCAST);
			if (newLocLst.size() > 0) {
				in.putExtra(AppConfig.ACTION_NEW_LOCATION, newLocLst);
			} else if (forceUpdate) {
				in.putExtra(AppConfig.EXTRA_FORCE_UPDATE, forceUpdate);
			}
			sendBroadcast(in);
			newLocLst.clear();
			app.setlastLocation(app.lastLocation);
			shareLocation();
		}
		// Clean up
		app.getLocationCached().clear();

		if (app.turnStartLocation != null && !app.turnBears.containsKey(app.turnStartLocation.getTime())) {
			app.getLocationCached().putAll(tmpMap);
		}

	}

	/**
	 * Serializes a waypoint and advances the track's sport time from the span since the last saved
	 * waypoint.
	 */
	private String buildWpJson(Location nextLocation) {
		long pauseTime = 0, sport_time_tmp = app.getRecordingTrack().getTrackBean().getSportTime();
		long timSpan = nextLocation.getTime() - app.lastSavedWp.getTime();
		
		 
		if (timSpan <= updateDbInterval) {
			// Pause time is the span minus the time wpDist needs at the mean speed, minus offTime.
			// Example: 20000 ms span, 30 m at 2 and 4 m/s needs 10000 ms, so pause 10000 and sport
			// 10000.
			if (app.wpDist > 0 && app.stopTime > 0) {
				pauseTime = (long) (timSpan - 1000.0f * app.wpDist / ((app.lastSavedWp.getSpeed() + nextLocation.getSpeed()) / 2.0) - app.offTime);
				pauseTime = pauseTime > 0 ? pauseTime : 0;
			}
			sport_time_tmp = timSpan - pauseTime - app.offTime;
			sport_time_tmp = sport_time_tmp <= 0 ? 0 : sport_time_tmp;
		} else { // too long to save
			// A longer gap credits at most updateDbInterval as sport time; the remainder less
			// offTime counts as pause.
			pauseTime = timSpan - updateDbInterval - app.offTime;
			sport_time_tmp = updateDbInterval;

			if (app.offTime == 0) {
			}
		}
		
		// Sport time never exceeds the span, then it is added to the track's stored total.
		sport_time_tmp = (sport_time_tmp > timSpan)? timSpan : sport_time_tmp;
		
		sport_time_tmp += app.getRecordingTrack().getTrackBean().getSportTime();
		if (offlineMode) {
			// In offline mode the whole running total is scaled by INTERVAL_SHORT /
			// REFRESH_INTERVAL_MS.
			sport_time_tmp = AppConfig.INTERVAL_SHORT * sport_time_tmp / AppConfig.REFRESH_INTERVAL_MS;
		}

		// caculate sportTime is a stander for db write
		app.getRecordingTrack().getTrackBean().setSportTime(sport_time_tmp);

		StringBuffer sb = new StringBuffer();
		// Numbers use Locale.US so the decimal separator stays a period on every device locale.
		sb.append("{");
		sb.append("\"latitude\":" + nextLocation.getLatitude());
		sb.append(",\"longitude\":" + nextLocation.getLongitude());
		sb.append(",\"bearDist\":" + String.format(Locale.US, "%.2f", app.bearDist));
		if (turning) {
			// Turn waypoints carry the direction, stored target and turn bearing, with the fix's
			// own bearing as "cbearing".
			sb.append(",\"turnFlag\":" + turnDirection(turnBearing, targetBear));
			sb.append(",\"targetBear\":" + String.format(Locale.US, "%.2f", targetBear));
			sb.append(",\"bearing\":" + String.format(Locale.US, "%.2f", turnBearing));
			sb.append(",\"cbearing\":" + String.format(Locale.US, "%.2f", nextLocation.getBearing()));

		} else {
			sb.append(",\"bearing\":" + String.format(Locale.US, "%.2f", nextLocation.getBearing()));
		}
		if (bearWp) {
			sb.append(",\"sumBear\":" + sumBear);
		}
		sb.append(",\"accuracy\":" + String.format(Locale.US, "%.2f", nextLocation.getAccuracy()));

		// Optional fields are left out while their markers hold: elevation at 8888, maxEle at or
		// below -1000, minEle at or above 8888.
		if (!Float.isNaN(app.lastElevation) && app.lastElevation < 8888.0f) {
			sb.append(",\"elevation\":" + String.format(Locale.US, "%.2f", app.lastElevation));
		}

		if (elevationDiff < 8888.0f && !Float.isNaN(app.lastElevation)) {
			sb.append(",\"eled\":" + String.format(Locale.US, "%.2f", elevationDiff));
		}

		sb.append(",\"upDist\":" + String.format(Locale.US, "%.2f", app.upDist));
		sb.append(",\"downDist\":" + String.format(Locale.US, "%.2f", app.downDist));

		if (app.maxEle > -1000) {
			sb.append(",\"maxEle\":" + String.format(Locale.US, "%.2f", app.maxEle));
		}
		if (app.minEle < 8888.0f) {
			sb.append(",\"minEle\":" + String.format(Locale.US, "%.2f", app.minEle));
		}
		if (isKm) {
			sb.append(",\"kmflag\":" + app.getCntKm());
		}

		sb.append(",\"time\":" + nextLocation.getTime() );
		sb.append(",\"readabletime\": \"" + AppUtils.getFormatedTime(nextLocation.getTime()) + "\"");
		sb.append(",\"sportTime\":" + sport_time_tmp);
		sb.append(",\"distance\":" + String.format(Locale.US, "%.2f", app.wpDist));
		sb.append(",\"sumDist\":" + String.format(Locale.US, "%.2f", app.sumDist));

		if (pauseTime > 0) {
			sb.append(",\"pauseTime\":" + (pauseTime));
		}
		if (app.offTime > 0) {
			sb.append(",\"offTime\":" + app.offTime);
		}
		sb.append(",\"speed\":" + String.format(Locale.US, "%.2f", nextLocation.getSpeed() * 3.6f));
		sb.append("}");
		
		return sb.toString();
	}

	// get turn direction
	int turnFlag(float cBear, float target) {
		boolean turnR = target >= 180 ? (cBear < (target - 180) || cBear > target) : (cBear < (target + 180) && cBear > target);
		return turnR ? 1 : -1;
	}

	// get turn direction
	TrackPointType turnDirection(float cBear, float target) {
		cBear = cBear > 180 ? cBear - 360 : cBear;
		target = target > 180 ? target - 360 : target;
		boolean turnR = target >= 0 ? (cBear < (target - 180) || cBear > target) : (cBear < (target + 180) && cBear > target);

		return TrackPointType.valueOf(turnR ? 1 : -1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Silent when INIT_COUNTER_A is 2 or less than a full minute has passed since the km start;
	 * mode 1 speaks a full summary, other modes a short one.
	 */
	private void speakSummary() {
		if( AppConfig.INIT_COUNTER_A != 2 ){
		long timeUsed = System.currentTimeMillis() - app.kmStartTime;
		
		long timCount = (timeUsed / 1000) / 60;
		if (timCount >= 1) {
			String summary = null;
			// Total time is the larger of the track's total and the time for this km.
			long tmpTime = (app.getRecordingTrack().getTrackBean().getTotalTime() > timeUsed ? app
					.getRecordingTrack().getTrackBean().getTotalTime() : timeUsed);

			if (AppConfig.INIT_COUNTER_A == 1) {
				summary = String.format("您已运动%s公里，共用时%s，平均速度%.2f公里每小时，最高速度%.2f公里每小时，消耗热量%.2f卡路里，过去的一公里用时%s，加油", 
						app.getCntKm(),
						AppUtils.getTimeCnt4Read(tmpTime, true),
						app.getRecordingTrack().getTrackBean().getAvs(),
						app.getRecordingTrack().getTrackBean().getTopSpeed() ,
						app.getRecordingTrack().getCalBurn(),
						AppUtils.getTimeCnt4Read(timeUsed,true)
						);
			} else {

				summary = String.format("过去的一公里用时%s，您已运动%s公里，共用时%s", 	
						AppUtils.getTimeCnt4Read(timeUsed,true), app.getCntKm(),
						AppUtils.getTimeCnt4Read(tmpTime, true));
			}

			app.speech(summary, 0);
		}
		}
	}

	/**
	 * Shares only when DEFAULT_SHARE_OFF is set and a network is connected, and at most once per
	 * live interval.
	 */
	void shareLocation() {
		LogHolder.getLogger().dLog(LOCATION_ACTION, " begin to send shared location... ");
		if (AppConfig.DEFAULT_SHARE_OFF && AppUtils.isNetworkConnected(app)) {
			long liveTime = AppConfig.PREF_LIVE_INTERVAL;

			// TEST_MODE shortens the share interval to a tenth.
			liveTime = AppConfig.TEST_MODE ? (long) (liveTime / 10) : liveTime;

			// TEST_MODE cuts the live interval to a tenth, e.g. 60000 ms becomes 6000 ms.
			if ((System.currentTimeMillis() - app.lastSharedTime) > liveTime) {
				app.sendSharedLocation();
			}
		}
	}
	

	

	
}
