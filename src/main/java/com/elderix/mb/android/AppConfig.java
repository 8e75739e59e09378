package com.elderix.mb.android;

import android.os.Environment;

/**
 * Constants and settings of the app. Fields that code assigns at run time are not final; the
 * storage paths are re-rooted by AppUtils.initSdPath when external storage is not mounted.
 */
public class AppConfig {

	private static final String PACKAGE = "com.elderix.mb.android.";

	//===========================
	// Server
	//===========================

	/**
	 * Base URL of the app's server. The HTTP wrappers put it in front of any url beginning with
	 * "/", as the RestMethods paths do.
	 */
	public static String SERVER_URL = "http://localhost:8080";

	/**
	 * Update info (version.xml) on the server; relative, so SERVER_URL is put in front.
	 */
	public static final String VERSION_FILE_PATH = "/version.xml";

	/**
	 * Baidu's static map service (AppUtils.getBaiduStaticMapUrl); a run may point it at another
	 * host.
	 */
	public static String STATIC_MAP_URL = "http://api.map.baidu.com/staticimage";

	//===========================
	// Intent actions and extra keys
	//===========================

	public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	public static final String ACTION_COARSE_LOCATION = PACKAGE + "ACTION_COARSE_LOCATION";
	public static final String ACTION_DIST_PROGRESS = PACKAGE + "ACTION_DIST_PROGRESS";
	public static final String ACTION_FINISH_RECORDING = PACKAGE + "ACTION_FINISH_RECORDING";
	public static final String ACTION_INITIAL_GPXS = PACKAGE + "ACTION_INITIAL_GPXS";
	public static final String ACTION_LOCATION_BROADCAST = PACKAGE + "ACTION_LOCATION_BROADCAST";
	public static final String ACTION_LOCATION_GOT = PACKAGE + "ACTION_LOCATION_GOT";
	public static final String ACTION_NEW_GPX_TRACK = PACKAGE + "ACTION_NEW_GPX_TRACK";
	public static final String ACTION_NEW_LOCATION = PACKAGE + "ACTION_NEW_LOCATION";
	public static final String ACTION_START_PROXIMITY_NAVI = PACKAGE + "ACTION_START_PROXIMITY_NAVI";
	public static final String ACTION_SYNC_STATISTICS = PACKAGE + "ACTION_SYNC_STATISTICS";
	public static final String ACTION_UPDATE_CATE_TRACK = PACKAGE + "ACTION_UPDATE_CATE_TRACK";
	public static final String ACTION_UPDATE_REC_TRACK = PACKAGE + "ACTION_UPDATE_REC_TRACK";
	public static final String ACTION_UPDATE_TRACK = PACKAGE + "ACTION_UPDATE_TRACK";
	public static final String ACTION_UPDATE_TRACK_AV_STATUS = PACKAGE + "ACTION_UPDATE_TRACK_AV_STATUS";

	public static final String COLUMN_ID = PACKAGE + "COLUMN_ID";
	public static final String COLUMN_TYPE = PACKAGE + "COLUMN_TYPE";

