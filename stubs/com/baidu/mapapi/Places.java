// Part of the stand-in for the Baidu map, search and location SDKs; not a Baidu class. It plays
// the Baidu server that those stand-ins share: a small table of cities (Baidu city ids), addresses
// worked out from coordinates, the POIs handed out so far (by uid), great-circle geometry, the
// WGS-84 -> GCJ-02 -> BD-09 coordinate conversion, and delivery of answers on the main thread.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Places {

	/** Earth radius in metres used for distances. */
	public static final double EARTH_RADIUS = 6378137.0;

	public static final String[] DIRECTIONS = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };

	public static final class City {
		public final int id;
		public final String name;
		public final String province;
		public final double lat, lng;
		/** Radius of the city area in km. */
		public final double radius;

		City(int id, String name, String province, double lat, double lng, double radius) {
			this.id = id;
			this.name = name;
			this.province = province;
			this.lat = lat;
			this.lng = lng;
			this.radius = radius;
		}

		/** The name without the trailing 市, e.g. 苏州. */
		public String shortName() {
			return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
		}

		/** Size in bytes of the city's offline map package, growing with its area. */
		public int packageSize() {
			return (int) (Math.PI * radius * radius * 4096);
		}
	}

	private static final City[] CITIES = {
			new City(131, "北京市", "北京市", 39.915, 116.404, 60),
			new City(289, "上海市", "上海市", 31.235, 121.480, 50),
			new City(332, "天津市", "天津市", 39.143, 117.210, 50),
			new City(132, "重庆市", "重庆市", 29.568, 106.558, 60),
			new City(257, "广州市", "广东省", 23.135, 113.271, 50),
			new City(340, "深圳市", "广东省", 22.548, 114.066, 40),
			new City(179, "杭州市", "浙江省", 30.280, 120.162, 50),
			new City(180, "宁波市", "浙江省", 29.874, 121.556, 40),
			new City(315, "南京市", "江苏省", 32.064, 118.803, 50),
			new City(224, "苏州市", "江苏省", 31.305, 120.626, 45),
			new City(75, "成都市", "四川省", 30.660, 104.072, 50),
			new City(218, "武汉市", "湖北省", 30.598, 114.312, 50),
			new City(233, "西安市", "陕西省", 34.265, 108.954, 45),
			new City(268, "郑州市", "河南省", 34.753, 113.631, 45),
			new City(158, "长沙市", "湖南省", 28.200, 112.982, 45),
			new City(58, "沈阳市", "辽宁省", 41.808, 123.432, 45),
			new City(167, "大连市", "辽宁省", 38.921, 121.640, 40),
			new City(48, "哈尔滨市", "黑龙江省", 45.757, 126.642, 45),
			new City(53, "长春市", "吉林省", 43.897, 125.326, 40),
			new City(288, "济南市", "山东省", 36.676, 117.001, 40),
			new City(236, "青岛市", "山东省", 36.072, 120.389, 40),
			new City(300, "福州市", "福建省", 26.080, 119.303, 40),
			new City(194, "厦门市", "福建省", 24.480, 118.096, 30),
			new City(104, "昆明市", "云南省", 25.049, 102.714, 40),
			new City(261, "南宁市", "广西壮族自治区", 22.817, 108.372, 40),
			new City(127, "合肥市", "安徽省", 31.867, 117.285, 40),
			new City(163, "南昌市", "江西省", 28.684, 115.893, 40),
			new City(150, "石家庄市", "河北省", 38.045, 114.515, 40),
			new City(176, "太原市", "山西省", 37.876, 112.550, 40),
			new City(321, "呼和浩特市", "内蒙古自治区", 40.843, 111.751, 40),
			new City(92, "乌鲁木齐市", "新疆维吾尔自治区", 43.826, 87.617, 40),
			new City(36, "兰州市", "甘肃省", 36.061, 103.834, 35),
			new City(66, "西宁市", "青海省", 36.617, 101.778, 30),
			new City(360, "银川市", "宁夏回族自治区", 38.487, 106.230, 30),
			new City(100, "拉萨市", "西藏自治区", 29.645, 91.141, 30),
			new City(146, "贵阳市", "贵州省", 26.647, 106.630, 35),
			new City(125, "海口市", "海南省", 20.044, 110.199, 30) };

	/** The city whose area holds the point, the nearest one if areas overlap, or null. */
	public static City cityAt(double lat, double lng) {
		City found = null;
		double best = Double.MAX_VALUE;
		for (City c : CITIES) {
			double d = distance(lat, lng, c.lat, c.lng);
			if (d <= c.radius * 1000 && d < best) {
				best = d;
				found = c;
			}
		}
		return found;
	}

	public static City cityById(int id) {
		for (City c : CITIES) {
			if (c.id == id)
				return c;
		}
		return null;
	}

	/**
	 * The city of that name (with or without 市), or else every city of the province of that name
	 * (with or without 省 or the rest of its title). Empty when nothing matches.
	 */
	public static List<City> citiesNamed(String name) {
		List<City> found = new ArrayList<City>();
		String key = name == null ? "" : name.trim();
		if (key.endsWith("市") || key.endsWith("省"))
			key = key.substring(0, key.length() - 1);
		if (key.length() < 2)
			return found;
		for (City c : CITIES) {
			if (c.shortName().equals(key)) {
				found.add(c);
				return found;
			}
		}
		for (City c : CITIES) {
			if (c.province.startsWith(key))
				found.add(c);
		}
		return found;
	}

	/** An address worked out from a point. Fields are never null; outside every city the province, city and district are empty. */
	public static final class Address {
		public String province = "", city = "", district = "", street = "", streetNumber = "";
		public int cityId = -1;

		/** The address as one line, e.g. 江苏省苏州市苏州东北区纬145路322号; a municipality is not named twice. */
		public String formatted() {
			return (province.equals(city) ? "" : province) + city + district + street + streetNumber;
		}
	}

	/**
	 * The district is named by the compass direction of the point from the city centre (中心 within
	 * 5 km), the street by the point's 0.01° latitude band, the house number by its 0.001°
	 * longitude column.
	 */
	public static Address addressAt(double lat, double lng) {
		Address a = new Address();
		City c = cityAt(lat, lng);
		if (c != null) {
			a.province = c.province;
			a.city = c.name;
			a.cityId = c.id;
			a.district = c.shortName()
					+ (distance(c.lat, c.lng, lat, lng) < 5000 ? "中心" : direction(bearing(c.lat, c.lng, lat, lng))) + "区";
		}
		a.street = "纬" + Math.floorMod((long) Math.floor(lat * 100), 1000) + "路";
		a.streetNumber = (Math.floorMod((long) Math.floor(lng * 1000), 1000) + 1) + "号";
		return a;
	}

	private static final Map<String, PoiInfo> POIS = new ConcurrentHashMap<String, PoiInfo>();

	/** A new POI, remembered under its uid so that detail and share-url requests can find it. */
	public static PoiInfo newPoi(String name, String address, LatLng location) {
		PoiInfo poi = new PoiInfo();
		poi.name = name;
		poi.address = address;
		poi.location = location;
		poi.uid = String.format("%08x%08x%08x", Math.round(location.latitude * 1e6),
				Math.round(location.longitude * 1e6), name.hashCode());
		POIS.put(poi.uid, poi);
		return poi;
	}

	/** The POI handed out under that uid, or null. */
	public static PoiInfo poiByUid(String uid) {
		return uid == null ? null : POIS.get(uid);
	}

	/** Great-circle distance in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Initial bearing from the first point to the second, degrees clockwise from north, 0..360. */
	public static double bearing(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** The eight-point compass name of a bearing, e.g. 东北 for 40°. */
	public static String direction(double bearing) {
		return DIRECTIONS[(int) Math.round(bearing / 45) % 8];
	}

	/** The point reached from the given one going that far (metres) on that bearing. */
	public static LatLng offset(double lat, double lng, double bearing, double metres) {
		double d = metres / EARTH_RADIUS, b = Math.toRadians(bearing);
		double p1 = Math.toRadians(lat), l1 = Math.toRadians(lng);
		double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(b));
		double l2 = l1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
		return new LatLng(Math.toDegrees(p2), (Math.toDegrees(l2) + 540) % 360 - 180);
	}

	/** Runs the task on the main thread, after the caller returns. */
	public static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	private Places() {
	}
}
