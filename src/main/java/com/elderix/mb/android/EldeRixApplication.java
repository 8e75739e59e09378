package com.elderix.mb.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.elderix.mb.android.beans.basic.GEOaddress;
import com.elderix.mb.android.beans.basic.GEOs;
import com.elderix.mb.android.beans.basic.StatTrack;
import com.elderix.mb.android.beans.basic.Statics_bean;
import com.elderix.mb.android.beans.basic.TypeStatistics;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.receivers.ForceUpdateReceiver;
import com.elderix.mb.android.service.BDLocationSvc;
import com.elderix.mb.android.service.LocationService2;
import com.elderix.mb.android.service.TimtickService;
import com.elderix.mb.android.service.TrackDbServiceBackground;
import com.elderix.mb.android.service.TrackPlaybackService;
import com.elderix.mb.android.service.sync;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.FileUtil;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import unnamed.ActivityType;
import unnamed.ItemStatus;
import unnamed.LogHolder;
import unnamed.RecordStatus;
import unnamed.TrackRecord;
import unnamed.TrackStatistics;
import unnamed.UserSession;

/**
 * The app's central state: the recording and current tracks, the track cache, statistics, the
 * user session, location and GPS control, navigation and playback flags, speech and the HTTP
 * client. Services and screens read and write it directly; the work itself is done by the
 * services it starts (TimtickService, TrackDbServiceBackground, sync, ...).
 */
public class EldeRixApplication extends Application {

	public static final String LOG_TAG = "com.elderix";
	public static final String TAG = "com.elderix.EldeRixApplication";

	/** Default-preference key of the last offline-map check, a long in ms. */
	public static final String PREF_LAST_OFFMAP_REQUEST_TIME = "last_offmap_request_time";

	static final String PREF_LAST_TRACK_TYPE = "last_track_type";
	static final String PREF_LAST_STAT_SYNC_TIME = "last_stat_sync_time";
	static final String PREF_LAST_NAV_ID = "last_nav_id";
	static final String PREF_LAST_NAV_WEB = "last_nav_web";
	static final String PREF_PHONE_ID = "phone_id";
	static final String PREF_USER = "user";
	static final String PREF_AUTH_USER_ID = "auth_user_id";
	static final String PREF_OPEN_ID = "open_id";
	static final String PREF_ACCESS_TOKEN = "access_token";
	static final String PREF_EXPIRES_IN = "expires_in";
	static final String PREF_SHARE_ON = "share_location";
	static final String PREF_SHARE_MESSAGE = "share_message";
	static final String PREF_GPX_SHOWING = "gpx_showing";
	static final String PREF_LAST_LAT = "last_lat";
	static final String PREF_LAST_LON = "last_lon";
	static final String PREF_LAST_LOC_TIME = "last_loc_time";
	static final String PREF_START_COUNT = "start_count";

	/** An offline-map check is due again after a day. */
	static final long OFFMAP_CHECK_SPAN = 24L * 3600 * 1000;

	// ---- wake lock and HTTP (shared by every component) ----

	/** The partial wake lock handed out by getLock; TimtickService holds it while recording. */
	public static PowerManager.WakeLock wakeLock;

	private static AsyncHttpClient httpClient;

	// ---- track records ----

	private TrackRecord recordingRecord;
	private TrackRecord currentRecord;
	private final Map<Integer, TrackRecord> trackCache = Collections.synchronizedMap(new HashMap<Integer, TrackRecord>());
	public int currentTrackId = -1;
	public boolean forceNewTrack;
	public boolean waitForTrackId;
	public long pendingOffTime;
	public long pendingPauseTime;
	private long pauseStartTime;
	private long pausedTime;
	private final ArrayList<TrackRecord> importedGpx = new ArrayList<TrackRecord>();
	private final ArrayList<Integer> gpxShowingTracks = new ArrayList<Integer>();
	private final HashMap<Integer, ArrayList<String>> newCategoryList = new HashMap<Integer, ArrayList<String>>();
	private final HashMap<Integer, ArrayList<String>> delCategoryList = new HashMap<Integer, ArrayList<String>>();
	private final ArrayList<String> queryCategoryList = new ArrayList<String>();
	public boolean hasPendingTrack;
	public int pendingTrackId;
	public TrackRecord lastTrack;
	/** The unfinished track as held in memory: set when it gets its db id or is restored; null until then. */
	public TrackRecord lastTrackInfo;
	public boolean needRestore;

	// ---- recording pipeline (LocationService) ----

	public int bearCount;
	public int eleSkipCount;
	public int gpsPowerLevel = 1;
	public int turnCount;
	public double bearDist;
	public double downDist;
	public double sumDist;
	public double upDist;
	public double wpDist;
	/** Distance travelled fix by fix, before waypoint filtering. */
	public double totalDistance;
	public float bearSum;
	public float bearSumSigned;
	public float kmDistance;
	public float lastElevation = 8888.0f;
	public float maxEle = -1000.0f;
	public float minEle = 8888.0f;
	public float turnRefBear = -360.0f;
	public HashMap<Long, Location> bearWps = new HashMap<Long, Location>();
	public HashMap<Long, Float[]> turnBears = new HashMap<Long, Float[]>();
	private final ArrayList<Float> eles = new ArrayList<Float>();
	private final Map<Integer, Location> locationCached = new ConcurrentHashMap<Integer, Location>();
	public Location firstLocation;
	/** Last fix accepted by LocationService. */
	public Location lastLocation;
	/** Latest raw fix (TimtickService). */
	public Location latestLocation;
	public Location lastSavedWp;
	public Location turnStartLocation;
	public long eleResetTime;
	public long gpsOffStartTime;
	public long kmStartTime;
	public long lastBearWpTime;
	public long lastOffTime;
	public long lastSharedTime;
	public long offTime;
	public long resumeTime;
	public long stopStartTime;
	public long stopTime;
	public long wpMinTime;
	public boolean forceDbUpdate;
	public boolean isPaused;
	public boolean updateTrackDistance;