	public static final String EXTRA_FINISH_RECORDING = PACKAGE + "EXTRA_FINISH_RECORDING";
	public static final String EXTRA_FORCE_UPDATE = PACKAGE + "EXTRA_FORCE_UPDATE";
	public static final String EXTRA_GENERAL = PACKAGE + "EXTRA_GENERAL";
	public static final String EXTRA_GET_CURRENT_CITY = PACKAGE + "EXTRA_GET_CURRENT_CITY";
	public static final String EXTRA_GET_CURRENT_TRACK_BY_ID = PACKAGE + "EXTRA_GET_CURRENT_TRACK_BY_ID";
	public static final String EXTRA_GET_STAT_TRACK = PACKAGE + "EXTRA_GET_STAT_TRACK";
	public static final String EXTRA_IS_MD = PACKAGE + "EXTRA_IS_MD";
	public static final String EXTRA_MD_WPS = PACKAGE + "EXTRA_MD_WPS";
	public static final String EXTRA_NETWORK_LOCATION = PACKAGE + "EXTRA_NETWORK_LOCATION";
	public static final String EXTRA_OFF_MAP = PACKAGE + "EXTRA_OFF_MAP";
	public static final String EXTRA_QCODE_DESC = PACKAGE + "EXTRA_QCODE_DESC";
	public static final String EXTRA_REST_METHOD = PACKAGE + "EXTRA_REST_METHOD";
	public static final String EXTRA_SAVE_TRACK_WPS = PACKAGE + "EXTRA_SAVE_TRACK_WPS";
	public static final String EXTRA_SERVER_ID = PACKAGE + "EXTRA_SERVER_ID";
	public static final String EXTRA_START_GPS = PACKAGE + "EXTRA_START_GPS";
	public static final String EXTRA_STOP_GPS = PACKAGE + "EXTRA_STOP_GPS";
	public static final String EXTRA_SVR_NUMBERS = PACKAGE + "EXTRA_SVR_NUMBERS";
	public static final String EXTRA_TICK_UPDATE = PACKAGE + "EXTRA_TICK_UPDATE";
	public static final String EXTRA_TRACK_GEOS = PACKAGE + "EXTRA_TRACK_GEOS";
	public static final String EXTRA_TRACK_ID = PACKAGE + "EXTRA_TRACK_ID";
	public static final String EXTRA_UPDATE_WAYPOINTS = PACKAGE + "EXTRA_UPDATE_WAYPOINTS";
	public static final String EXTRA_UPLOAD_SHARED_LOCATION = PACKAGE + "EXTRA_UPLOAD_SHARED_LOCATION";
	public static final String EXTRA_WEB_REQUEST = PACKAGE + "EXTRA_WEB_REQUEST";
	public static final String LOG_TAG = PACKAGE + "LOG_TAG";

	/**
	 * Key of the navigation text in a navigation Location's extras. QNaviSvc writes it as
	 * KEY_NAVI_MSG, TrackPlaybackService as EXTRA_ROADBOOK_MSG; the navigation views read it as
	 * EXTRA_NAV_TEXT and LOCATION_MSG_KEY. All four are this one key.
	 */
	public static final String KEY_NAVI_MSG = PACKAGE + "KEY_NAVI_MSG";
	public static final String EXTRA_ROADBOOK_MSG = KEY_NAVI_MSG;
	public static final String EXTRA_NAV_TEXT = KEY_NAVI_MSG;
	public static final String LOCATION_MSG_KEY = KEY_NAVI_MSG;

	//===========================
	// Preference keys and server JSON keys
	//===========================

	/**
	 * Start time of the unfinished recording, a long in the default SharedPreferences.
	 */
	public static final String PREF_LAST_TRACK_START = PACKAGE + "PREF_LAST_TRACK_START";
	/**
	 * Id of the unfinished recording, an int in the app's preferences.
	 */
	public static final String PREF_LAST_UNFINISHED_TRACK_ID = PACKAGE + "PREF_LAST_UNFINISHED_TRACK_ID";
	/**
	 * Time of the last geo (address) request, a long in the default SharedPreferences.
	 */
	public static final String PREF_LAST_GEO_REQUEST_TIME = PACKAGE + "PREF_LAST_GEO_REQUEST_TIME";

	/**
	 * Response envelope: SIGN echoes the request path, MSG carries a message or status, JOKEY the
	 * payload object and SIMPLE a scalar result as text.
	 */
	public static final String SIGN_KEY_SIGN = "sign";
	public static final String SIGN_KEY_MSG = "msg";
	public static final String SIGN_KEY_JOKEY = "jo";
	public static final String SIGN_KEY_SIMPLE = "simple";

	//===========================
	// Paths (each directory ends with "/")
	//===========================

