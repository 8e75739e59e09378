package com.elderix.mb.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.baidu.mapapi.model.LatLng;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.EldeRixConstant;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.google.gson.Gson;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ActivityType;
import unnamed.GpxData;
import unnamed.GpxTrack;
import unnamed.GpxTrackPoint;
import unnamed.LogHolder;
import unnamed.TrackPointType;
import unnamed.TrackRecord;

/**
 * Static helpers of the app: logging and JSON, time and distance texts, coordinates, device and
 * network state, and files.
 */
public class AppUtils {

	public static final String LOG_TAG = "com.elderix.AppUtils";

	//===========================
	// Logging, JSON, strings
	//===========================

	public static void logStackTrace(Throwable e, String tag) {
		LogHolder.getLogger().e(tag, String.valueOf(e), e);
	}

	public static <T> T getGsonObject(String json, Class<T> cls) {
		return new Gson().fromJson(json, cls);
	}

	public static String getGsonString(Object o) {
		return new Gson().toJson(o);
	}

	/**
	 * MD5 of the text as 32 lower-case hex digits.
	 */
	public static String getMD5Str(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			logStackTrace(e, LOG_TAG);
		} catch (IOException e) {
			logStackTrace(e, LOG_TAG);
		}
		return "";
	}

	/**
	 * At most maxLen characters, with "..." added when the text was cut; null gives "".
	 */
	public static String getShortString(String s, int maxLen) {
		if (s == null)
			return "";
		if (s.length() > maxLen)
			return s.substring(0, maxLen) + "...";
		return s;
	}

	/**
	 * Mail address check.
	 */
	public static boolean validate(String email) {
		return email != null && email.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	}

	//===========================
	// Time and distance texts
	//===========================

	public static String getFormatedTime(long ms) {
		return getFormatedTime(ms, "yyyy-MM-dd HH:mm");
	}

	public static String getFormatedTime(long ms, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
	}

	public static String getFormatedTime(String pattern, long ms) {
		return getFormatedTime(ms, pattern);
	}

	public static String getFormatedTimeMonthDay(long ms) {
		return getFormatedTime(ms, "MM-dd HH:mm");
	}

	public static String getShortFormatedTime(long ms) {
		return getFormatedTime(ms, "yyyy-MM-dd");
	}

	/**
	 * GPX (UTC) time, e.g. 2014-05-01T08:30:00Z.
	 */
	public static String getGPXformatedTime(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	public static long getFirstDayOfTheMonth() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		setStartOfDay(cal);
		return cal.getTimeInMillis();
	}

	public static long getMondayOfTheWeek() {
		Calendar cal = Calendar.getInstance();
		// Monday gives 0 and Sunday 6.
		int daysFromMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		cal.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
		setStartOfDay(cal);
		return cal.getTimeInMillis();
	}

	private static void setStartOfDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Whole days in the span.
	 */
	public static int getDayscnt(long ms) {
		return (int) (ms / (24L * 60 * 60 * 1000));
	}

	public static String getTimeCnt(long ms) {
		return getTimeCnt(ms, true);
	}

	/**
	 * With clock true the duration reads as a clock, 01:02:03; otherwise in words without
	 * seconds, 1小时2分.
	 */
	public static String getTimeCnt(long ms, boolean clock) {
		long secs = ms > 0 ? ms / 1000 : 0;
		long hours = secs / 3600;
		long mins = (secs % 3600) / 60;
		if (clock)
			return String.format(Locale.CHINA, "%02d:%02d:%02d", hours, mins, secs % 60);
		return hours > 0 ? String.format(Locale.CHINA, "%d小时%d分", hours, mins) : String.format(Locale.CHINA, "%d分", mins);
	}

	/**
	 * The duration for speech, e.g. 1小时2分钟3秒; seconds only when withSeconds is set.
	 */
	public static String getTimeCnt4Read(long ms, boolean withSeconds) {
		long secs = ms > 0 ? ms / 1000 : 0;
		long hours = secs / 3600;
		long mins = (secs % 3600) / 60;
		StringBuilder sb = new StringBuilder();
		if (hours > 0)
			sb.append(hours).append("小时");
		if (mins > 0)
			sb.append(mins).append("分钟");
		if (withSeconds && (secs % 60 > 0 || sb.length() == 0))
			sb.append(secs % 60).append("秒");
		if (sb.length() == 0)
			sb.append("0分钟");
		return sb.toString();
	}

	/**
	 * Minutes and seconds, mm:ss.
	 */
	public static String getTimeMS(long ms) {
		long secs = ms > 0 ? ms / 1000 : 0;
		return String.format(Locale.CHINA, "%02d:%02d", secs / 60, secs % 60);
	}

	/**
	 * Metres below 1 km (350米), else km with one decimal (1.5公里).
	 */
	public static String getFormatedDistance(double metres) {
		if (metres < 1000)
			return String.format(Locale.CHINA, "%.0f米", metres);
		return String.format(Locale.CHINA, "%.1f公里", metres / 1000.0);
	}

	/**
	 * Distance from the current position (AppConfig.DEFAULT_LATITUDE/LONGITUDE) to the point; km
	 * with the given number of decimals, metres below 1 km.
	 */
	public static String getDistanceRange(int decimals, double lat, double lon) {
		double d = getDistanceFromXtoY(lat, lon, AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE);
		if (d < 1000)
			return String.format(Locale.CHINA, "%.0f米", d);
		return String.format(Locale.CHINA, "%." + decimals + "f公里", d / 1000.0);
	}

	private static final String[] BEAR_NAMES = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };

	/**
	 * The compass direction of a bearing (degrees, any range), e.g. 东北; withDegree adds the
	 * degrees, 东北 45°.
	 */
	public static String getBearMsg(float bearing, boolean withDegree) {
		float b = ((bearing % 360) + 360) % 360;
		String name = BEAR_NAMES[Math.round(b / 45f) % 8];
		if (withDegree)
			return String.format(Locale.CHINA, "%s %.0f°", name, b);
		return name;
	}

	/**
	 * The province name without its suffix (省, 市, 自治区...) followed by "，"; "" when empty.
	 */
	public static String getProvince(String province) {
		if (TextUtils.isEmpty(province))
			return "";
		String[] suffixes = { "特别行政区", "维吾尔自治区", "壮族自治区", "回族自治区", "自治区", "省", "市" };
		String name = province;
		for (String suffix : suffixes) {
			if (name.endsWith(suffix) && name.length() > suffix.length()) {
				name = name.substring(0, name.length() - suffix.length());
				break;
			}
		}
		return name + "，";
	}

	/**
	 * The place text cut to maxLen characters.
	 */
	public static String getGeoDistrict(String geo, int maxLen) {
		if (geo == null)
			return "";
		return geo.length() > maxLen ? geo.substring(0, maxLen) : geo;
	}

	public static double round(double v, int digits) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return v;
		return BigDecimal.valueOf(v).setScale(digits, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * No weather source exists in the app, so the summaries get no weather text.
	 */
	public static String getWeather() {
		return "";
	}

	/**
	 * The string-array of track types, one entry per ActivityType code.
	 */
	public static int getTrackType() {
		return R.array.trackType;
	}

	private static final double WEIGHT_KG = 65.0;

	/**
	 * Calories (kcal) from a MET value for the sport and average speed (km/h) over the time (ms),
	 * plus the work of the climb (m) for muscle-powered sports.
	 */
	public static double getCalories(ActivityType type, double avs, long timeMs, double eleUp) {
		double met;
		switch (type) {
		case HIKE:
			met = avs < 4 ? 3.0 : avs < 5.5 ? 3.8 : avs < 6.5 ? 5.0 : avs < 8 ? 8.3 : 9.8;
			break;
		case MOTOR:
			met = 2.5;
			break;
		case FLY:
			met = 7.0;
			break;
		case DIVE:
			met = 5.0;
			break;
		default:
			met = avs < 16 ? 4.0 : avs < 19 ? 6.8 : avs < 22 ? 8.0 : avs < 25 ? 10.0 : 12.0;
			break;
		}
		double hours = timeMs / 3600000.0;
		double kcal = met * WEIGHT_KG * hours;
		if (type != ActivityType.MOTOR && eleUp > 0) {
			// potential energy at 25% muscle efficiency, 4184 J per kcal
			kcal += WEIGHT_KG * 9.81 * eleUp / 4184.0 / 0.25;
		}
		return kcal;
	}

	//===========================
	// Coordinates and geometry
	//===========================

	private static final double EARTH_RADIUS = 6371000.0;

	/**
	 * Great-circle distance (m) between two points (degrees).
	 */
	public static double getDistanceFromXtoY(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Distance (m) between two fixes; 0 when one is missing.
	 */
	public static double getDistance2(Location a, Location b) {
		if (a == null || b == null)
			return 0;
		return getDistanceFromXtoY(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
	}

	// GPS (WGS-84) to Baidu (BD-09) goes through the Chinese GCJ-02 datum; points outside China
	// are not shifted.
	private static final double GCJ_A = 6378245.0;
	private static final double GCJ_EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private static boolean outOfChina(double lat, double lon) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}

	private static double[] wgsToGcj(double lat, double lon) {
		if (outOfChina(lat, lon))
			return new double[] { lat, lon };
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - GCJ_EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((GCJ_A * (1 - GCJ_EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (GCJ_A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lon + dLon };
	}

	private static double[] gcjToWgs(double lat, double lon) {
		// The forward shift is smooth, so subtracting it at the estimate converges quickly.
		double wLat = lat, wLon = lon;
		for (int i = 0; i < 3; i++) {
			double[] g = wgsToGcj(wLat, wLon);
			wLat -= g[0] - lat;
			wLon -= g[1] - lon;
		}
		return new double[] { wLat, wLon };
	}

	private static double[] gcjToBd(double lat, double lon) {
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	private static double[] bdToGcj(double lat, double lon) {
		double x = lon - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.sin(theta), z * Math.cos(theta) };
	}

	private static double[] gpsToBd(double lat, double lon) {
		double[] g = wgsToGcj(lat, lon);
		return gcjToBd(g[0], g[1]);
	}

	private static double[] bdToGps(double lat, double lon) {
		double[] g = bdToGcj(lat, lon);
		return gcjToWgs(g[0], g[1]);
	}

	/**
	 * Baidu latitude of a GPS point.
	 */
	public static double getbdLat(double lat, double lon) {
		return gpsToBd(lat, lon)[0];
	}

	/**
	 * Baidu longitude of a GPS point.
	 */
	public static double getbdLon(double lat, double lon) {
		return gpsToBd(lat, lon)[1];
	}

	/**
	 * GPS latitude of a Baidu point.
	 */
	public static double getggLat(double lat, double lon) {
		return bdToGps(lat, lon)[0];
	}

	/**
	 * GPS longitude of a Baidu point.
	 */
	public static double getggLon(double lat, double lon) {
		return bdToGps(lat, lon)[1];
	}

	/**
	 * The Baidu map point of a GPS point.
	 */
	public static LatLng getLatLng(double lat, double lon) {
		double[] bd = gpsToBd(lat, lon);
		return new LatLng(bd[0], bd[1]);
	}

	/**
	 * A fix from the GPS receiver.
	 */
	public static boolean isLocOfGPS(Location location) {
		return location != null && LocationManager.GPS_PROVIDER.equals(location.getProvider());
	}

	/**
	 * A fix from the Baidu location service (BDLocationSvc), already in Baidu coordinates.
	 */
	public static boolean isLocOfBD(Location location) {
		return location != null && "BD_LOC".equals(location.getProvider());
	}

	/**
	 * A point of the road book (AbstractMapFragment), already in Baidu coordinates.
	 */
	public static boolean isLocOfRD(Location location) {
		return location != null && "ROADB_LOC".equals(location.getProvider());
	}

	/**
	 * About size + 1 points of the segment, evenly spaced by distance along the track, for a map
	 * request. Baidu form: Baidu coordinates as "lon,lat" joined by ";"; otherwise GPS coordinates
	 * as "lat,lon" joined by "|" (Google). "" when the track has no distance.
	 */
	public static String buildPathPoints(ArrayList<Waypoint_bean> seg, TrackRecord tr, boolean baidu, int size) {
		StringBuilder sb = new StringBuilder();
		if (seg == null || size <= 0)
			return "";
		float step = tr.getTrackBean().getDistance() / size;
		if (step <= 0)
			return "";
		float next = 0;
		for (Waypoint_bean wb : seg) {
			if (wb == null || wb.getSumDist() < next)
				continue;
			if (sb.length() > 0)
				sb.append(baidu ? ";" : "|");
			if (baidu) {
				double[] bd = gpsToBd(wb.getLatitude(), wb.getLongitude());
				sb.append(String.format(Locale.US, "%.6f,%.6f", bd[1], bd[0]));
			} else {
				sb.append(String.format(Locale.US, "%.6f,%.6f", wb.getLatitude(), wb.getLongitude()));
			}
			next = wb.getSumDist() + step;
		}
		return sb.toString();
	}

	private static final int STATIC_MAP_POINTS = 50;

	/**
	 * Baidu static map of the track's path.
	 */
	public static String getBaiduStaticMapUrl(TrackRecord tr) {
		String paths = buildPathPoints(tr.getTrackBean().getTrkseg(), tr, true, STATIC_MAP_POINTS);
		return AppConfig.STATIC_MAP_URL + "?width=" + (AppConfig.SCREEN_WIDTH_PX / 2) + "&height="
				+ (AppConfig.SCREEN_WIDTH_PX / 3) + "&paths=" + paths + "&pathStyles=0xff0000,4,1";
	}

	private static final int MAX_CLEAN_WPS = 1000;

	/**
	 * A new list of the waypoints in time order without nulls or repeated times. Above 1000 points
	 * the plain ones (no turn flag, road book, comment or media) are thinned evenly so that the
	 * list comes down to about 1000.
	 */
	public static ArrayList<Waypoint_bean> getCleanWbs(ArrayList<Waypoint_bean> wbs) {
		ArrayList<Waypoint_bean> sorted = new ArrayList<Waypoint_bean>();
		if (wbs == null)
			return sorted;
		for (Waypoint_bean wb : wbs) {
			if (wb != null)
				sorted.add(wb);
		}
		Collections.sort(sorted, new Comparator<Waypoint_bean>() {
			@Override
			public int compare(Waypoint_bean wb1, Waypoint_bean wb2) {
				return wb1.getTime() > wb2.getTime() ? 1 : (wb1.getTime() < wb2.getTime() ? -1 : 0);
			}
		});
		ArrayList<Waypoint_bean> clean = new ArrayList<Waypoint_bean>();
		int plainCnt = 0;
		for (Waypoint_bean wb : sorted) {
			if (clean.size() > 0 && clean.get(clean.size() - 1).getTime() == wb.getTime())
				continue;
			clean.add(wb);
			if (isPlainWp(wb))
				plainCnt++;
		}
		if (clean.size() <= MAX_CLEAN_WPS)
			return clean;

		int keepPlain = MAX_CLEAN_WPS - (clean.size() - plainCnt);
		ArrayList<Waypoint_bean> thin = new ArrayList<Waypoint_bean>();
		int plainIndex = 0;
		int kept = 0;
		for (Waypoint_bean wb : clean) {
			if (!isPlainWp(wb)) {
				thin.add(wb);
			} else {
				// keep the plain point whose share of keepPlain is reached
				if (keepPlain > 0 && (long) plainIndex * keepPlain / plainCnt >= kept) {
					thin.add(wb);
					kept++;
				}
				plainIndex++;
			}
		}
		return thin;
	}

	private static boolean isPlainWp(Waypoint_bean wb) {
		return (wb.getTurnFlag() == null || wb.getTurnFlag() == TrackPointType.NORMAL) && TextUtils.isEmpty(wb.getRoadBook())
				&& TextUtils.isEmpty(wb.getComment()) && !wb.hasMedias();
	}

	//===========================
	// Recording settings per sport
	//===========================

	/**
	 * Time (ms) between database writes of the recording; a longer gap counts as a pause.
	 */
	public static long get_updatedb_invterval(ActivityType type) {
		switch (type) {
		case HIKE:
			return 120000;
		case MOTOR:
			return 30000;
		default:
			return 60000;
		}
	}

	/**
	 * Fixes cached before they are written to the database.
	 */
	public static int get_updatedb_cachsize(ActivityType type) {
		switch (type) {
		case HIKE:
			return 5;
		case MOTOR:
			return 20;
		default:
			return 10;
		}
	}

	/**
	 * Elevation samples averaged into one elevation.
	 */
	public static int get_updatedb_wpsElesumcnt(ActivityType type) {
		switch (type) {
		case HIKE:
			return 3;
		case MOTOR:
			return 8;
		default:
			return 5;
		}
	}

	//===========================
	// Device and network
	//===========================

	/**
	 * Type (ConnectivityManager.TYPE_*) of the connected network, -1 when there is none.
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isGpsPermited(Context context) {
		return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * A text-to-speech engine is installed.
	 */
	public static boolean checkSpeechServiceInstall(Context context) {
		Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
	}

	/**
	 * The app's process is in the foreground, so its screens can show new fixes.
	 */
	public static boolean canUpdateUI(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.pid == Process.myPid())
				return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		return false;
	}

	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null)
			view = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Draws the view into a new bitmap; a view that was never laid out is measured at its wanted
	 * size first. null when the view has no size.
	 */
	public static Bitmap getBitmapFromView(View view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(spec, spec);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		if (view.getWidth() <= 0 || view.getHeight() <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static final long GEO_UPDATE_INTERVAL = 60 * 60 * 1000L;
	private static final long MAP_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;
	private static final int LOW_BATTERY_PERCENT = 15;

	/**
	 * Background work on Wi-Fi is allowed while the battery is charging or not low.
	 */
	public static boolean canProcessWifiConn(Context context) {
		Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null)
			return true;
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
			return true;
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		return level < 0 || scale <= 0 || level * 100 / scale > LOW_BATTERY_PERCENT;
	}

	/**
	 * Geo updates wait to be written, or the last geo request is older than an hour.
	 */
	public static boolean canUpdateGEOfootmark(Context context) {
		long last = getlastGeoRequestTime(context);
		return AppConfig.GEO_UPDATE_PENDING || System.currentTimeMillis() - last > GEO_UPDATE_INTERVAL;
	}

	/**
	 * The offline maps were not checked in the last day; the check then counts as started now.
	 */
	public static boolean canUpdateOffmap(Context context) {
		long now = System.currentTimeMillis();
		if (EldeRixConstant.LAST_MAP_CHECK_TIME == 0 || now - EldeRixConstant.LAST_MAP_CHECK_TIME > MAP_CHECK_INTERVAL) {
			EldeRixConstant.LAST_MAP_CHECK_TIME = now;
			return true;
		}
		return false;
	}

	/**
	 * Loads the time of the last geo request (default preferences,
	 * AppConfig.PREF_LAST_GEO_REQUEST_TIME) into EldeRixConstant.LAST_GEO_REQUEST_TIME and returns
	 * it; 0 when there was none.
	 */
	public static long getlastGeoRequestTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		EldeRixConstant.LAST_GEO_REQUEST_TIME = prefs.getLong(AppConfig.PREF_LAST_GEO_REQUEST_TIME, 0);
		return EldeRixConstant.LAST_GEO_REQUEST_TIME;
	}

	//===========================
	// Files
	//===========================

	/**
	 * Puts the app's folders on external storage, or in the app's files folder when external
	 * storage is not mounted, and creates the root folder.
	 */
	public static void initSdPath(Context context) {
		String root;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			root = Environment.getExternalStorageDirectory().getPath() + "/elderix/";
		else
			root = context.getFilesDir().getPath() + "/elderix/";
		String old = AppConfig.SD_ROOT_DIR;
		if (!root.equals(old)) {
			AppConfig.SD_ROOT_DIR = root;
			AppConfig.EXPORT_DIR = reRoot(AppConfig.EXPORT_DIR, old, root);
			AppConfig.IMPORT_DIR = reRoot(AppConfig.IMPORT_DIR, old, root);
			AppConfig.MEDIA_DIR = reRoot(AppConfig.MEDIA_DIR, old, root);
			AppConfig.FOOTMARK_DIR = reRoot(AppConfig.FOOTMARK_DIR, old, root);
			AppConfig.GPX_CACHE_DIR = reRoot(AppConfig.GPX_CACHE_DIR, old, root);
			AppConfig.BEARS_FILE = reRoot(AppConfig.BEARS_FILE, old, root);
			AppConfig.STAT_TAG = reRoot(AppConfig.STAT_TAG, old, root);
		}
		new File(AppConfig.SD_ROOT_DIR).mkdirs();
	}

	private static String reRoot(String path, String oldRoot, String newRoot) {
		return path.startsWith(oldRoot) ? newRoot + path.substring(oldRoot.length()) : path;
	}

	/**
	 * File of a track's waypoints.
	 */
	public static String getContentPah(int trackId) {
		return AppConfig.SD_ROOT_DIR + "tracks/" + AppConfig.FILE_PREFIX + trackId + ".wps";
	}

	/**
	 * File of a track's bearing (road book) waypoints.
	 */
	public static String getBearContentPah(int trackId) {
		return AppConfig.SD_ROOT_DIR + "tracks/" + AppConfig.FILE_PREFIX + trackId + ".bears";
	}

	public static boolean isContentExist(String path) {
		return new File(path).exists();
	}

	/**
	 * The whole file as UTF-8 text.
	 */
	public static String readSDFile(String path) throws IOException {
		return new String(FileUtil.readBytes(new File(path)), "UTF-8");
	}

	public static void writeSDFile(String path, String text) throws IOException {
		writeSDFile(path, text, false);
	}

	/**
	 * Writes the text as UTF-8, appended or replacing the file; missing folders are created.
	 */
	public static void writeSDFile(String path, String text, boolean append) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file, append);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Avatar url of the user.
	 */
	public static String getUserAlbum(User_bean user) {
		return getUserAlbum(user.getAlbum());
	}

	/**
	 * A full url or an existing local file is used as it is; a server path gets SERVER_URL in
	 * front. "" when there is no album.
	 */
	public static String getUserAlbum(String album) {
		if (TextUtils.isEmpty(album))
			return "";
		if (album.startsWith("http://") || album.startsWith("https://") || album.startsWith("file://") || new File(album).exists())
			return album;
		return AppConfig.SERVER_URL + (album.startsWith("/") ? "" : "/") + album;
	}

	/**
	 * Reads the tracks of a GPX file (trk, trkseg, trkpt with ele, time, speed, desc, cmt and
	 * pics). null when the file can not be read.
	 */
	public static GpxData pareseGpx(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);

			GpxData gpx = new GpxData();
			GpxTrack track = null;
			GpxTrackPoint point = null;
			String text = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = localName(parser.getName());
					text = null;
					if (name.equals("gpx")) {
						gpx.setCreator(parser.getAttributeValue(null, "creator"));
					} else if (name.equals("trk")) {
						track = new GpxTrack();
					} else if (name.equals("trkpt") && track != null) {
						point = new GpxTrackPoint();
						point.setLatitude(parseDouble(parser.getAttributeValue(null, "lat")));
						point.setLongitude(parseDouble(parser.getAttributeValue(null, "lon")));
					}
				} else if (event == XmlPullParser.TEXT) {
					text = text == null ? parser.getText() : text + parser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					String name = localName(parser.getName());
					String value = text == null ? null : text.trim();
					text = null;
					if (point != null) {
						if (name.equals("trkpt")) {
							track.getTrackPoints().add(point);
							point = null;
						} else if (name.equals("ele")) {
							point.setElevation(parseDouble(value));
						} else if (name.equals("time")) {
							point.setTime(parseGpxTime(value));
						} else if (name.equals("speed")) {
							point.setSpeed(parseDouble(value));
						} else if (name.equals("desc")) {
							point.setDescription(value);
						} else if (name.equals("cmt")) {
							point.setComment(value);
						} else if (name.equals("pics")) {
							point.setPics(value);
						}
					} else if (track != null) {
						if (name.equals("trk")) {
							gpx.getTracks().add(track);
							track = null;
						} else if (name.equals("name")) {
							track.setName(value);
						} else if (name.equals("cmt")) {
							track.setComment(value);
						} else if (name.equals("desc")) {
							track.setDescription(value);
						}
					}
				}
				event = parser.next();
			}
			return gpx;
		} catch (IOException e) {
			logStackTrace(e, LOG_TAG);
		} catch (XmlPullParserException e) {
			logStackTrace(e, LOG_TAG);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logStackTrace(e, LOG_TAG);
				}
			}
		}
		return null;
	}

	private static String localName(String name) {
		int i = name.indexOf(':');
		return i >= 0 ? name.substring(i + 1) : name;
	}

	private static Double parseDouble(String s) {
		if (TextUtils.isEmpty(s))
			return null;
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * ISO 8601 time of GPX, with or without fractions and zone (no zone means UTC).
	 */
	private static Date parseGpxTime(String s) {
		if (TextUtils.isEmpty(s))
			return null;
		String t = s.trim();
		// fractions of a second are parsed apart, as milliseconds
		long millis = 0;
		Matcher fraction = Pattern.compile("\\.(\\d+)").matcher(t);
		if (fraction.find()) {
			millis = Long.parseLong((fraction.group(1) + "00").substring(0, 3));
			t = t.substring(0, fraction.start()) + t.substring(fraction.end());
		}
		if (t.endsWith("Z"))
			t = t.substring(0, t.length() - 1) + "+0000";
		else if (t.matches(".*T.*[+-]\\d\\d:\\d\\d$"))
			t = t.substring(0, t.length() - 3) + t.substring(t.length() - 2);
		else if (!t.matches(".*T.*[+-]\\d{4}$"))
			t = t + "+0000";
		try {
			return new Date(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(t).getTime() + millis);
		} catch (ParseException e) {
			return null;
		}
	}
}