	// ---- GPS and location ----

	public long appStartTime;
	public long gpsStartTime;
	public long gpsStopTime;
	/** Time of the last GPS fix. */
	public long lastLocationTime;
	public boolean gpsEnabled;
	public boolean gpsPaused;
	public boolean gpsStopped;
	public boolean isStopping;
	public boolean lastKnownDisabled;
	public boolean locating;
	public boolean locationMonitorEnabled = true;
	public boolean offlineMapDownloading;
	public boolean offlineTracking;
	public boolean useBdLocation = true;
	public int gpsIntervalFactor = 1;
	public LocationClient locationClient;
	public BDLocationListener locationListener;
	public LocationManager locationManager;
	private GEOaddress geoInfo;

	// ---- navigation and playback ----

	public boolean inPlayback;
	public boolean isNavigating;
	public boolean isSimulating;
	/** Navigation panel shown; QNaviSvc pushes its messages only while it is. */
	public boolean naviActive;
	public boolean naviPaused;
	public boolean naviRestart;
	public boolean navigationMuted;
	public boolean naviLineEnabled = true;
	public boolean playbackActive;
	public volatile boolean playbackPaused;
	public volatile boolean playbackStopped;
	public volatile boolean playing;
	public boolean resumePending;
	public float naviCheckDist;
	public int naviTrackId = -1;
	public int playbackTrackId;
	/** Playback seek target in metres along the track; -1 = none. */
	public volatile int seekDistance = -1;
	public TrackRecord playbackTrack;
	public boolean followMode;
	public boolean keepCentered;
	public boolean mapOnlyMode;
	public double gridScale = 1000.0;

	// ---- statistics ----

	public volatile TrackStatistics statistics;
	public volatile boolean dataLoaded;
	public volatile boolean loadingStatistics;
	public volatile boolean syncing;
	public volatile boolean statSyncIdle = true;
	public boolean forceStatSync;

	// ---- user ----

	public UserSession userSession = new UserSession();
	public String encodeKey;
	public String encodeParam;

	// ---- preferences, UI, caches ----

	public SharedPreferences prefs;
	public String currentTag;
	public boolean initialLoadDone;
	public boolean needsRefresh;
	public boolean viewsBound;
	public volatile boolean uiVisible;
	public HashMap<String, Integer> spinnerCache;
	public GEOs geoCache = new GEOs();
	/** Geocoded waypoints per track id waiting for TrackDbServiceBackground; null when none. */
	public HashMap<Integer, String[]> pendingGeoWps;
	private final Map<String, Object> webObjcache = new HashMap<String, Object>();

	private TextToSpeech tts;
	private boolean ttsReady;