	public static String SD_ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/elderix/";
	public static String EXPORT_DIR = SD_ROOT_DIR + "export/";
	public static String IMPORT_DIR = SD_ROOT_DIR + "import/";
	public static String MEDIA_DIR = SD_ROOT_DIR + "media/";
	public static String FOOTMARK_DIR = SD_ROOT_DIR + "footmark/";
	public static String GPX_CACHE_DIR = SD_ROOT_DIR + "gpxcache/";
	/**
	 * File collecting the bearing points of the recording, "lat,lon;" each.
	 */
	public static String BEARS_FILE = SD_ROOT_DIR + "bears.txt";
	/**
	 * Path prefix of the statistics files: the delta file itself, and STAT_TAG + "_last" + user id
	 * for the snapshot of the last sync.
	 */
	public static String STAT_TAG = SD_ROOT_DIR + "stat";

	//===========================
	// Texts
	//===========================

	/**
	 * Prefix of a track's media folder name, followed by the track id.
	 */
	public static final String FILE_PREFIX = "track_";
	public static final String DEFAULT_CITY = "北京";
	public static final String SHARE_SLOGAN = "爱骑驴";
	/**
	 * Joins urls into one string; SPLIT_SEPARATOR_REGEX splits them again.
	 */
	public static final String SPLIT_SEPARATOR = "|";
	public static final String SPLIT_SEPARATOR_REGEX = "\\|";

	//===========================
	// Values set at run time
	//===========================

	/**
	 * Current position; a latitude above 0 means it is known.
	 */
	public static double DEFAULT_LATITUDE = 0.0;
	public static double DEFAULT_LONGITUDE = 0.0;
	/**
	 * QQ login: token expiry time (ms), token and open id.
	 */
	public static long DEFAULT_EXPIRES_IN = 0;
	public static String accessTokenDefault = "";
	public static String openIdDefault = "";
	/**
	 * JSON of the last chosen forum categories (HashMap<String,Integer>); empty when none.
	 */
	public static String lastBbsCategoryDefault = "";
	/**
	 * Size (px) of photo thumbnails.
	 */
	public static int DEFAULT_SCREEN_DIM = 640;
	/**
	 * Voice toggle: 2 means muted.
	 */
	public static int INIT_COUNTER_B = 1;
	/**
	 * Speech on.
	 */
	public static boolean ENABLE_DEFAULT = true;
	/**
	 * Step (ms) of playback and simulated navigation.
	 */
	public static int REFRESH_INTERVAL_MS = 1000;
	public static int TIMEOUT_MEDIUM = REFRESH_INTERVAL_MS * 60;
	/**
	 * Live location sharing on, and its message.
	 */
	public static boolean DEFAULT_SHARE_OFF = false;
	public static String shareMessageDefault = "";
	/**
	 * A geocoding batch is running (TrackGEOService).
	 */
	public static boolean GEOCODING_RUNNING = false;
	/**
	 * Geo updates of waypoints wait to be written.
	 */
	public static boolean GEO_UPDATE_PENDING = false;
	public static boolean NETWORK_CONNECTED = false;
	public static boolean REQUEST_CURRENT_CITY = false;
	public static boolean REQUEST_NETWORK_LOCATION = false;

	//===========================
	// Switches
	//===========================

