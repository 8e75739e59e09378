/*
 * Robolectric tests of offline map downloads, of the map and geocoding work a Wi-Fi connection
 * sets off, and of the home's footprint tab, all driven from MainActivity's tabs. Device state is
 * set through shadows: a GPS fix through the LocationManager shadow, and a Wi-Fi or mobile network
 * through the ConnectivityManager shadow followed by a CONNECTIVITY_ACTION broadcast. Started
 * services are then run with Host.runStartedServices. Recorded tracks are written straight into
 * TrackProvider and the track's content file. Results are read back through the content resolver,
 * the MKOfflineMap API and the PNG files under the static map path.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import java.time.Duration;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.IntentService;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.google.gson.Gson;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.utils.AppUtils;

import unnamed.ActivityType;
import unnamed.ItemStatus;
import unnamed.TrackRecord;

/**
 * Offline maps, background geocoding and static maps; the WeChat callback
 * is checked with the share in LocalTracksTest.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineGeoTest {

	/** Each test is a new start of the app: the process-wide time of the last map check goes too. */
	@Before
	public void newProcess() {
		EldeRixConstant.LAST_MAP_CHECK_TIME = 0;
	}

	@Test
	public void offlineMapsScreenDownloadsPausesAndRemovesACity() {
		MainActivity main = Host.startApp();
		moreTab(main).findViewById(R.id.btn_more_offlinemap).performClick();
		Host.idle();
		((EditText) main.findViewById(R.id.off_city)).setText("南京");
		main.findViewById(R.id.off_search).performClick();
		// Searching the city name fills in its city id and package size.
		assertEquals("315", text(main, R.id.off_cityid));
		assertEquals("离线包大小30.7M", text(main, R.id.off_state));

		main.findViewById(R.id.off_start).performClick();
		assertEquals("开始下载离线地图. cityid: 315", ShadowToast.getTextOfLatestToast());
		// Advances the main looper's clock by 350 ms; at that point the download is expected to
		// stand at 30%.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
		assertEquals("南京市 : 30.7M , 30%", text(main, R.id.off_state));
		main.findViewById(R.id.off_stop).performClick();
		assertEquals("暂停下载离线地图. cityid: 315", ShadowToast.getTextOfLatestToast());
		// A paused download must not move while a full second of looper time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("南京市 : 30.7M , 30%", text(main, R.id.off_state));
		main.findViewById(R.id.off_start).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After resuming, one more second is expected to finish the package.
		assertEquals("南京市 : 30.7M , 100%", text(main, R.id.off_state));

		// in the downloaded list the city is complete and up to date: nothing to update
		ListView list = (ListView) main.findViewById(R.id.localmaplist);
		View row = rowOf(list, "南京市");
		assertEquals("100%", ((TextView) row.findViewById(R.id.off_ratio)).getText().toString());
		assertEquals("最新", ((TextView) row.findViewById(R.id.off_update)).getText().toString());
		// A complete, current package shows "最新" and leaves its update button disabled.
		assertFalse(row.findViewById(R.id.off_btnupdate).isEnabled());
		row.findViewById(R.id.off_remove).performClick();
		assertNull(rowOf(list, "南京市"));
		// Removing the row must also delete the package from MKOfflineMap, not only from the list.
		assertNull(new MKOfflineMap().getUpdateInfo(315));
	}

	@Test
	public void offlineMapSearchNeedsExactlyOneCity() {
		MainActivity main = Host.startApp();
		moreTab(main).findViewById(R.id.btn_more_offlinemap).performClick();
		Host.idle();
		((EditText) main.findViewById(R.id.off_city)).setText("杭州");
		main.findViewById(R.id.off_search).performClick();
		// A single matching city enables the download button.
		assertTrue(main.findViewById(R.id.off_start).isEnabled());
		// a province holds several cities
		((EditText) main.findViewById(R.id.off_city)).setText("浙江");
		main.findViewById(R.id.off_search).performClick();
		// A province name matches several cities, so both download buttons are disabled.
		assertFalse(main.findViewById(R.id.off_start).isEnabled());
		assertFalse(main.findViewById(R.id.off_stop).isEnabled());
	}

	@Test
	public void wifiBringsTheOfflineMapOfTheCurrentCity() {
		MainActivity main = Host.startApp();
		Host.runStartedServices();
		// The fix lies in Suzhou, whose offline package id is 224; before Wi-Fi no package exists.
		simulateLocation(main, 31.30, 120.58);
		assertNull(new MKOfflineMap().getUpdateInfo(224));
		joinWifi(main);
		// The map download runs in a started service, so services are run again after the network
		// change.
		Host.runStartedServices();
		MKOLUpdateElement map = new MKOfflineMap().getUpdateInfo(224);
		assertEquals("苏州市", map.cityName);
		// A ratio of 100 means the whole package arrived.
		assertEquals(100, map.ratio);
	}

	@Test
	public void offlineMapCheckNeedsWifiAndACity() {
		MainActivity main = Host.startApp();
		Host.runStartedServices();
		// on the Qinghai plateau, far from any city
		simulateLocation(main, 35.0, 90.0);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network, not Wi-Fi, must not start any service.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertNull(shadowOf(main.app).peekNextStartedService());

		// on Wi-Fi the place is found, but without a city there is no map to fetch (no city -1)
		joinWifi(main);
		Host.runStartedServices();
		// An empty city name leaves no package to fetch, so canUpdateOffmap is false and no
		// download flag is set.
		assertEquals("", main.app.getGEOinfo().getCity());
		assertFalse(main.app.canUpdateOffmap());
		assertFalse(main.app.offlineMapDownloading);
	}

	@Test
	public void wifiGeocodesATracksRoadPointsAndFetchesItsStaticMap() throws Exception {
		MainActivity main = Host.startApp();
		Host.runStartedServices();
		// Three points roughly 2–4 km apart, each expected to geocode to its own street number.
		int trackId = insertRecordedTrack(new double[][] { { 31.300, 120.580 }, { 31.315, 120.600 }, { 31.330, 120.640 } });
		joinWifi(main);
		Host.runStartedServices();

		// each road point's address is in GEOS (province > city > district > street > number),
		// linked to the track in TRACK_GEOS
		ContentResolver resolver = main.getContentResolver();
		List<String> addresses = new ArrayList<String>();
		// TRACK_GEOS rows link the track to its GEOS rows; ordering by TIMESTAMP keeps the
		// addresses in the order the points were recorded.
		try (Cursor c = resolver.query(TrackProvider.URI_TRACK_GEOS, null, "TRACK_ID=?", new String[] { String.valueOf(trackId) }, "TIMESTAMP")) {
			while (c.moveToNext())
				addresses.add(addressOf(resolver, c.getInt(c.getColumnIndex("GEO_ID"))));
		}
		assertEquals(Arrays.asList("江苏省苏州市苏州中心区纬130路591号", "江苏省苏州市苏州中心区纬131路611号",
				"江苏省苏州市苏州中心区纬133路651号"), addresses);
		// Reloads the track through TrackRecord, and every road waypoint must now carry its geo.
		for (Waypoint_bean wb : new TrackRecord(trackId, false, null, null).getTrackBean().getRoadWps())
			assertTrue(wb.getGeo() != null);

		// the static map of the track's path, drawn by the server stand-in
		File[] maps = new File(new TrackRecord().getStaticMapPath()).listFiles((dir, name) -> name.endsWith(".png"));
		// Exactly one PNG must exist, so the static map is fetched once per track.
		assertEquals(1, maps.length);
		BufferedImage map = ImageIO.read(maps[0]);
		// The image is half the screen width, and at least one pure red pixel shows the path was
		// drawn.
		assertEquals(AppConfig.SCREEN_WIDTH_PX / 2, map.getWidth());
		assertTrue(hasRed(map));
	}

	@Test
	public void geocodedAddressesShowAsFootprintsOnTheHome() throws Exception {
		MainActivity main = Host.startApp();
		Host.runStartedServices();
		insertRecordedTrack(new double[][] { { 31.300, 120.580 }, { 31.315, 120.600 }, { 31.330, 120.640 } });
		joinWifi(main);
		Host.runStartedServices();

		// the home's tab 足迹, with no new start of the app
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		TextView notice = (TextView) main.findViewById(R.id.ft_notice);
		// The notice shows a loading text containing "正在" until the query ends.
		Host.await(() -> !notice.getText().toString().contains("正在"));
		// Three footprints, one per geocoded road point.
		assertEquals("[我曾经到过地方] 共找到3只小脚印", notice.getText().toString());
	}

	private static boolean hasRed(BufferedImage image) {
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == 0xff0000)
					return true;
		return false;
	}

	/** The address of a street-number row, up through its parents. */
	private static String addressOf(ContentResolver resolver, int geoId) {
		StringBuilder address = new StringBuilder();
		// Walks up PARENTID until an id of 0 or less, inserting each name at the front. The final
		// string therefore reads from the top level down, for example province, city, district,
		// street, number.
		while (geoId > 0) {
			try (Cursor c = resolver.query(TrackProvider.URI_GEOS, null, "_id=?", new String[] { String.valueOf(geoId) }, null)) {
				c.moveToFirst();
				// Rows of TYPE 5 take their text from GEO_3; all other rows use NAME.
				String name = c.getInt(c.getColumnIndex("TYPE")) == 5 ? c.getString(c.getColumnIndex("GEO_3")) : c.getString(c.getColumnIndex("NAME"));
				address.insert(0, name);
				geoId = c.getInt(c.getColumnIndex("PARENTID"));
			}
		}
		return address.toString();
	}

	/** A track as recording leaves it: its row, with the road points, and its content file. */
	private static int insertRecordedTrack(double[][] points) throws Exception {
		// The track starts an hour ago, and the points are ten minutes (600000 ms) apart. For
		// three points, END_TIME is start + 1200000.
		long start = System.currentTimeMillis() - 3600000L;
		StringBuilder wps = new StringBuilder();
		Waypoint_bean last = null;
		float dist = 0;
		for (int i = 0; i < points.length; i++) {
			Waypoint_bean wb = new Waypoint_bean();
			wb.setLatitude((float) points[i][0]);
			wb.setLongitude((float) points[i][1]);
			wb.setTime(start + i * 600000L);
			if (last != null)
				dist += distance(last, wb);
			wb.setSumDist(dist);
			// Each waypoint's JSON is followed by a comma, so wps is a comma-terminated list, the
			// form stored in ROAD_BEARS and the content file.
			wps.append(new Gson().toJson(wb)).append(",");
			last = wb;
		}
		ContentValues values = new ContentValues();
		values.put(TrackProvider.COL_TRACK_NAME, "环城");
		values.put(TrackProvider.COL_TRACK_TYPE, ActivityType.BIKE.toInt());
		values.put(TrackProvider.COL_TRACK_USER_ID, 0);
		values.put(TrackProvider.COL_START_TIME, start);
		values.put(TrackProvider.COL_END_TIME, last.getTime());
		values.put(TrackProvider.COL_DISTANCE, dist);
		// Keeps wps up to and including the first '}' followed by a comma, which ends the first
		// waypoint's JSON.
		values.put(TrackProvider.COL_START_WP, wps.substring(0, wps.indexOf("},") + 1));
		values.put(TrackProvider.COL_LAST_WP, new Gson().toJson(last));
		values.put(TrackProvider.COL_ROAD_BEARS, wps.toString());
		values.put(TrackProvider.COL_TRACK_CONTENT, "");
		values.put(TrackProvider.COL_GEO_STATUS, 1);
		values.put(TrackProvider.COL_AV_STATUS, ItemStatus.ACTIVE.toInt());
		int id = (int) ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(TrackProvider.URI_TRACKS, values));
		// The same waypoint list is written to the track's content file under its new id.
		AppUtils.writeSDFile(AppUtils.getContentPah(id), wps.toString());
		return id;
	}

	private static float distance(Waypoint_bean a, Waypoint_bean b) {
		float[] result = new float[1];
		// distanceBetween puts the distance in meters into result[0].
		Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
		return result[0];
	}

	private static void simulateLocation(MainActivity main, double lat, double lon) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		// A current timestamp keeps the fix from looking stale.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** The statistics home's tab 更多 (more), opened as a user does. */
	private static View moreTab(MainActivity main) {
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		// Clicks tab index 3 as a user would, and asserts the switch happened before returning the
		// tab's view.
		tabs.getTabWidget().getChildTabViewAt(3).performClick();
		Host.idle();
		assertEquals(3, tabs.getCurrentTab());
		return tabs.getCurrentView();
	}

	private static View rowOf(ListView list, String city) {
		// Makes the ListView lay out its rows, so getChildAt finds them; only laid-out rows are
		// searched, and null means no row has that title.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.off_title)).getText().toString().equals(city))
				return list.getChildAt(i);
		}
		return null;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static void joinWifi(MainActivity main) {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast makes the app's connectivity receivers see the new network; idling runs
		// them before the caller goes on.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
	}
}