	@Override
	public void onCreate() {
		super.onCreate();
		appStartTime = System.currentTimeMillis();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt(PREF_START_COUNT, prefs.getInt(PREF_START_COUNT, 0) + 1).apply();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		encodeKey = getPackageName();
		encodeParam = String.valueOf(getPhoneId());

		String userJson = prefs.getString(PREF_USER, null);
		if (!TextUtils.isEmpty(userJson)) {
			User_bean u = AppUtils.getGsonObject(userJson, User_bean.class);
			if (u != null)
				userSession.setUserbean(u);
		}
		if (prefs.contains(PREF_ACCESS_TOKEN)) {
			AppConfig.openIdDefault = prefs.getString(PREF_OPEN_ID, AppConfig.openIdDefault);
			AppConfig.accessTokenDefault = prefs.getString(PREF_ACCESS_TOKEN, AppConfig.accessTokenDefault);
			AppConfig.DEFAULT_EXPIRES_IN = prefs.getLong(PREF_EXPIRES_IN, AppConfig.DEFAULT_EXPIRES_IN);
		}
		AppConfig.DEFAULT_SHARE_OFF = prefs.getBoolean(PREF_SHARE_ON, AppConfig.DEFAULT_SHARE_OFF);
		AppConfig.shareMessageDefault = prefs.getString(PREF_SHARE_MESSAGE, AppConfig.shareMessageDefault);
		for (String id : prefs.getString(PREF_GPX_SHOWING, "").split(",")) {
			if (!TextUtils.isEmpty(id))
				gpxShowingTracks.add(Integer.valueOf(id));
		}

		// pictures of the lists and the image viewer are loaded by Universal Image Loader
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					tts.setLanguage(Locale.CHINA);
					ttsReady = true;
				}
			}
		});

		// statistics (and the GPX tracks shown on the map) are loaded by the db service
		getStaticsTracks();
		if (!gpxShowingTracks.isEmpty()) {
			Intent intent = new Intent(this, TrackDbServiceBackground.class);
			intent.putExtra(AppConfig.ACTION_INITIAL_GPXS, true);
			startService(intent);
		}
		// an unfinished recording is taken up again: track, force-update alarm and GPS
		if (isLastTrackExist()) {
			restoreLastTracking();
			setForceDbAlarm();
			startService(new Intent(this, TimtickService.class));
		}
	}

	// =====================================================================================
	// HTTP: one AsyncHttpClient; paths starting with "/" go to AppConfig.SERVER_URL
	// =====================================================================================

	static synchronized AsyncHttpClient getClient() {
		if (httpClient == null)
			httpClient = new AsyncHttpClient();
		return httpClient;
	}

	static String toServerUrl(String url) {
		return url != null && url.startsWith("/") ? AppConfig.SERVER_URL + url : url;
	}

	public static void get(String url, RequestParams params, ResponseHandlerInterface handler) {
		getClient().get(toServerUrl(url), params, handler);
	}

	public static void post(Context context, String url, HttpEntity entity, String contentType, ResponseHandlerInterface handler) {
		getClient().post(context, toServerUrl(url), entity, contentType, handler);
	}

	/** GET whose answer is handed over as bytes (a BinaryHttpResponseHandler). */
	public static void requestWeb(String url, RequestParams params, ResponseHandlerInterface handler) {
		getClient().get(toServerUrl(url), params, handler);
	}

	/** Blocking GET on the caller's (worker) thread; the caller consumes the entity. */
	public HttpResponse httpsExecute(String url) throws IOException {
		return getClient().getHttpClient().execute(new HttpGet(toServerUrl(url)));
	}

	// =====================================================================================
	// wake lock
	// =====================================================================================

	public static synchronized PowerManager.WakeLock getLock(Context ctx) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elderix:recording");
		}
		return wakeLock;
	}

	// =====================================================================================
	// track records
	// =====================================================================================

	/** The track being recorded; an empty record until a recording starts or is restored. */
	public TrackRecord getRecordingTrack() {
		if (recordingRecord == null)
			recordingRecord = new TrackRecord();
		return recordingRecord;
	}

	/** The recording has ended: the next one starts from an empty record. */
	public void resetRecordingTrack() {
		recordingRecord = null;
	}

	/** The track shown by the detail and map screens; the recording track until one is set. */
	public TrackRecord getCurrentTrack() {
		return currentRecord != null ? currentRecord : getRecordingTrack();
	}

	public void setCurrentTrack(TrackRecord tr) {
		setCurrentTrack(tr, false);
	}

	/**
	 * isWeb: the record came from the server, so it is cached under its server number; local
	 * records are cached under their id.
	 */
	public void setCurrentTrack(TrackRecord tr, boolean isWeb) {
		currentRecord = tr;
		if (tr != null) {
			int key = isWeb ? tr.getTrackBean().getSvrNumber() : tr.getTrackBean().getTrackId();
			if (key > 0)
				trackCache.put(key, tr);
		}
	}

	/** Loads the track in the background (TrackDbServiceBackground) and makes it current. */
	public void getTrack(int trackId) {
		Intent intent = new Intent(this, TrackDbServiceBackground.class);
		intent.putExtra(AppConfig.EXTRA_GET_CURRENT_TRACK_BY_ID, String.valueOf(trackId));
		startService(intent);
	}

	public Map<Integer, TrackRecord> getTrackCache() {
		return trackCache;
	}

	/** An unfinished recording exists while its start is stored (TimeTickReceiver reads the same key). */
	public boolean isLastTrackExist() {
		return prefs.getLong(AppConfig.PREF_LAST_TRACK_START, -1) > 0;
	}

	public int getExistTrackingID() {
		return prefs.getInt(AppConfig.PREF_LAST_UNFINISHED_TRACK_ID, -1);
	}

	public boolean canRecord() {
		return isLastTrackExist() && getRecordingTrack().getTrackBean().getStatus() == RecordStatus.RECORDING;
	}

	/** The app has run longer than one update interval. */
	public boolean isAppLong() {
		return System.currentTimeMillis() - appStartTime >= AppConfig.UPDATE_INTERVAL_MS;
	}

	/** Starts a fresh recording of this type and the GPS for it. */
	public void initialNewTrack(ActivityType type) {
		TrackRecord tr = new TrackRecord();
		tr.startNewTrack(type);
		if (userSession.getUserbean().getId() > 0)
			tr.getTrackBean().setUserid(userSession.getUserbean().getId());
		recordingRecord = tr;

		getLocationCached().clear();
		eles.clear();
		bearWps.clear();
		turnBears.clear();
		bearCount = 0;
		eleSkipCount = 0;
		turnCount = 0;
		bearDist = 0;
		downDist = 0;
		sumDist = 0;
		upDist = 0;
		wpDist = 0;
		totalDistance = 0;
		bearSum = 0;
		bearSumSigned = 0;
		kmDistance = 0;
		lastElevation = 8888.0f;
		maxEle = -1000.0f;
		minEle = 8888.0f;
		turnRefBear = -360.0f;
		firstLocation = null;
		lastLocation = null;
		lastSavedWp = null;
		turnStartLocation = null;
		eleResetTime = 0;
		gpsOffStartTime = 0;
		kmStartTime = 0;
		lastBearWpTime = 0;
		lastOffTime = 0;
		offTime = 0;
		stopStartTime = 0;
		stopTime = 0;
		wpMinTime = 0;
		resumeTime = 0;
		isPaused = false;
		pauseStartTime = 0;
		pausedTime = 0;
		pendingOffTime = 0;
		pendingPauseTime = 0;

		SharedPreferences.Editor editor = prefs.edit();
		if (!isLastTrackExist())
			editor.putLong(AppConfig.PREF_LAST_TRACK_START, System.currentTimeMillis());
		editor.remove(AppConfig.PREF_LAST_UNFINISHED_TRACK_ID);
		editor.apply();

		setForceDbAlarm();
		startAndroidGPSRequest();
	}

	/** Called once the recording has its db id: the id and start are kept for a restart. */
	public void setLastRecordingIdStartTime() {
		TrackRecord tr = getRecordingTrack();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppConfig.PREF_LAST_UNFINISHED_TRACK_ID, tr.getTrackBean().getTrackId());
		if (tr.getTrackBean().getStartTime() > 0)
			editor.putLong(AppConfig.PREF_LAST_TRACK_START, tr.getTrackBean().getStartTime());
		editor.apply();
		trackCache.put(tr.getTrackBean().getTrackId(), tr);
		lastTrackInfo = tr;
	}

	/**
	 * Takes up the unfinished recording in the background: its record in the track cache (e.g. a
	 * track continued from its detail), else read from the track db. On success it becomes the
	 * recording track and lastTrackInfo, and GPS and the forced saves start again; otherwise
	 * needRestore is set.
	 */
	public void restoreLastTracking() {
		final int trackId = getExistTrackingID();
		new Thread() {
			@Override
			public void run() {
				TrackRecord tr = trackId <= 0 ? null : trackCache.get(trackId) != null ? trackCache.get(trackId) : loadTrack(trackId);
				if (tr == null) {
					needRestore = true;
					return;
				}
				recordingRecord = tr;
				trackCache.put(trackId, tr);
				sumDist = tr.getTrackBean().getDistance();
				resumeTime = System.currentTimeMillis();
				if (lastLocation == null && prefs.contains(PREF_LAST_LOC_TIME)) {
					Location loc = new Location(LocationManager.GPS_PROVIDER);
					loc.setLatitude(Double.longBitsToDouble(prefs.getLong(PREF_LAST_LAT, 0)));
					loc.setLongitude(Double.longBitsToDouble(prefs.getLong(PREF_LAST_LON, 0)));
					loc.setTime(prefs.getLong(PREF_LAST_LOC_TIME, 0));
					lastLocation = loc;
				}
				lastTrackInfo = tr;
				needRestore = false;
				setForceDbAlarm();
				startAndroidGPSRequest();
				LogHolder.getLogger().d(LOG_TAG, TAG + " restored recording track " + trackId);
			}
		}.start();
	}

	/** Reads one non-deleted track row of the TrackProvider into a TrackRecord; null if none. */
	TrackRecord loadTrack(int trackId) {
		String[] columns = new String[] { "NAME", "USERID", "COMMENT", "DESC", "STARTWP", "LASTWP", "START_TIME", "END_TIME",
				"DISTANCE", "EDOWN", "EUP", "TOPSPEED", "SPORT_TIME", "PAUSE_TIME", "TRACK_CONTENT", "CHECKEDIN", "SVRNUMBER",
				"LAST_UPDATETIME", "STATUS", "OFF_TIME", "GPS_SPAN", "ROADBEARS", "MAX_RDWP", "MAR_RD", "MD_WPS", "TYPE",
				"CALORIES", "CREATOR", "SRC", "AV_STATUS", "CREATE_TIME" };
		Uri uri = Uri.withAppendedPath(TrackProvider.URI_TRACKS, String.valueOf(trackId));
		TrackRecord tr = null;
		Cursor c = getContentResolver().query(uri, columns, "AV_STATUS != ?", new String[] { ItemStatus.DELETED.toString() }, null);
		if (c == null)
			return null;
		try {
			if (c.moveToFirst()) {
				String wpsJson = AppUtils.isContentExist(AppUtils.getContentPah(trackId)) ? null : c.getString(c.getColumnIndex("TRACK_CONTENT"));
				String rdBearJson = AppUtils.isContentExist(AppUtils.getBearContentPah(trackId)) ? null : c.getString(c.getColumnIndex("ROADBEARS"));
				String mdJson = c.getString(c.getColumnIndex("MD_WPS"));
				tr = TextUtils.isEmpty(wpsJson) ? new TrackRecord(trackId, true, rdBearJson, mdJson)
						: new TrackRecord(trackId, null, wpsJson, rdBearJson, mdJson);
				tr.getTrackBean().setName(c.getString(c.getColumnIndex("NAME")));
				tr.getTrackBean().setUserid(c.getInt(c.getColumnIndex("USERID")));
				tr.getTrackBean().setDescription(c.getString(c.getColumnIndex("DESC")));
				tr.getTrackBean().setComment(c.getString(c.getColumnIndex("COMMENT")));
				tr.getTrackBean().setStartTime(c.getLong(c.getColumnIndex("START_TIME")));
				tr.loadLastWp(c.getString(c.getColumnIndex("STARTWP")));
				tr.loadLastWp(c.getString(c.getColumnIndex("LASTWP")));
				tr.setMaxRdistWpJson(c.getString(c.getColumnIndex("MAX_RDWP")));
				tr.getTrackBean().setMaxR(c.getFloat(c.getColumnIndex("MAR_RD")));
				tr.getTrackBean().setEndTime(c.getLong(c.getColumnIndex("END_TIME")));
				tr.getTrackBean().setCreatTime(c.getLong(c.getColumnIndex("CREATE_TIME")));
				tr.getTrackBean().setDistance(c.getFloat(c.getColumnIndex("DISTANCE")));
				tr.getTrackBean().seteDownDist(c.getFloat(c.getColumnIndex("EDOWN")));
				tr.getTrackBean().seteUpDist(c.getFloat(c.getColumnIndex("EUP")));
				tr.getTrackBean().setTopSpeed(c.getFloat(c.getColumnIndex("TOPSPEED")));
				tr.getTrackBean().setPauseTime(c.getLong(c.getColumnIndex("PAUSE_TIME")));
				tr.getTrackBean().setSvrNumber(c.getInt(c.getColumnIndex("SVRNUMBER")));
				tr.getTrackBean().setIsCheckedIn(c.getInt(c.getColumnIndex("CHECKEDIN")));
				tr.getTrackBean().setLastdbTime(c.getLong(c.getColumnIndex("LAST_UPDATETIME")));
				tr.getTrackBean().setStatus(RecordStatus.valueOf(c.getInt(c.getColumnIndex("STATUS"))));
				tr.getTrackBean().setOffTime(c.getLong(c.getColumnIndex("OFF_TIME")));
				tr.getTrackBean().setGpsSpan(c.getInt(c.getColumnIndex("GPS_SPAN")));
				tr.getTrackBean().setType(ActivityType.valueOf(c.getInt(c.getColumnIndex("TYPE"))));
				tr.getTrackBean().setSportTime(c.getLong(c.getColumnIndex("SPORT_TIME")));
				tr.getTrackBean().setBurn(c.getFloat(c.getColumnIndex("CALORIES")));
				tr.getTrackBean().setCreator(c.getString(c.getColumnIndex("CREATOR")));
				tr.getTrackBean().setSrc(c.getString(c.getColumnIndex("SRC")));
				tr.getTrackBean().setAvStatus(ItemStatus.valueOf(c.getInt(c.getColumnIndex("AV_STATUS"))));
			}
		} catch (Exception e) {
			AppUtils.logStackTrace(e, TAG);
			tr = null;
		} finally {
			c.close();
		}
		return tr;
	}

	public int getLastTracktype() {
		return prefs.getInt(PREF_LAST_TRACK_TYPE, 0);
	}

	/** Keeps the recording track's type as the type of the next recording. */
	public void setLastTracktype() {
		prefs.edit().putInt(PREF_LAST_TRACK_TYPE, getRecordingTrack().getTrackBean().getType().toInt()).apply();
	}

	/**
	 * Manual pause time of the recording in ms; includeRunning adds the pause still running.
	 */
	public long getPausedTime(boolean includeRunning) {
		long t = pausedTime;
		if (includeRunning && isPaused && pauseStartTime > 0)
			t += System.currentTimeMillis() - pauseStartTime;
		return t;
	}

	/** (Re)starts the pause timer of a paused recording; a running pause is booked first. */
	public void restartPause() {
		long now = System.currentTimeMillis();
		if (isPaused && pauseStartTime > 0) {
			pausedTime += now - pauseStartTime;
			pendingPauseTime += now - pauseStartTime;
		}
		isPaused = true;
		pauseStartTime = now;
	}

	public ArrayList<TrackRecord> getImportedGpx() {
		return importedGpx;
	}

	public void initialImportedGpx() {
		importedGpx.clear();
	}

	/** Inserts the queued GPX tracks (getImportedGpx) in the background. */
	public void impGpx() {
		Intent intent = new Intent(this, TrackDbServiceBackground.class);
		intent.putExtra(AppConfig.ACTION_NEW_GPX_TRACK, true);
		startService(intent);
	}

	/** Source files of the GPX tracks already in the track db. */
	public ArrayList<String> getImportedGpxFileList() {
		ArrayList<String> files = new ArrayList<String>();
		Cursor c = getContentResolver().query(TrackProvider.URI_TRACKS, new String[] { "SRC" }, "TYPE = ? and AV_STATUS != ?",
				new String[] { ActivityType.GPX.toString(), ItemStatus.DELETED.toString() }, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					if (!TextUtils.isEmpty(c.getString(0)))
						files.add(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		return files;
	}

	public ArrayList<Integer> getGpxShowingTracks() {
		return gpxShowingTracks;
	}

	public void setGpxShowingTracks(String trackId, boolean show) {
		Integer id = Integer.valueOf(trackId);
		if (show && !gpxShowingTracks.contains(id))
			gpxShowingTracks.add(id);
		else if (!show)
			gpxShowingTracks.remove(id);
		prefs.edit().putString(PREF_GPX_SHOWING, TextUtils.join(",", gpxShowingTracks)).apply();
	}

	public void updateTrackAvStatus(int trackId) {
		Intent intent = new Intent(this, TrackDbServiceBackground.class);
		intent.putExtra(AppConfig.ACTION_UPDATE_TRACK_AV_STATUS, String.valueOf(trackId));
		startService(intent);
	}

	public HashMap<Integer, ArrayList<String>> getNewCategoryList() {
		return newCategoryList;
	}

	public HashMap<Integer, ArrayList<String>> getDelCategoryList() {
		return delCategoryList;
	}

	public ArrayList<String> getQueryCategoryList() {
		return queryCategoryList;
	}

	/**
	 * Tags the current track with newCate (null: no new tag) and sends the pending tag changes
	 * to the db. Returns whether anything is to be saved.
	 */
	public boolean updateCates(String newCate) {
		int id = getCurrentTrack().getTrackBean().getTrackId();
		if (!TextUtils.isEmpty(newCate) && id > 0) {
			ArrayList<String> cates = newCategoryList.get(id);
			if (cates == null) {
				cates = new ArrayList<String>();
				newCategoryList.put(id, cates);
			}
			if (!cates.contains(newCate))
				cates.add(newCate);
			if (delCategoryList.get(id) != null)
				delCategoryList.get(id).remove(newCate);
			if (statistics != null) {
				if (!statistics.getCategoryList().containsKey(newCate))
					statistics.getCategoryList().put(newCate, new ArrayList<Integer>());
				statistics.mergeCates(newCategoryList, true);
			}
		}
		boolean dirty = newCategoryList.size() > 0 || delCategoryList.size() > 0;
		if (dirty) {
			Intent intent = new Intent(this, TrackDbServiceBackground.class);
			intent.putExtra(AppConfig.ACTION_UPDATE_CATE_TRACK, true);
			startService(intent);
		}
		return dirty;
	}

	/** Applies the tag changes not yet in the db to the tag lists just loaded from it. */
	public void initialCates() {
		if (statistics == null)
			return;
		for (ArrayList<String> cates : newCategoryList.values()) {
			for (String cate : cates) {
				if (!statistics.getCategoryList().containsKey(cate))
					statistics.getCategoryList().put(cate, new ArrayList<Integer>());
			}
		}
		statistics.mergeCates(newCategoryList, true);
		statistics.mergeCates(delCategoryList, false);
	}

	// =====================================================================================
	// recording pipeline helpers
	// =====================================================================================

	public Map<Integer, Location> getLocationCached() {
		return locationCached;
	}

	/** Recent elevation samples of the recording. */
	public ArrayList<Float> getEles() {
		return eles;
	}

	/** Whole kilometres recorded so far. */
	public int getCntKm() {
		double dist = Math.max(totalDistance, getRecordingTrack().getTrackBean().getDistance());
		return (int) Math.round(dist / 1000);
	}

	/** Keeps the last accepted fix, also across a restart of the app. */
	public void setlastLocation(Location loc) {
		lastLocation = loc;
		if (loc != null) {
			prefs.edit().putLong(PREF_LAST_LAT, Double.doubleToLongBits(loc.getLatitude()))
					.putLong(PREF_LAST_LON, Double.doubleToLongBits(loc.getLongitude()))
					.putLong(PREF_LAST_LOC_TIME, loc.getTime()).apply();
		}
	}

	/** Uploads the live position (LocationService2). */
	public void sendSharedLocation() {
		Intent intent = new Intent(this, LocationService2.class);
		intent.putExtra(AppConfig.EXTRA_UPLOAD_SHARED_LOCATION, true);
		startService(intent);
	}

	// =====================================================================================
	// GPS and location control
	// =====================================================================================

	public long getGPS_REQUEST_SPAN() {
		return (long) AppConfig.INTERVAL_SHORT * gpsIntervalFactor;
	}

	/** No GPS fix for more than two request spans. */
	public boolean isLostGps() {
		return System.currentTimeMillis() - lastLocationTime > 2 * getGPS_REQUEST_SPAN();
	}

	/** The recording stands still (LocationService has seen speed 0 and no move since). */
	public boolean isNotMoving() {
		return stopStartTime > 0;
	}

	/** GPS fixes (TimtickService's listener). */
	public void startAndroidGPSRequest() {
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Intent intent = new Intent(this, TimtickService.class);
		intent.putExtra(AppConfig.EXTRA_START_GPS, true);
		startService(intent);
	}

	public void stopAndroidGPSRequest() {
		Intent intent = new Intent(this, TimtickService.class);
		intent.putExtra(AppConfig.EXTRA_STOP_GPS, true);
		startService(intent);
	}

	/** Stops TimtickService, which unregisters the minute tick. */
	public void unregTimeTick() {
		stopService(new Intent(this, TimtickService.class));
	}

	/** Baidu location (BDLocationSvc): the current city when currentCity, else network fixes. */
	public void startNetworkLocationRequest(boolean currentCity) {
		Intent intent = new Intent(this, BDLocationSvc.class);
		intent.putExtra(AppConfig.EXTRA_NETWORK_LOCATION, currentCity ? AppConfig.EXTRA_GET_CURRENT_CITY : "location");
		startService(intent);
	}

	public void stopNetworkLocationRequest() {
		if (locationClient != null) {
			if (locationListener != null)
				locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}
		locating = false;
	}

	/** Network fixes are not needed while GPS delivers. */
	public boolean canStopNetworkRequest() {
		return !isLostGps();
	}

	public GEOaddress getGEOinfo() {
		return geoInfo;
	}

	public void setGEOinfo(GEOaddress geo) {
		geoInfo = geo;
	}

	/** An offline-map check is due: none running and the last one a day ago or never. */
	public boolean canUpdateOffmap() {
		return !offlineMapDownloading
				&& System.currentTimeMillis() - prefs.getLong(PREF_LAST_OFFMAP_REQUEST_TIME, 0) > OFFMAP_CHECK_SPAN;
	}

	public void setlastOffMapRequestTime() {
		EldeRixConstant.LAST_MAP_CHECK_TIME = System.currentTimeMillis();
		prefs.edit().putLong(PREF_LAST_OFFMAP_REQUEST_TIME, EldeRixConstant.LAST_MAP_CHECK_TIME).apply();
	}

	public void setlastGeoRequestTime() {
		EldeRixConstant.LAST_GEO_REQUEST_TIME = System.currentTimeMillis();
		prefs.edit().putLong(AppConfig.PREF_LAST_GEO_REQUEST_TIME, EldeRixConstant.LAST_GEO_REQUEST_TIME).apply();
	}

	PendingIntent forceDbIntent() {
		Intent intent = new Intent(this, ForceUpdateReceiver.class);
		intent.putExtra(AppConfig.EXTRA_FORCE_UPDATE, true);
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Repeating alarm that makes LocationService write the recording every TIMEOUT_DEFAULT ms. */
	void setForceDbAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AppConfig.TIMEOUT_DEFAULT,
				AppConfig.TIMEOUT_DEFAULT, forceDbIntent());
	}

	public void cancelForceDbAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(forceDbIntent());
	}

	// =====================================================================================
	// geocoding
	// =====================================================================================

	/** Hands geocoded waypoints (track id -> {road bears, start, last, max-distance wp, geo status}) to the db service. */
	public void updateGEOs(HashMap<Integer, String[]> geoWps) {
		if (pendingGeoWps == null)
			pendingGeoWps = new HashMap<Integer, String[]>();
		pendingGeoWps.putAll(geoWps);
		AppConfig.GEO_UPDATE_PENDING = true;
		Intent intent = new Intent(this, TrackDbServiceBackground.class);
		intent.putExtra(AppConfig.EXTRA_TRACK_GEOS, true);
		startService(intent);
	}

	public Map<String, Object> getWebObjcache() {
		return webObjcache;
	}

	// =====================================================================================
	// navigation, playback, speech
	// =====================================================================================

	/** Average speed in km/h (statistics), 20 km/h while there is none. */
	public float getAVS() {
		float avs = statistics == null ? 0 : statistics.getAVS();
		return avs > 0 ? avs : 20f;
	}

	/** getAVS in metres per ms, the unit of route planning. */
	public float getRAVS() {
		return getAVS() / 3600f;
	}

	public void setLastNavId() {
		prefs.edit().putInt(PREF_LAST_NAV_ID, naviTrackId).apply();
	}

	public void clearLastNavId() {
		prefs.edit().remove(PREF_LAST_NAV_ID).apply();
	}

	public void setLastNavWeb(String key) {
		prefs.edit().putString(PREF_LAST_NAV_WEB, key).apply();
	}

	/**
	 * Sends a navigation point and its message to the screen: broadcast ACTION_LOCATION_GOT with
	 * the Location under EXTRA_NAV_TEXT, the message in its extras under EXTRA_NAV_TEXT.
	 */
	public void naviUI(Location loc, String msg) {
		Location navLoc = new Location(loc);
		Bundle bd = loc.getExtras() == null ? new Bundle() : new Bundle(loc.getExtras());
		bd.putString(AppConfig.EXTRA_NAV_TEXT, msg);
		navLoc.setExtras(bd);
		Intent intent = new Intent(AppConfig.ACTION_LOCATION_GOT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(AppConfig.EXTRA_NAV_TEXT, navLoc);
		sendBroadcast(intent);
	}

	/** (Re)starts playback of the track (TrackPlaybackService). */
	public void startPlayBackService(int trackId) {
		playbackTrackId = trackId;
		playbackTrack = trackCache.get(trackId) != null ? trackCache.get(trackId) : getCurrentTrack();
		playing = true;
		playbackStopped = false;
		Intent intent = new Intent(this, TrackPlaybackService.class);
		intent.putExtra(AppConfig.EXTRA_GET_CURRENT_TRACK_BY_ID, trackId);
		startService(intent);
	}

	/** Speaks text; priority above 0 interrupts what is being spoken. */
	public void speech(String text, int priority) {
		if (tts == null || !ttsReady || TextUtils.isEmpty(text))
			return;
		tts.speak(text, priority > 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString());
	}

	public boolean isSpeaking() {
		return tts != null && tts.isSpeaking();
	}

	public void stopSpeech() {
		if (tts != null)
			tts.stop();
	}

	// =====================================================================================
	// statistics
	// =====================================================================================

	/** Loads the statistics of all types from the track db (TrackDbServiceBackground). */
	public void getStaticsTracks() {
		Intent intent = new Intent(this, TrackDbServiceBackground.class);
		intent.putExtra(AppConfig.EXTRA_GET_STAT_TRACK, String.valueOf(-1));
		startService(intent);
	}

	/** Statistics as last written by writeStatiscs, or new ones. */
	public void initialStatistics() {
		if (statistics != null)
			return;
		TrackStatistics ts = null;
		try {
			String json = FileUtil.readEncodedFile(AppConfig.STAT_TAG, encodeKey, encodeParam);
			if (!TextUtils.isEmpty(json))
				ts = AppUtils.getGsonObject(json, TrackStatistics.class);
		} catch (JsonSyntaxException e) {
			AppUtils.logStackTrace(e, TAG);
		}
		statistics = ts != null ? ts : new TrackStatistics();
	}

	/** Saves the statistics (encoded, as sync reads them) and marks them loaded. */
	public void writeStatiscs() {
		if (statistics == null)
			return;
		try {
			AppUtils.writeSDFile(AppConfig.STAT_TAG + "_tmp", AppUtils.getGsonString(statistics));
			FileUtil.encodeFile(AppConfig.STAT_TAG, AppConfig.STAT_TAG + "_tmp", encodeKey, encodeParam);
		} catch (IOException e) {
			AppUtils.logStackTrace(e, TAG);
		}
		dataLoaded = true;
	}

	/** Merges the recording into the statistics. */
	public void updateStatistics() {
		if (statistics != null && getRecordingTrack().getTrackBean().getTrackId() > 0) {
			statistics.mergeTrack(getRecordingTrack());
			writeStatiscs();
		}
	}

	public TypeStatistics getStatisticsTrack(int type) {
		return statistics == null ? null : statistics.getStatisticsTracks().get(type);
	}

	/**
	 * The tracks of one type that start within [start, end] (0 = open end), with their summary.
	 */
	public TypeStatistics getTracksStat(int type, long start, long end) {
		TypeStatistics src = getStatisticsTrack(type);
		if (src == null)
			return null;
		TypeStatistics ts = new TypeStatistics();
		ts.setType(type);
		StatTrack st = new StatTrack();
		st.setType(type);
		long first = 0, last = 0;
		for (Statics_bean sb : src.getSbs().values()) {
			if ((start > 0 && sb.getStartTime() < start) || (end > 0 && sb.getStartTime() > end))
				continue;
			ts.getSbs().put(sb.getTrackid(), sb);
			st.setUpDistE(sb.geteUpDist());
			st.setTopSpeed(sb.getTopSpeed());
			st.setPause(sb.getPause());
			st.setOffTime(sb.getOffTime());
			st.setDist(sb.getDist());
			st.setMaxR(sb.getMaxR());
			st.setSportTime(sb.getSportTime());
			st.setAvSpeed(sb.getAvs());
			st.setTavSpeed(sb.getTavs());
			st.setBurn(sb.getBurn());
			st.setTotalTime(sb.getTotalTime());
			st.setUpDist(sb.getUpDist());
			st.setDownDist(sb.getDownDist());
			st.setMaxEle(sb.getMaxEle());
			st.setMinEle(sb.getMinEle());
			first = first == 0 || sb.getStartTime() < first ? sb.getStartTime() : first;
			last = sb.getStartTime() > last ? sb.getStartTime() : last;
		}
		ts.setStatTrack(st);
		ts.setStart(first);
		ts.setEnd(last);
		return ts;
	}

	public long getLastStatSyncTime() {
		return prefs.getLong(PREF_LAST_STAT_SYNC_TIME, 0);
	}

	public void setLastStatSyncTime(long time) {
		prefs.edit().putLong(PREF_LAST_STAT_SYNC_TIME, time).apply();
	}

	/** Syncs the statistics with the server (sync service); forceStatSync forces a run. syncing stays set until sync.finishSync. */
	public void syncStatistics() {
		Intent intent = new Intent(this, sync.class);
		intent.putExtra(AppConfig.ACTION_SYNC_STATISTICS, forceStatSync ? "1" : "0");
		forceStatSync = false;
		syncing = true;
		startService(intent);
	}

	// =====================================================================================
	// user session
	// =====================================================================================

	/** Device-based id used while nobody is logged in (generated once, then kept). */
	public int getPhoneId() {
		int id = prefs.getInt(PREF_PHONE_ID, -1);
		if (id <= 0) {
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			id = (TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId).hashCode() & Integer.MAX_VALUE;
			prefs.edit().putInt(PREF_PHONE_ID, id).apply();
		}
		return id;
	}

	/** Makes u the session user and keeps it for the next start. */
	public void updateUserPref(User_bean u) {
		userSession.setUserbean(u);
		prefs.edit().putString(PREF_USER, AppUtils.getGsonString(u)).apply();
	}

	/** Keeps the session user as the logged-in user. */
	public void setAuth() {
		prefs.edit().putInt(PREF_AUTH_USER_ID, userSession.getUserbean().getId()).apply();
	}

	/** Keeps the QQ OAuth token (AppConfig.openIdDefault, accessTokenDefault, DEFAULT_EXPIRES_IN). */
	public void saveAuth20Token() {
		prefs.edit().putString(PREF_OPEN_ID, AppConfig.openIdDefault).putString(PREF_ACCESS_TOKEN, AppConfig.accessTokenDefault)
				.putLong(PREF_EXPIRES_IN, AppConfig.DEFAULT_EXPIRES_IN).apply();
	}

	// =====================================================================================
	// preferences and UI state
	// =====================================================================================

	/** The swipe hint is shown during the first three starts of the app. */
	public boolean isShowSlidTabs() {
		return prefs.getInt(PREF_START_COUNT, 0) <= 3;
	}

	/** Keeps the live-share switch and message (AppConfig.DEFAULT_SHARE_OFF, shareMessageDefault). */
	public void saveShareLocationOption() {
		prefs.edit().putBoolean(PREF_SHARE_ON, AppConfig.DEFAULT_SHARE_OFF).putString(PREF_SHARE_MESSAGE, AppConfig.shareMessageDefault)
				.apply();
	}

	/** A screen became visible (true) or hidden (false); fixes are broadcast only while visible. */
	public void updateUIstatus(boolean visible) {
		uiVisible = visible;
	}

	/** Remembers the route just worked on as the route screen's pending route. */
	public void worksOnLine(int trackId) {
		pendingTrackId = trackId;
	}
}