	public static final boolean ADMIN_MODE = false;
	public static final boolean ALLOW_FORCE_INSERT = false;
	public static final boolean ALWAYS_RECORD = false;
	public static final boolean ALWAYS_SYNC = false;
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_MODE = false;
	/**
	 * Turn detection against the last dash point instead of the average bearing.
	 */
	public static final boolean DEFAULT_DISABLED = false;
	/**
	 * Spoken summary at each km.
	 */
	public static final boolean DEFAULT_ENABLED = true;
	public static final boolean DEFAULT_RECORD_SCREEN_OFF = true;
	public static final boolean DEFAULT_SAVE_POWER = false;
	public static final boolean DEFAULT_VIBRATOR_ON = true;
	public static final boolean FILTER_ZERO_SPEED = false;
	/**
	 * Test mode: shorter share interval, database export with GPX, no mail check on register.
	 */
	public static final boolean TEST_MODE = false;
	/**
	 * Offline tracking allowed.
	 */
	public static final boolean OFFLINE_TRACKING_ALLOWED = true;
	/**
	 * Keep every fix as a waypoint.
	 */
	public static final boolean KEEP_EVERY_FIX = false;
	/**
	 * Geocoding of footmarks on.
	 */
	public static final boolean GEOCODE_FOOTMARKS = true;
	/**
	 * Geocode again points that have an address, and skip static maps.
	 */
	public static final boolean GEOCODE_AGAIN = false;
	public static final boolean PLAYBACK_FEED_LOCATION_SERVICE = false;
	public static final boolean PLAYBACK_SET_LAST_LOCATION = true;
	public static final boolean SHOW_QCODE = true;
	public static final boolean SHOW_VERSION_SMILEY = false;
	/**
	 * Keep tracks.db under SD_ROOT_DIR instead of the app's database folder.
	 */
	public static final boolean USE_SD_DATABASE = false;

	//===========================
	// Numbers
	//===========================

	/**
	 * GPS request interval (ms).
	 */
	public static final int INTERVAL_SHORT = 1000;
	public static final int TIMEOUT_SHORT = 10000;
	public static final int TIMEOUT_DEFAULT = 60000;
	public static final int UPDATE_INTERVAL_MS = 60000;
	/**
	 * Live share interval (ms) and expiry (ms) of a shared location.
	 */
	public static final long PREF_LIVE_INTERVAL = 60000;
	public static final int DEFAULT_TRACK_LIMIT = 2 * 60 * 60 * 1000;
	/**
	 * Distance (m) of one spoken km mark.
	 */
	public static final int LOCATION_MIN_TIME_MS = 1000;
	/**
	 * Minimum sample time (ms) between drawn track points.
	 */
	public static final int TRACK_SAMPLE_COUNT = 5000;
	/**
	 * Bearing samples before a turn is tested, and the bearing change (degrees) of a turn.
	 */
	public static final int DEFAULT_LEVEL = 3;
	public static final int DEFAULT_SPAN = 30;
	public static final int DEFAULT_SPEED_LEVEL = 5;
	/**
	 * Elevation dead band per metre of distance.
	 */
	public static final float ELE_DIST_FACTOR = 0.01f;
	/**
	 * Factor of the minimum distance between waypoints.
	 */
	public static final int MIN_SATELLITES = 3;
	/**
	 * Elevation samples skipped after a gap.
	 */
	public static final int RETRY_DELAY = 3;
	public static final int RETRY_LIMIT = 6;
	/**
	 * Voice levels: below 2 speaks; navigation level 0 speaks the whole road book; navigation mode
	 * 0 short road book, 1 with comments, 2 silent.
	 */
	public static final int GPS_VOICE_LEVEL = 1;
	public static final int NAVI_VOICE_LEVEL = 0;
	public static final int NAVI_VOICE_MODE = 1;
	/**
	 * Km summary text: 1 full, otherwise short, 2 silent.
	 */
	public static final int INIT_COUNTER_A = 1;
	public static final int START_SPEECH_COUNT = 1;
	/**
	 * User id of tracks recorded without login.
	 */
	public static final int NO_ID_C = 0;
	public static final int SCREEN_WIDTH_PX = 720;
	public static final int SCREEN_HEIGHT_PX = 1280;
	/**
	 * Screen height sent to the server with list queries.
	 */
	public static final int NO_ID_B = SCREEN_HEIGHT_PX;
	public static final int ICON_SIZE_SMALL = 72;
	public static final int ICON_SIZE_HALF = SCREEN_WIDTH_PX / 2;
}
