/*
 * Drives MainActivity's route screen through Robolectric the way a user would: points are placed
 * by panning the map and tapping buttons, then routes are calculated and saved, GPX files
 * imported, roadbooks uploaded to and loaded from a server, and navigation fed GPS fixes. Results
 * are read from toasts, list adapters, spoken text and the GPX rows that gpxRows reads back from
 * TrackProvider. Most actions finish asynchronously, so each is followed by Host.idle, by
 * Host.await on a visible outcome, or by Host.runStartedServices to run services the app started.
 * Calculating only succeeds once a start and an end have been placed.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.service.QNaviSvc;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.ui.fragments.GpxDetailFragment;
import com.elderix.mb.android.ui.fragments.LocalTrackListFragment;
import com.elderix.mb.android.ui.fragments.LoginFragment;
import com.elderix.mb.android.ui.fragments.RouteFragment;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;

import unnamed.ActivityType;
import unnamed.ItemStatus;
import unnamed.TrackRecord;

/**
 * Roadbooks from MainActivity — plan and save a route, import GPX files, load a cloud
 * roadbook by number, the roadbook detail, and voice navigation along a roadbook.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

	/** Start, way point and end on the map, a biking route through them, saved and reversed. */
	@Test
	public void planRouteSavesRoadbookAndItsReverse() {
		MainActivity activity = Host.startApp();
		View root = openRoute(activity);
		place(root, R.id.rt_btnStart, 31.30, 120.60);
		place(root, R.id.rt_btnWps, 31.32, 120.63);
		place(root, R.id.rt_btnEnd, 31.35, 120.66);
		calculate(root);
		// The expected length is the sum of both legs measured by Places.distance, each rounded to
		// whole metres, and the toast must begin with it in kilometres to two decimals; 4,321 m,
		// for instance, gives 4.32.
		int metres = legs(31.30, 120.60, 31.32, 120.63) + legs(31.32, 120.63, 31.35, 120.66);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.startsWith(String.format("路线计算完成，里程%.2f公里，预计骑行用时", metres / 1000.0)));

		save(root);
		// The save toast expects new number 1, so the track table must start empty.
		assertEquals("已保存，新增路书编号：1，可以从我的-->更多-->我的记录-->路书分类中找到该路书。", ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> rows = gpxRows();
		assertEquals(1, rows.size());
		// the track runs from the start to the end through the way point, about as long as planned
		assertEquals(metres, Integer.parseInt(rows.get(0).get("DISTANCE")), metres * 0.01);
		// ROADBEARS holds the roadbook text: the departure phrase must come before the arrival at
		// way point 1, and that must come before the last sumDist entry, whose value equals the
		// saved DISTANCE column.
		String bears = rows.get(0).get("ROADBEARS");
		assertTrue(bears, bears.indexOf("从起点向东北方向出发") < bears.indexOf("到达【途经点1】")
				&& bears.indexOf("到达【途经点1】") < bears.lastIndexOf("\"sumDist\":" + rows.get(0).get("DISTANCE")));

		// Reversing recalculates the route, so the next save waits until the save button is
		// enabled again.
		root.findViewById(R.id.rt_btnReverse).performClick();
		Host.await(() -> root.findViewById(R.id.rt_btnSave).isEnabled());
		save(root);
		rows = gpxRows();
		assertEquals(2, rows.size());
		Map<String, String> back = rows.get(1);
		// an unnamed roadbook is called after its type and number
		assertEquals("路书1【返程】", back.get("NAME"));
		// Only latitudes are parsed from the stored point JSON: the reverse's start must match the
		// original's end to 1e-6, and the reverse's end must match the original's start.
		assertEquals(lat(rows.get(0).get("LASTWP")), lat(back.get("STARTWP")), 1e-6);
		assertEquals(lat(rows.get(0).get("STARTWP")), lat(back.get("LASTWP")), 1e-6);
	}

	/** Walking and driving routes, reset, and the messages of the route screen's checks. */
	@Test
	public void routeModesResetAndInputChecks() {
		MainActivity activity = Host.startApp();
		View root = openRoute(activity);
		// With no points placed, calculate and save each answer with a toast and change nothing.
		root.findViewById(R.id.rt_btnCalculate).performClick();
		assertEquals("请设置路线的始起点和终点。", ShadowToast.getTextOfLatestToast());
		root.findViewById(R.id.rt_btnSave).performClick();
		assertEquals("没有路书需要保存", ShadowToast.getTextOfLatestToast());

		EditText city = (EditText) root.findViewById(R.id.rt_txt_city);
		EditText target = (EditText) root.findViewById(R.id.rt_txt_target);
		// Search checks the city field first and then the target field, and each empty field has
		// its own message.
		city.setText("");
		root.findViewById(R.id.rt_search).performClick();
		assertEquals("请输入查询城市", ShadowToast.getTextOfLatestToast());
		city.setText("苏州");
		target.setText("");
		root.findViewById(R.id.rt_search).performClick();
		assertEquals("请输入查询地址", ShadowToast.getTextOfLatestToast());
		target.setText("火车站");
		root.findViewById(R.id.rt_search).performClick();
		// Search results arrive asynchronously, so the looper is idled before the toast is read.
		Host.idle();
		assertEquals("找到 10个 相关地点", ShadowToast.getTextOfLatestToast());
		// An unknown city with the same target yields the no-results toast.
		city.setText("无名城");
		root.findViewById(R.id.rt_search).performClick();
		Host.idle();
		assertEquals("未找到结果", ShadowToast.getTextOfLatestToast());

		place(root, R.id.rt_btnStart, 31.30, 120.60);
		place(root, R.id.rt_btnWps, 31.31, 120.61);
		place(root, R.id.rt_btnEnd, 31.32, 120.61);
		((Spinner) root.findViewById(R.id.SpinnerRouteType)).setSelection(1);
		// With the spinner at index 1, the second roadbook text must name the walking mode.
		calculate(root);
		assertTrue(roadbookTexts(root).toString(), roadbookTexts(root).get(1).contains("步行"));
		((Spinner) root.findViewById(R.id.SpinnerRouteType)).setSelection(2);
		// Index 2 switches to driving, and the third text must be the arrival at way point 1
		// followed by a driving leg.
		calculate(root);
		assertTrue(roadbookTexts(root).toString(), roadbookTexts(root).get(2).startsWith("到达【途经点1】")
				&& roadbookTexts(root).get(2).contains("行驶"));

		// Reset clears the planned route, so save again reports nothing to save, and no GPX row
		// exists.
		root.findViewById(R.id.rt_btnReset).performClick();
		root.findViewById(R.id.rt_btnSave).performClick();
		assertEquals("没有路书需要保存", ShadowToast.getTextOfLatestToast());
		assertEquals(0, gpxRows().size());
	}

	/** A hand-drawn point is joined by straight legs, named once in the roadbook, its legs in the distance. */
	@Test
	public void handDrawnPointOnceInTheRoadbookWithItsLegsInTheDistance() {
		MainActivity activity = Host.startApp();
		View root = openRoute(activity);
		place(root, R.id.rt_btnStart, 31.30, 120.60);
		place(root, R.id.rt_btnHand, 31.32, 120.62);
		place(root, R.id.rt_btnWps, 31.34, 120.64);
		place(root, R.id.rt_btnEnd, 31.36, 120.66);
		calculate(root);
		String toast = ShadowToast.getTextOfLatestToast();
		int metres = legs(31.30, 120.60, 31.32, 120.62) + legs(31.32, 120.62, 31.34, 120.64) + legs(31.34, 120.64, 31.36, 120.66);
		// The kilometre figure is cut out of the toast with a regex, and it must lie within 0.02
		// km (20 m) of the three straight-line legs summed.
		assertEquals(toast, metres / 1000.0, Double.parseDouble(toast.replaceAll(".*里程([0-9.]+)公里.*", "$1")), 0.02);
		List<String> texts = roadbookTexts(root);
		// Exactly one roadbook text names the hand point, even though two legs touch it.
		assertEquals(texts.toString(), 1, texts.stream().filter(t -> t.contains("手绘点 1")).count());
	}

	/** GPX files in the import folder are listed and imported; imported ones are skipped. */
	@Test
	public void importGpxFilesFromTheImportFolder() throws Exception {
		MainActivity activity = Host.startApp();
		View root = openRoute(activity);
		// One valid file sits in a subfolder, which the listing must reach. The other is truncated
		// and has an upper-case extension; it must still be listed, and then it must fail to
		// import.
		File lake = new File(AppConfig.IMPORT_DIR, "trip/lake.gpx");
		File broken = new File(AppConfig.IMPORT_DIR, "broken.GPX");
		lake.getParentFile().mkdirs();
		writeGpx(lake, "湖边", 31.30, 120.60, 5);
		Files.write(broken.toPath(), "<gpx><trk>".getBytes(StandardCharsets.UTF_8));

		((TabHost) root.findViewById(R.id.tabhost)).setCurrentTab(3);
		// Tab 3 holds the import panel, and refresh lists the files found under
		// AppConfig.IMPORT_DIR.
		root.findViewById(R.id.rd_import_gpx).performClick();
		root.findViewById(R.id.btn_refresh).performClick();
		ListView list = (ListView) root.findViewById(R.id.gpxfile_list);
		// importStates sorts by relative path, so the expected string has a fixed order.
		assertEquals("{broken.GPX=待导入, trip/lake.gpx=待导入}", importStates(list).toString());

		importAll(root);
		assertEquals("{broken.GPX=导入失败, trip/lake.gpx=已导入}", importStates(list).toString());
		// The notice ends with the path of the file that failed.
		assertTrue(((TextView) root.findViewById(R.id.imp_notice)).getText().toString().endsWith(broken.getPath()));
		List<Map<String, String>> rows = gpxRows();
		assertEquals(1, rows.size());
		assertEquals("湖边", rows.get(0).get("NAME"));
		// SRC keeps the source file's full path. Below, writeGpx with n = 5 steps 0.01° north per
		// point, giving four legs of about 1,112 m each (0.01 × about 111,195 m per degree). That
		// makes 4,448 m, with 8 m of slack.
		assertEquals(lake.getPath(), rows.get(0).get("SRC"));
		// four legs of 0.01° of latitude
		assertEquals(4 * 1112, Float.parseFloat(rows.get(0).get("DISTANCE")), 8);

		// A second run adds no row: the lake file is already imported, and the broken one still
		// yields nothing.
		importAll(root);
		assertEquals(1, gpxRows().size());
	}

	/**
	 * The track has 101 points at one longitude, each 0.0000899° further north, giving 100 legs of
	 * about 10.0 m (0.0000899 × 111,195). The saved distance must stay within 3 m of 1,000 m, so
	 * it may drift by no more than 0.03 m per leg.
	 */
	@Test
	public void importedGpxKeepsTheMetresOfManyShortLegs() throws Exception {
		MainActivity activity = Host.startApp();
		View root = openRoute(activity);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><gpx creator=\"test\"><trk><name>短段</name><trkseg>");
		for (int i = 0; i <= 100; i++) {
			// Minutes and seconds come from i / 60 and i % 60, so i = 100 gives 08:01:40. The %.7f
			// format keeps the tiny latitude step.
			sb.append(String.format(Locale.ROOT, "<trkpt lat=\"%.7f\" lon=\"120.6\"><time>2024-05-01T08:%02d:%02dZ</time></trkpt>",
					31.3 + i * 0.0000899, i / 60, i % 60));
		}
		File gpx = new File(AppConfig.IMPORT_DIR, "short.gpx");
		gpx.getParentFile().mkdirs();
		Files.write(gpx.toPath(), sb.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));
		((TabHost) root.findViewById(R.id.tabhost)).setCurrentTab(3);
		root.findViewById(R.id.rd_import_gpx).performClick();
		root.findViewById(R.id.btn_refresh).performClick();
		root.findViewById(R.id.btn_import).performClick();
		// Importing starts a service: the test waits until one is queued, runs it, and then awaits
		// the single row.
		Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Host.runStartedServices();
		Host.await(() -> gpxRows().size() == 1);
		// a hundred legs of about 10 m
		assertEquals(1000, Float.parseFloat(gpxRows().get(0).get("DISTANCE")), 3);
	}

	/** A roadbook on the server is loaded into the route screen by its number. */
	@Test
	public void loadCloudRoadbookByNumber() throws Exception {
		MainActivity activity = Host.startApp();
		int svrNumber = uploadRoadbook(activity);
		View root = openRoute(activity);
		((TabHost) root.findViewById(R.id.tabhost)).setCurrentTab(3);

		// An empty number and an 11-digit number, which lies beyond the int range, must both
		// produce the same input-error toast.
		enterRoadbookNumber(root, "");
		assertEquals("路书编号输入错误", ShadowToast.getTextOfLatestToast());
		enterRoadbookNumber(root, "99999999999");
		assertEquals("路书编号输入错误", ShadowToast.getTextOfLatestToast());

		enterRoadbookNumber(root, String.valueOf(svrNumber));
		// The notice text signals that loading is finished, and only then is the toast read.
		Host.await(() -> ((TextView) root.findViewById(R.id.rt_notice)).getText().toString().startsWith("路线加载完成"));
		String distance = gpxRows().get(0).get("DISTANCE");
		// The toast's kilometre figure is compared with the first GPX row's DISTANCE, formatted to
		// two decimals.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.startsWith(String.format("路线加载完成，里程%.2f公里", Integer.parseInt(distance) / 1000.0)));
		assertEquals("路书制作    编号" + svrNumber, activity.getTitle().toString());
		assertTrue(root.findViewById(R.id.rt_btnNav).isEnabled());
	}

	/** A local roadbook's detail: days split at the tent, shown on the map, edited. */
	@Test
	public void roadbookDetailSplitsDaysAndEdits() {
		MainActivity activity = Host.startApp();
		View root = openRoute(activity);
		place(root, R.id.rt_btnStart, 31.30, 120.60);
		// The tent lies exactly half way in both latitude and longitude, which splits the route
		// into days D1 and D2.
		place(root, R.id.rt_btnTent, 31.40, 120.70);
		place(root, R.id.rt_btnEnd, 31.50, 120.80);
		calculate(root);
		save(root);

		activity.showLocalTrackList();
		Host.idle();
		View list = activity.getSupportFragmentManager().findFragmentByTag(LocalTrackListFragment.getFTag()).getView();
		((TabHost) list.findViewById(R.id.queryTabhost)).setCurrentTab(1);
		Host.idle();
		ListView tracks = (ListView) list.findViewById(R.id.tr_list);
		// the list's rows come from a loader on a worker thread
		Host.await(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() > 1);
		// The first row is clicked, and awaitDetail waits for the local detail rather than the web
		// one.
		shadowOf(tracks).performItemClick(0);
		View detail = awaitDetail(activity, false);

		ListView days = (ListView) detail.findViewById(R.id.tent_list);
		Map<?, ?> d1 = (Map<?, ?>) days.getAdapter().getItem(0);
		Map<?, ?> d2 = (Map<?, ?>) days.getAdapter().getItem(1);
		assertEquals("D1", d1.get("number"));
		assertEquals("D2", d2.get("number"));
		// Each day's text must equal AppUtils.getFormatedDistance applied to half of this saved
		// total.
		int total = Integer.parseInt(gpxRows().get(0).get("DISTANCE"));
		String firstDay = (String) d1.get("distance");
		String secondDay = (String) d2.get("distance");
		// the tent lies half way: both days are half the route
		assertEquals(AppUtils.getFormatedDistance(total / 2f), firstDay);
		assertEquals(firstDay, secondDay);

		CheckBox onMap = (CheckBox) detail.findViewById(R.id.chk_showGpxDetail);
		// The checkbox adds track 1 to the app's set of tracks shown on the map, and a second
		// click removes it.
		onMap.performClick();
		assertTrue(activity.app.getGpxShowingTracks().contains(1));
		onMap.performClick();
		assertFalse(activity.app.getGpxShowingTracks().contains(1));

		// Edit reopens the route screen with the roadbook loaded. Its tag becomes current, the
		// title carries local number 1, and the list holds one entry.
		detail.findViewById(R.id.rt_btn_edit).performClick();
		Host.idle();
		assertEquals(RouteFragment.getFTag(), activity.currentTag);
		assertEquals("路书制作    编号1", activity.getTitle().toString());
		View edit = current(activity).getView();
		assertEquals(1, ((ListView) edit.findViewById(android.R.id.list)).getAdapter().getCount());
		assertTrue(((TextView) edit.findViewById(R.id.rt_notice)).getText().toString().startsWith("路线加载完成"));
	}

	/** The server copy of one's roadbook is made private, deleted, and imported. */
	@Test
	public void cloudRoadbookDetailPrivateDeleteImport() throws Exception {
		MainActivity activity = Host.startApp();
		int svrNumber = uploadRoadbook(activity);
		// The true flag requests the server copy by its number, so the detail awaited is the web
		// one.
		activity.showGpxTrackDetail(ActivityType.GPX.toInt(), svrNumber, true);
		View web = awaitDetail(activity, true);

		TextView status = (TextView) web.findViewById(R.id.td_btnDelTtrack);
		assertEquals("设为私有", status.getText().toString());
		// The status button toggles visibility. After the success toast its label flips, and the
		// server record, fetched over HTTP by serverTrack, reads PRIVATE.
		status.performClick();
		Host.await(() -> "更新成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("设为公开", status.getText().toString());
		assertEquals(ItemStatus.PRIVATE.toString(), serverTrack(svrNumber).getString("avStatus"));

		// Delete asks for confirmation; confirming it makes the server record the track as
		// DELETED.
		web.findViewById(R.id.td_btnDeleteTtrack).performClick();
		Host.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.await(() -> ShadowToast.showedToast("删除成功！"));
		assertEquals(ItemStatus.DELETED.toString(), serverTrack(svrNumber).getString("avStatus"));

		activity.showGpxTrackDetail(ActivityType.GPX.toInt(), svrNumber, true);
		web = awaitDetail(activity, true);
		// Toasts are reset so that the assertion reads the import's own toast.
		ShadowToast.reset();
		web.findViewById(R.id.td_btnImport).performClick();
		assertEquals("导入任务已提交,您可以在 菜单-->我的记录-->路书 列表中找到导入到路线。", ShadowToast.getTextOfLatestToast());
		// The import finishes inside a started service. The new second row copies the first row's
		// distance and has SVRNUMBER 0.
		Host.runStartedServices();
		List<Map<String, String>> rows = gpxRows();
		assertEquals(2, rows.size());
		assertEquals(rows.get(0).get("DISTANCE"), rows.get(1).get("DISTANCE"));
		assertEquals("0", rows.get(1).get("SVRNUMBER"));
	}

	/**
	 * Navigation along a saved roadbook speaks its start, the way point's roadbook text and the
	 * end as the fixes come in, shows them on the recording screen, and pauses, mutes and stops
	 * from there.
	 */
	@Test
	@Config(shadows = { DeviceBroadcasts.class, MonitorOnItsThread.class }, instrumentedPackages = { "com.elderix.mb.android.EldeRixApplication",
			"com.elderix.mb.android.beans", "com.elderix.mb.android.content_providers", "com.elderix.mb.android.receivers",
			"com.elderix.mb.android.service", "com.elderix.mb.android.ui", "com.elderix.mb.android.utils", "unnamed" })
	public void navigationSpeaksRoadbookAndIsControlledFromRecordingScreen() {
		MainActivity activity = Host.startApp();
		// The engine must report ready before navigation starts to speak.
		TextToSpeech tts = startTts();
		View root = openRoute(activity);
		// The points are 0.0007° of latitude apart, about 78 m (0.0007 × 111,195 ≈ 77.8). That is
		// the leg length spoken after the way point below.
		place(root, R.id.rt_btnStart, 31.3000, 120.6000);
		place(root, R.id.rt_btnWps, 31.3007, 120.6000);
		place(root, R.id.rt_btnEnd, 31.3014, 120.6000);
		calculate(root);
		save(root);
		String distance = gpxRows().get(0).get("DISTANCE");

		// Running the started navigation service switches to the recording fragment. The first
		// spoken text names the roadbook and its full length in the saved metres.
		root.findViewById(R.id.rt_btnNav).performClick();
		Host.runStartedServices();
		assertEquals("com.elderix.track_fragment", activity.currentTag);
		assertTrue(shadowOf(tts).getSpokenTextList().toString(),
				shadowOf(tts).getSpokenTextList().get(0).startsWith("导航开始路线路书1,全程" + distance + "米"));

		TextView info = (TextView) activity.findViewById(R.id.txt_nav_info);
		List<String> shown = new ArrayList<String>();
		// Every text set on the info view is recorded, so a message that is quickly replaced can
		// still be checked.
		info.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		// Fixes follow the cached roadbook's own track points, 61 seconds apart, and then one more
		// at its last way point.
		TrackRecord roadbook = activity.app.getTrackCache().get(1);
		for (Waypoint_bean wb : roadbook.getTrackBean().getTrkseg()) {
			fix(activity, wb.getLatitude(), wb.getLongitude(), 61);
		}
		fix(activity, roadbook.getTrackBean().getLastWp().getWb().getLatitude(), roadbook.getTrackBean().getLastWp().getWb().getLongitude(), 61);
		String wayPoint = "到达【途经点1】 \n向北方向出发,然后骑行78米";
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		// Both the way point text and the arrival near the end must be spoken, the former before
		// the last arrival message. The way point text must also have appeared on screen.
		assertTrue(spoken.toString(), spoken.contains(wayPoint) && spoken.contains("到达终点位置附近"));
		assertTrue(spoken.toString(), spoken.indexOf(wayPoint) < spoken.lastIndexOf("到达终点位置附近"));
		assertTrue(shown.toString(), shown.contains(wayPoint));

		// Pause sets the info text at once, but its speech is awaited because it can come later.
		activity.findViewById(R.id.navi_btnPause).performClick();
		assertEquals("导航暂停", info.getText().toString());
		Host.await(() -> shadowOf(tts).getSpokenTextList().contains("导航暂停"));
		activity.findViewById(R.id.navi_btnPause).performClick();
		assertEquals("导航继续", info.getText().toString());
		assertEquals("导航继续", shadowOf(tts).getLastSpokenText());

		ImageButton voice = (ImageButton) activity.findViewById(R.id.navi_btnSpeech);
		voice.performClick();
		// The drawable's source resource shows whether the button currently shows the muted or the
		// voiced icon.
		assertEquals(R.drawable.icon_novoice, shadowOf(voice.getDrawable()).getCreatedFromResId());
		voice.performClick();
		assertEquals(R.drawable.icon_voice, shadowOf(voice.getDrawable()).getCreatedFromResId());

		// Stop asks for confirmation; confirming it stops QNaviSvc, clears naviActive and hides
		// the navigation controls.
		activity.findViewById(R.id.navi_btnStop).performClick();
		Host.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(QNaviSvc.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertFalse(activity.app.naviActive);
		assertEquals(View.GONE, activity.findViewById(R.id.ll_Navi_control).getVisibility());
	}

	/** Fixes that leave the roadbook make the navigation check the route, then warn off route. */
	@Test
	@Config(shadows = { DeviceBroadcasts.class, MonitorOnItsThread.class }, instrumentedPackages = { "com.elderix.mb.android.EldeRixApplication",
			"com.elderix.mb.android.beans", "com.elderix.mb.android.content_providers", "com.elderix.mb.android.receivers",
			"com.elderix.mb.android.service", "com.elderix.mb.android.ui", "com.elderix.mb.android.utils", "unnamed" })
	public void navigationWarnsOffRoute() {
		MainActivity activity = Host.startApp();
		TextToSpeech tts = startTts();
		View root = openRoute(activity);
		place(root, R.id.rt_btnStart, 31.3000, 120.6000);
		place(root, R.id.rt_btnEnd, 31.3007, 120.6000);
		calculate(root);
		save(root);
		root.findViewById(R.id.rt_btnNav).performClick();
		Host.runStartedServices();

		Waypoint_bean start = activity.app.getTrackCache().get(1).getTrackBean().getStartWp().getWb();
		// Two fixes at the roadbook's start, 8 seconds apart, come before the moves away from it.
		fix(activity, start.getLatitude(), start.getLongitude(), 8);
		fix(activity, start.getLatitude(), start.getLongitude(), 8);
		TextView info = (TextView) activity.findViewById(R.id.txt_nav_info);
		// eastwards, away from the roadbook, a minute apart
		for (int i = 1; i <= 4 && !info.getText().toString().contains("偏离设定路线"); i++) {
			// Step i puts a fix 0.005° × i east of the start, each step about 475 m at latitude
			// 31.3 (0.005 × 111,195 × cos 31.3°), 61 seconds after the last fix. A second fix
			// follows 0.001° (about 95 m) further east, 8 seconds later. At most four steps run,
			// and the loop stops as soon as the warning shows.
			fix(activity, start.getLatitude(), start.getLongitude() + i * 0.005, 61);
			fix(activity, start.getLatitude(), start.getLongitude() + i * 0.005 + 0.001, 8);
		}
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		assertTrue(spoken.toString(), spoken.contains("正在检查导航路线..."));
		assertTrue(info.getText().toString(), info.getText().toString().contains("偏离设定路线"));
	}

	/** Simulated navigation plays the roadbook back and the navigation speaks along it. */
	@Test
	@Config(shadows = { DeviceBroadcasts.class, MonitorOnItsThread.class }, instrumentedPackages = { "com.elderix.mb.android.EldeRixApplication",
			"com.elderix.mb.android.beans", "com.elderix.mb.android.content_providers", "com.elderix.mb.android.receivers",
			"com.elderix.mb.android.service", "com.elderix.mb.android.ui", "com.elderix.mb.android.utils", "unnamed" })
	public void simulatedNavigationSpeaksAlongThePlayback() {
		MainActivity activity = Host.startApp();
		TextToSpeech tts = startTts();
		View root = openRoute(activity);
		// The way point lies 0.003° north of the start. The end lies 0.003° north and 0.003° east
		// of the way point, about 333.6 m north and 285.1 m east (scaled by cos 31.3°), so about
		// 439 m, the leg spoken below.
		place(root, R.id.rt_btnStart, 31.3000, 120.6000);
		place(root, R.id.rt_btnWps, 31.3030, 120.6000);
		place(root, R.id.rt_btnEnd, 31.3060, 120.6030);
		calculate(root);
		save(root);
		String distance = gpxRows().get(0).get("DISTANCE");

		root.findViewById(R.id.rt_btnSNav).performClick();
		Host.runStartedServices();
		// Simulated navigation opens the playback fragment, and the test waits for the spoken end
		// of the simulation.
		assertEquals("com.elderix.Playback_fragment", activity.currentTag);
		Host.await(() -> shadowOf(tts).getSpokenTextList().contains("模拟结束"));
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		assertTrue(spoken.toString(), spoken.contains("模拟开始"));
		// no "导航开始" in a simulation
		assertTrue(spoken.toString(), spoken.stream().anyMatch(t -> t.startsWith("路线路书1,全程" + distance + "米")));
		assertTrue(spoken.toString(), spoken.contains("到达【途经点1】 \n向东北方向出发,然后骑行439米"));
	}

	// ---------------------------------------------------------------------------------------

	private static View openRoute(MainActivity activity) {
		activity.showRoute(0);
		Host.idle();
		return current(activity).getView();
	}

	/**
	 * Looks the route fragment up by its tag; the result is null when that fragment is not
	 * attached.
	 */
	private static Fragment current(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentByTag(RouteFragment.getFTag());
	}

	/** Pans the map to the point (as a drag does) and taps the point button. */
	private static void place(View root, int button, double lat, double lng) {
		// A new status is built from the current one with only the target replaced, which keeps
		// the zoom and the other settings. Idling then lets the map apply the status before the
		// button is tapped.
		MapView map = (MapView) root.findViewById(R.id.tm_bmapView);
		MapStatus s = map.getMap().getMapStatus();
		map.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder(s).target(new LatLng(lat, lng)).build()));
		Host.idle();
		root.findViewById(button).performClick();
	}

	/** Metres of one leg as the route search stand-in measures it. */
	private static int legs(double lat1, double lng1, double lat2, double lng2) {
		// Math.round yields a long, which is narrowed to int whole metres per leg.
		return (int) Math.round(Places.distance(lat1, lng1, lat2, lng2));
	}

	/**
	 * Clicking calculate is followed by a wait until save is enabled and the latest toast no
	 * longer starts with the in-progress message, so the summary can be read next.
	 */
	private static void calculate(View root) {
		root.findViewById(R.id.rt_btnCalculate).performClick();
		// the summary is posted from the overlay's worker thread after saving is enabled
		Host.await(() -> root.findViewById(R.id.rt_btnSave).isEnabled()
				&& !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("正努力"));
	}

	private static void save(View root) {
		// Resetting first stops an earlier save's toast from ending the wait at once.
		// String.valueOf turns a missing toast into "null", which never matches. Started services
		// run on each poll.
		ShadowToast.reset();
		root.findViewById(R.id.rt_btnSave).performClick();
		Host.await(() -> {
			Host.runStartedServices();
			return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存");
		});
	}

	/** The road-book texts on the 路点 tab. */
	private static List<String> roadbookTexts(View root) {
		TabHost tabs = (TabHost) root.findViewById(R.id.tabhost);
		// Tab 2 is selected to read its list, and tab 0 is restored afterwards.
		tabs.setCurrentTab(2);
		ListAdapter adapter = ((ListView) root.findViewById(R.id.fm_list)).getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Titles are trimmed, and a row without a title gives the text "null".
			texts.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get("title")).trim());
		}
		tabs.setCurrentTab(0);
		return texts;
	}

	/**
	 * Clicking import queues a service. The helper waits for it, runs it, and returns only once
	 * the button is enabled again.
	 */
	private static void importAll(View root) {
		View button = root.findViewById(R.id.btn_import);
		Application app = RuntimeEnvironment.getApplication();
		button.performClick();
		Host.await(() -> shadowOf(app).peekNextStartedService() != null);
		Host.runStartedServices();
		Host.await(() -> button.isEnabled());
	}

	private static Map<String, String> importStates(ListView list) {
		// A TreeMap keeps keys sorted, so toString lists files in path order whatever the
		// adapter's order. Removing the folder prefix leaves relative paths such as trip/lake.gpx.
		Map<String, String> states = new java.util.TreeMap<String, String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			states.put(((String) row.get("fileName")).replace(AppConfig.IMPORT_DIR, ""), (String) row.get("imported"));
		}
		return states;
	}

	private static void writeGpx(File f, String name, double lat, double lng, int n) throws Exception {
		// Writes n points starting at lat and lng, each 0.01° further north, with elevation 10 + i
		// and minute i of the hour; n = 5 therefore gives four legs.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><gpx creator=\"test\"><trk><name>" + name + "</name><trkseg>");
		for (int i = 0; i < n; i++) {
			sb.append(String.format(Locale.ROOT, "<trkpt lat=\"%.5f\" lon=\"%.5f\"><ele>%d</ele><time>2024-05-01T08:%02d:00Z</time></trkpt>",
					lat + i * 0.01, lng, 10 + i, i));
		}
		sb.append("</trkseg></trk></gpx>");
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The GPX rows of the track table, oldest first. */
	private static List<Map<String, String>> gpxRows() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Only rows whose TYPE is GPX are read, ordered by _id. Every column is copied as a string
		// for the caller to parse, and try-with-resources closes the cursor.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TrackProvider.URI_TRACKS, null,
				"TYPE = ?", new String[] { ActivityType.GPX.toString() }, "_id")) {
			while (c.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.put(c.getColumnName(i), c.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Returns the latitude of a stored point JSON; a parse failure becomes an AssertionError
	 * carrying the raw text.
	 */
	private static double lat(String wpJson) {
		try {
			return new JSONObject(wpJson).getDouble("latitude");
		} catch (Exception e) {
			throw new AssertionError(wpJson, e);
		}
	}

	/**
	 * Opens the load dialog, fills its text field and confirms. Idling before and after lets the
	 * dialog appear and its result be handled.
	 */
	private static void enterRoadbookNumber(View root, String number) {
		root.findViewById(R.id.map_btnLoadRoadbook).performClick();
		Host.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		findEdit(dialog.getWindow().getDecorView()).setText(number);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/**
	 * Searches depth-first and returns the first EditText in child order, or null when there is
	 * none.
	 */
	private static EditText findEdit(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	/**
	 * A user registered on the server stand-in logs in, plans and saves a roadbook and uploads it
	 * from its detail; returns the server number.
	 */
	private static int uploadRoadbook(MainActivity activity) throws Exception {
		// The password is posted as its MD5 hash from AppUtils, while the login form below
		// receives the plain password.
		post(RestMethods.USER_P_REGIST, "{\"mail\":\"rider@example.com\",\"userName\":\"rider\",\"account\":\"rider\",\"password\":\""
				+ AppUtils.getMD5Str("secret1") + "\"}");
		activity.showLogin();
		Host.idle();
		View login = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.getFTag()).getView();
		((EditText) login.findViewById(R.id.loginAccount)).setText("rider@example.com");
		((EditText) login.findViewById(R.id.loginPassword)).setText("secret1");
		login.findViewById(R.id.btnLogin).performClick();
		// Login counts as done once the session holds a user with a positive id, and the services
		// it started are then run.
		Host.await(() -> activity.app.userSession.getUserbean().getId() > 0);
		Host.runStartedServices();

		View root = openRoute(activity);
		place(root, R.id.rt_btnStart, 31.30, 120.60);
		place(root, R.id.rt_btnEnd, 31.35, 120.65);
		calculate(root);
		save(root);
		// The false flag opens local roadbook 1, the one just saved.
		activity.showGpxTrackDetail(ActivityType.GPX.toInt(), 1, false);
		View detail = awaitDetail(activity, false);
		ShadowToast.reset();
		detail.findViewById(R.id.td_btnUploadTtrack).performClick();
		Host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上传成功！云编号："));
		Host.runStartedServices();
		// The server number is parsed from the digits after the fixed prefix of the upload toast.
		return Integer.parseInt(ShadowToast.getTextOfLatestToast().substring("上传成功！云编号：".length()));
	}

	private static View awaitDetail(MainActivity activity, boolean web) {
		// Started services run on each poll. The fragment must be resumed and its
		// EXTRA_WEB_REQUEST argument must match web, so a detail of the other kind is never taken.
		Host.await(() -> {
			Host.runStartedServices();
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag(GpxDetailFragment.getFTag());
			return f != null && f.isResumed() && f.getArguments().getBoolean(AppConfig.EXTRA_WEB_REQUEST) == web;
		});
		return activity.getSupportFragmentManager().findFragmentByTag(GpxDetailFragment.getFTag()).getView();
	}

	private static JSONObject serverTrack(int svrNumber) throws Exception {
		// Fetches the track by its number and returns the object stored under
		// AppConfig.SIGN_KEY_JOKEY.
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.SERVER_URL + RestMethods.TRACK_G_FIND_BY_ID + svrNumber).openConnection();
		return new JSONObject(read(c)).getJSONObject(AppConfig.SIGN_KEY_JOKEY);
	}

	private static String post(String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.SERVER_URL + path).openConnection();
		// Writing a body after setDoOutput makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		return read(c);
	}

	private static String read(HttpURLConnection c) throws Exception {
		// Codes of 400 and above are read from the error stream, because getInputStream throws for
		// them.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The device's speech engine: installed, and reporting itself ready to the app. */
	private static TextToSpeech startTts() {
		// Registering a resolve info for the TTS service intent makes the package manager report
		// an installed engine.
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "com.example.tts";
		engine.serviceInfo.name = "Engine";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
		// The app must already have created its TextToSpeech, taken here as the last instance;
		// onInit with SUCCESS is then called by hand.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(tts);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	/**
	 * A GPS fix at the point, secondsLater after the last one, moving at 10 m/s; then the navigation
	 * gets a little over a second of real time, its check interval. The tests that feed fixes
	 * instrument the app's packages (as RecordingTest does), so the app reads the device clock.
	 */
	private static void fix(MainActivity activity, double lat, double lng, int secondsLater) {
		// Idling the main looper for secondsLater runs due tasks and moves the clock, which the
		// fix's time and elapsed time then read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsLater));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setSpeed(10);
		l.setAccuracy(5);
		l.setTime(ShadowSystem.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Host.runStartedServices();
		// This wait counts real nanoseconds, 1.3 s in all, not the looper's clock.
		long end = System.nanoTime() + 1300000000L;
		Host.await(() -> System.nanoTime() > end);
	}
}
