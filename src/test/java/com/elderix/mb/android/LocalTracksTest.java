/*
 * Drives the app's local track pages end to end under Robolectric. Each test fills the track
 * provider directly with insertTrack and insertTag, starts the app, and works the list, detail,
 * footmark and map tabs through real clicks and dialogs. It then checks provider rows, written
 * files or toasts. The helpers build on each other: openDetail uses openList and openRow, while
 * confirm and footmarkMenu act on the latest dialog, so one must already be open. Started services
 * are run with Host.runStartedServices, and results that arrive from other threads are polled with
 * Host.await.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.elderix.mb.android.beans.basic.Media;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.ui.fragments.GpxDetailFragment;
import com.elderix.mb.android.ui.fragments.LoginFragment;
import com.elderix.mb.android.ui.fragments.TrackDetailFragment;
import com.elderix.mb.android.ui.fragments.TrackMapFragment;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.DbExporter;
import com.elderix.mb.android.utils.server.RestMethods;

import unnamed.ActivityType;
import unnamed.ItemStatus;
import unnamed.MediaType;
import unnamed.RecordStatus;
import unnamed.ShareStatus;
import unnamed.TrackRecord;

/** The local tracks, their detail, edits, tags, export, footmarks, map tools, upload and share. */
@RunWith(RobolectricTestRunner.class)
public class LocalTracksTest {

	/**
	 * Stores a finished track as TrackDbServiceBackground.saveTrack does: the row, then the
	 * track's content files (TrackRecord.saveContent / saveBearContent). Its points are written
	 * as LocationService writes them, 111 m and a minute apart, every third one a left turn.
	 */
	static int insertTrack(String name, ActivityType type, long start, int points) {
		// The waypoints are fed to the record one by one, so its bean works out the end time and
		// distance that the row copies further down.
		TrackRecord tr = new TrackRecord();
		tr.startNewTrack(type);
		for (int i = 0; i < points; i++) {
			// For point i: latitude 39.9 + i*0.001, bearDist 111*(i%3), time start + i minutes,
			// sumDist 111*i. With 7 points the turns fall at i = 2 and 5, and sumDist ends at 666
			// m, the "0.67" km the list test expects.
			tr.setLastWp(String.format(Locale.US,
					"{\"latitude\":%.4f,\"longitude\":116.3,\"bearDist\":%d%s,\"time\":%d,\"distance\":%d,\"sumDist\":%d,\"speed\":6.66}",
					39.9 + i * 0.001, 111 * (i % 3), i % 3 == 2 ? ",\"turnFlag\":\"TURNLEFT\"" : "", start + i * 60000L,
					i == 0 ? 0 : 111, 111 * i));
		}
		ContentValues values = new ContentValues();
		values.put("NAME", name);
		values.put("TYPE", type.toString());
		values.put("STATUS", RecordStatus.FINISHED.toInt());
		values.put("AV_STATUS", ItemStatus.ACTIVE.toInt());
		values.put("START_TIME", start);
		values.put("CREATE_TIME", start);
		// Read only after the loop, so the bean already holds the last point's time and the summed
		// distance.
		values.put("END_TIME", tr.getTrackBean().getEndTime());
		values.put("DISTANCE", tr.getTrackBean().getDistance());
		values.put("STARTWP", tr.getStartJsonWp());
		values.put("LASTWP", tr.getLastJsonWp());
		values.put("LAST_UPDATETIME", System.currentTimeMillis());
		// The provider assigns the id, which is cast to int and set on the bean before any content
		// is saved, so the saved content goes with the inserted row.
		tr.getTrackBean().setTrackId((int) ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(TrackProvider.URI_TRACKS, values)));
		// Must follow the insert: the bean needs the row's id by this point.
		tr.saveContent();
		tr.saveBearContent();
		return tr.getTrackBean().getTrackId();
	}

	/** Tags a track as TrackDbServiceBackground.insertCategories does. */
	static void insertTag(String tag, int trackId) {
		ContentValues values = new ContentValues();
		// Only the tag and track columns are set; T2COL3 stays unset, which is why tags() reports
		// a fresh tag as "周末:null".
		values.put("T2COL1", tag);
		values.put("T2COL2", trackId);
		RuntimeEnvironment.getApplication().getContentResolver().insert(TrackProvider.URI_CATEGORY, values);
	}

	/**
	 * Reads one column of the track row with this id as a string; the row must exist, since the
	 * cursor is read straight after moveToFirst.
	 */
	static String column(String col, int id) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TrackProvider.URI_TRACKS,
				new String[] { col }, "_id=?", new String[] { String.valueOf(id) }, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	/** The CATEGORY rows of a track as "tag:status". */
	static List<String> tags(int id) {
		List<String> out = new ArrayList<String>();
		// Sorting by T2COL1 puts the tag names in order, so the callers can compare the result
		// against a fixed list.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TrackProvider.URI_CATEGORY,
				new String[] { "T2COL1", "T2COL3" }, "T2COL2=?", new String[] { String.valueOf(id) }, "T2COL1")) {
			while (c.moveToNext())
				out.add(c.getString(0) + ":" + c.getString(1));
		}
		return out;
	}

	/** The track names the list shows (the loader answers from its own thread). */
	static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		// The adapter is checked on every pass because the loader may not have set one yet; an
		// empty result then simply means nothing has loaded.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.trakList_tv_name);
			// Rows without the name view, such as the list's footer, are skipped, so only track
			// rows are counted.
			if (name != null)
				out.add(name.getText().toString());
		}
		return out;
	}

	/**
	 * Runs the main looper first, then keeps polling until the shown names equal the expected ones
	 * exactly, in order and in number.
	 */
	static void awaitNames(ListView list, String... expected) {
		Host.idle();
		Host.await(() -> names(list).equals(Arrays.asList(expected)));
	}

	/** Opens the local list from the statistics home's history button. */
	static ListView openList(MainActivity activity) {
		// The click builds the list page on the main looper, so idle must run before tr_list can
		// be found.
		activity.findViewById(R.id.btn_more_history).performClick();
		Host.idle();
		return (ListView) activity.findViewById(R.id.tr_list);
	}

	/** Taps row position of the list and waits for the detail page (tag) of that track. */
	static void openRow(MainActivity activity, ListView list, int position, String tag) {
		// Count must exceed position + 1 because the list carries a footer row after the tracks;
		// with one track, position 0 needs a count of 2.
		Host.await(() -> list.getAdapter().getCount() > position + 1);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Opening a row may start services that load the track, so they are run before waiting for
		// the page.
		Host.runStartedServices();
		Host.await(() -> tag.equals(activity.currentTag));
		TextView summary = (TextView) activity.findViewById(R.id.td_track_sumary);
		// The page counts as ready only once the summary text is filled in, not merely once the
		// fragment tag is current.
		Host.await(() -> summary.getText().length() > 0);
	}

	/** From the app's start to the detail of the newest track of the list. */
	static MainActivity openDetail() {
		MainActivity activity = Host.startApp();
		Host.runStartedServices();
		openRow(activity, openList(activity), 0, TrackDetailFragment.getFTag());
		// Openers also wait for the distance field, which is filled later than the summary.
		TextView distance = (TextView) activity.findViewById(R.id.td_textView_Distance1);
		Host.await(() -> distance.getText().length() > 0);
		return activity;
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric keeps the most recently shown dialog; the cast assumes the page opened an
	 * AlertDialog.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * A null input just presses OK, as with date pickers or delete prompts; otherwise the dialog's
	 * custom view is taken to be the EditText and filled first.
	 */
	static void confirm(String input) {
		AlertDialog dialog = dialog();
		if (input != null)
			((EditText) shadowOf(dialog).getView()).setText(input);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** Long-presses the footmark row at position and picks item of its context menu. */
	static void footmarkMenu(ListView footmarks, int position, String item) {
		// Scrolls the row into view, since getChildAt only reaches visible children; the child
		// index is the position minus the first visible position.
		footmarks.setSelection(position);
		Host.await(() -> footmarks.getFirstVisiblePosition() <= position && position <= footmarks.getLastVisiblePosition());
		footmarks.showContextMenuForChild(footmarks.getChildAt(position - footmarks.getFirstVisiblePosition()));
		Host.idle();
		// Robolectric shows the context menu as a dialog, so the items are read from the latest
		// dialog's list and matched by their text.
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (item.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(dialog()).clickOnItem(i);
				Host.idle();
				return;
			}
		}
		// Failing loudly here keeps a renamed menu item from silently skipping the rest of a test.
		throw new AssertionError("no menu item " + item);
	}

	/** The pictures of the track's footmarks as its MD_WPS column holds them. */
	static List<Media> medias(int id) {
		List<Media> out = new ArrayList<Media>();
		// Only the MD_WPS column is passed to the record, so its bean holds just the footmarks
		// with media; null entries are passed over.
		for (Waypoint_bean wb : new TrackRecord(null, null, null, column("MD_WPS", id)).getTrackBean().getMdWps()) {
			if (wb != null)
				out.addAll(wb.getMedias());
		}
		return out;
	}

	/** Waits until the detail page has drawn its track and markers (TrackMapFragment.drawTrack runs on its own thread). */
	static void awaitTrackDrawn(MainActivity activity) throws Exception {
		// The field reads below need this fragment to be a TrackMapFragment, since that class
		// declares both private fields.
		Object page = activity.getSupportFragmentManager().findFragmentByTag(TrackDetailFragment.getFTag());
		java.lang.reflect.Field drawable = TrackMapFragment.class.getDeclaredField("canDrawTrack");
		java.lang.reflect.Field drawing = TrackMapFragment.class.getDeclaredField("isDrawingTrack");
		drawable.setAccessible(true);
		drawing.setAccessible(true);
		// Drawing is over once canDrawTrack and isDrawingTrack are both false.
		Host.await(() -> {
			try {
				return !drawable.getBoolean(page) && !drawing.getBoolean(page);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	static int drawableOf(ImageButton button) {
		// Gives the resource id the button's current drawable came from, so a toggle's state can
		// be compared against R.drawable ids.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** Calls the server stand-in's HTTP API; returns the reply. */
	static String http(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.SERVER_URL + path).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(json.getBytes("UTF-8"));
		}
		// Status codes of 400 and above are read from the error stream, so the caller gets the
		// body of a refusal as well as of a success.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void listFiltersByDateTypeRouteAndTagsAndOpensTheDetail() {
		long now = System.currentTimeMillis();
		// Taking the later of the first of the month and one hour ago keeps "recent" inside this
		// month, even in the first hour of the month.
		long recent = Math.max(AppUtils.getFirstDayOfTheMonth(), now - 3600000L);
		int ride = insertTrack("晨骑", ActivityType.BIKE, recent, 7);
		int hike = insertTrack("徒步", ActivityType.HIKE, recent, 4);
		// Ninety days back falls outside this month, so this ride only shows once the date range
		// is widened.
		int old = insertTrack("旧骑", ActivityType.BIKE, now - 90L * 24 * 3600000L, 4);
		// A GPX track is left out of the tracks tab and shows only under the roadbooks tab.
		insertTrack("川藏线", ActivityType.GPX, recent, 4);
		insertTag("周末", ride);
		insertTag("周末", hike);
		insertTag("山路", hike);
		insertTag("山路", old);
		// the ride went 400 m uphill and climbed 35 m
		ContentValues climb = new ContentValues();
		// The replace adds an upDist of 400 m at the start of the stored JSON, which the detail
		// page later shows as "0.40" km.
		climb.put("LASTWP", column("LASTWP", ride).replace("{", "{\"upDist\":400,"));
		climb.put("EUP", 35);
		RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(TrackProvider.URI_TRACKS, ride), climb, null, null);
		MainActivity activity = Host.startApp();
		Host.runStartedServices();
		ListView list = openList(activity);

		// this month's rides, then all of them, then the hikes
		activity.findViewById(R.id.st_btn_query).performClick();
		// With the spinners at their starting values only this month's ride is listed: the hike
		// has another type and the old ride is too old.
		awaitNames(list, "晨骑");
		((Spinner) activity.findViewById(R.id.St_SpinnerDateRange)).setSelection(2);
		// Range choice 2 covers all dates, which brings in the 90-day-old ride.
		awaitNames(list, "旧骑", "晨骑");
		((Spinner) activity.findViewById(R.id.St_SpinnerTrackType)).setSelection(1);
		// Type choice 1 is the hike type; this agrees with the edit test, where choice 1 saves
		// HIKE.
		awaitNames(list, "徒步");
		// the roadbooks tab
		TabHost tabs = (TabHost) activity.findViewById(R.id.queryTabhost);
		tabs.setCurrentTab(1);
		awaitNames(list, "川藏线");
		// the tags tab: tracks with any of the chosen tags, then with all of them
		tabs.setCurrentTab(2);
		GridView grid = (GridView) activity.findViewById(R.id.cate_list);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each matching cell is clicked once, which checks both tags.
			if (Arrays.asList("周末", "山路").contains(grid.getAdapter().getItem(i)))
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		}
		activity.findViewById(R.id.btn_CateQuery).performClick();
		// In "any" mode, 周末 matches the ride and the hike, and 山路 matches the hike and the old
		// ride, so three tracks show.
		awaitNames(list, "旧骑", "徒步", "晨骑");
		activity.findViewById(R.id.catesQuery_j).performClick();
		activity.findViewById(R.id.btn_CateQuery).performClick();
		// Only the hike carries both tags, so the "all" mode leaves it alone.
		awaitNames(list, "徒步");

		// a roadbook opens its roadbook detail
		tabs.setCurrentTab(1);
		awaitNames(list, "川藏线");
		openRow(activity, list, 0, GpxDetailFragment.getFTag());
		assertTrue(activity.getTitle().toString().endsWith("川藏线"));

		// a ride opens its detail with its statistics and footmarks
		activity.onBackPressed();
		Host.idle();
		tabs = (TabHost) activity.findViewById(R.id.queryTabhost);
		tabs.setCurrentTab(0);
		((Spinner) activity.findViewById(R.id.St_SpinnerTrackType)).setSelection(0);
		list = (ListView) activity.findViewById(R.id.tr_list);
		awaitNames(list, "旧骑", "晨骑");
		// Row 1 is the recent ride, after the old one.
		openRow(activity, list, 1, TrackDetailFragment.getFTag());
		Host.await(() -> text(activity, R.id.td_textView_Distance1).length() > 0);
		// 666 m summed over 7 points, shown in km to two places.
		assertEquals("0.67", text(activity, R.id.td_textView_Distance1));
		assertEquals("骑行", text(activity, R.id.td_textView_trackType));
		// the rides' best uphill distance is this ride's
		assertEquals("0.40", text(activity, R.id.td_textView_Up1));
		assertEquals("0.40", text(activity, R.id.td_textView_Up3));
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
		((CheckBox) activity.findViewById(R.id.fm_chk_pic)).performClick();
		Host.idle();
		ListView footmarks = (ListView) activity.findViewById(R.id.fm_list);
		// start, the two turns and the end
		assertEquals(4, footmarks.getAdapter().getCount());
		assertEquals("提示: 长按可显示编辑项", text(activity, R.id.fm_notice));
	}

	@Test
	public void nameCommentAndTypeAreEditedAndSaved() {
		int id = insertTrack("晨骑", ActivityType.BIKE, System.currentTimeMillis() - 3600000L, 5);
		MainActivity activity = openDetail();
		((EditText) activity.findViewById(R.id.td_edit_Name)).setText("夜骑");
		((EditText) activity.findViewById(R.id.td_edit_comment)).setText("风大");
		((Spinner) activity.findViewById(R.id.SpinnerTrackType)).setSelection(1);
		Host.idle();
		activity.findViewById(R.id.td_btnSaveTtrack).performClick();
		// The toast comes at once on the click, but the row is written by a started service, so
		// the services run before the columns are read.
		assertEquals("变更已成功保存。", ShadowToast.getTextOfLatestToast());
		Host.runStartedServices();
		assertEquals("夜骑", column("NAME", id));
		assertEquals("风大", column("COMMENT", id));
		assertEquals(ActivityType.HIKE.toString(), column("TYPE", id));

		// opened again, the page shows what was saved
		activity.onBackPressed();
		Host.idle();
		ListView list = (ListView) activity.findViewById(R.id.tr_list);
		awaitNames(list, "夜骑");
		openRow(activity, list, 0, TrackDetailFragment.getFTag());
		assertEquals("风大", text(activity, R.id.td_edit_comment));
		assertEquals("夜骑", text(activity, R.id.td_edit_Name));
	}

	/** A tap on the list's footer leaves the rows openable. */
	@Test
	public void rowOpensAfterTheFooterIsTapped() {
		// One track, so position 1 of the list is its footer.
		insertTrack("晨骑", ActivityType.BIKE, System.currentTimeMillis() - 3600000L, 5);
		MainActivity activity = Host.startApp();
		Host.runStartedServices();
		ListView list = openList(activity);
		Host.await(() -> list.getAdapter().getCount() > 1);
		// The footer is tapped first; the row must still open afterwards.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		openRow(activity, list, 0, TrackDetailFragment.getFTag());
	}

	/** A custom range ending today lists the tracks of today. */
	@Test
	public void customRangeEndingTodayListsTodaysTracks() {
		Calendar midnight = Calendar.getInstance();
		// Today's midnight, with seconds set to zero; the milliseconds are left as they are.
		midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// The later of one second past midnight and a minute ago keeps the start inside today,
		// whatever the time of day.
		insertTrack("晨骑", ActivityType.BIKE, Math.max(midnight.getTimeInMillis() + 1000, System.currentTimeMillis() - 60000L), 2);
		MainActivity activity = Host.startApp();
		Host.runStartedServices();
		ListView list = openList(activity);
		((Spinner) activity.findViewById(R.id.St_SpinnerDateRange)).setSelection(3);
		Host.idle();
		// A touch-down on the end field opens its date dialog; OK then accepts the date it offers,
		// today.
		activity.findViewById(R.id.st_date_end).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Host.idle();
		confirm(null);
		activity.findViewById(R.id.st_btn_query).performClick();
		awaitNames(list, "晨骑");
	}

	@Test
	public void tagsAreAddedAndRemoved() {
		int id = insertTrack("晨骑", ActivityType.BIKE, System.currentTimeMillis() - 3600000L, 5);
		MainActivity activity = openDetail();
		activity.findViewById(R.id.btnSaveCate).performClick();
		confirm("周末");
		assertEquals("更改已提交保存。", ShadowToast.getTextOfLatestToast());
		Host.runStartedServices();
		// A tag saved from the page starts with no status, like one inserted by insertTag.
		assertEquals(Arrays.asList("周末:null"), tags(id));

		// the track's tags are the checked ones; unchecking removes the tag
		GridView grid = (GridView) activity.findViewById(R.id.cate_list);
		@SuppressWarnings("unchecked")
		int pos = ((android.widget.ArrayAdapter<String>) grid.getAdapter()).getPosition("周末");
		assertTrue(grid.isItemChecked(pos));
		// Clicking a checked cell unchecks it, and the removal is written by a started service.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		Host.runStartedServices();
		assertEquals(Arrays.asList(), tags(id));
	}

	@Test
	public void trackIsDeletedAndRestored() {
		// A second ride stays in the list, so the list shows a change when the first is deleted.
		insertTrack("午骑", ActivityType.BIKE, System.currentTimeMillis() - 7200000L, 5);
		int id = insertTrack("晨骑", ActivityType.BIKE, System.currentTimeMillis() - 3600000L, 5);
		insertTag("周末", id);
		MainActivity activity = openDetail();
		View delete = activity.findViewById(R.id.td_btnDelTtrack);
		delete.performClick();
		confirm(null);
		Host.runStartedServices();
		// Deleting only marks the row DELETED, and its tags get the same status, so both can be
		// turned back.
		assertEquals(String.valueOf(ItemStatus.DELETED.toInt()), column("AV_STATUS", id));
		assertEquals(Arrays.asList("周末:" + ItemStatus.DELETED.toInt()), tags(id));
		// the page turns to the list, which no longer has it
		ListView list = (ListView) activity.findViewById(R.id.tr_list);
		awaitNames(list, "午骑");

		// the button of the detail page (still under the list), pressed again, restores it
		delete.performClick();
		Host.runStartedServices();
		assertEquals(String.valueOf(ItemStatus.ACTIVE.toInt()), column("AV_STATUS", id));
		assertEquals(Arrays.asList("周末:" + ItemStatus.ACTIVE.toInt()), tags(id));
		activity.findViewById(R.id.st_btn_query).performClick();
		// The restored ride comes back only after the query is run again.
		awaitNames(list, "晨骑", "午骑");
	}

	@Test
	public void trackExportsToGpxAndItsRowsToXml() throws Exception {
		long start = System.currentTimeMillis() - 3600000L;
		int id = insertTrack("晨骑", ActivityType.BIKE, start, 5);
		// The ampersand in this name tests escaping in the XML export.
		int other = insertTrack("徒步 & 露营", ActivityType.HIKE, start - 3600000L, 4);
		MainActivity activity = openDetail();
		activity.findViewById(R.id.td_btn_export).performClick();
		Host.await(() -> activity.findViewById(R.id.td_btn_export).isEnabled());
		File gpx = new File(AppConfig.EXPORT_DIR + "GPX_晨骑.gpx");
		assertEquals("数据已导出至  " + gpx.getPath(), ShadowToast.getTextOfLatestToast());
		String xml = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
		// Splitting on the opening tag gives one more piece than there are points: five points,
		// five trkpt elements.
		assertEquals(5, xml.split("<trkpt ").length - 1);
		// The last of five points is four minutes after the start.
		assertTrue(xml.contains("<time>" + AppUtils.getGPXformatedTime(start + 4 * 60000L) + "</time>"));

		// the database export (off in this build, AppConfig.TEST_MODE) takes the rows of the chosen ids
		new DbExporter(activity).ExportTracks(new String[] { "-1", String.valueOf(id) });
		// The file name joins the given ids with underscores: "-1" and the track id.
		String rows = new String(Files.readAllBytes(new File(AppConfig.SD_ROOT_DIR + "export_-1_" + id + ".xml").toPath()), "UTF-8");
		assertTrue(rows.contains("<col name='NAME'>晨骑</col>"));
		assertFalse(rows.contains("<col name='_id'>" + other + "</col>"));
		// a name with an ampersand stays readable XML
		new DbExporter(activity).ExportTracks(new String[] { "-1", String.valueOf(other) });
		NodeList cols = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(AppConfig.SD_ROOT_DIR + "export_-1_" + other + ".xml")).getElementsByTagName("col");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < cols.getLength(); i++)
			if ("NAME".equals(((Element) cols.item(i)).getAttribute("name")))
				names.add(cols.item(i).getTextContent());
		assertEquals(Arrays.asList("徒步 & 露营"), names);
		// a file that cannot be written is not reported as exported
		new File(AppConfig.SD_ROOT_DIR + "export_-1.xml").mkdirs();
		new DbExporter(activity).ExportTracks(new String[] { "-1" });
		// The latest toast is still the one from the previous export, so the failed export
		// reported no success.
		assertEquals("数据已导出至  " + AppConfig.SD_ROOT_DIR + "export_-1_" + other + ".xml", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gpxExportWritesPointNumbersOnAGermanPhone() throws Exception {
		Locale phone = Locale.getDefault();
		// With a German default locale, numbers written through the default locale would get
		// decimal commas; the regex expects dots.
		Locale.setDefault(Locale.GERMANY);
		try {
			insertTrack("晨骑", ActivityType.BIKE, System.currentTimeMillis() - 3600000L, 2);
			MainActivity activity = openDetail();
			activity.findViewById(R.id.td_btn_export).performClick();
			Host.await(() -> activity.findViewById(R.id.td_btn_export).isEnabled());
			String xml = new String(Files.readAllBytes(new File(AppConfig.EXPORT_DIR + "GPX_晨骑.gpx").toPath()), "UTF-8");
			// The 6.66 speed stored per point appears as 1.85, which equals 6.66 / 3.6, written
			// with a dot.
			assertTrue(xml, xml.matches("(?s).*<trkpt lat=\"39\\.9\\d+\" lon=\"116\\.3\\d+\">\n<ele>0\\.00</ele>.*<speed>1\\.85</speed>.*"));
		} finally {
			// Restored in finally so that a failed assertion does not leave the German locale for
			// later tests.
			Locale.setDefault(phone);
		}
	}

	@Test
	public void footmarkCommentsAndPicturesAreSaved() throws Exception {
		int id = insertTrack("晨骑", ActivityType.BIKE, System.currentTimeMillis() - 3600000L, 7);
		MainActivity activity = openDetail();
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
		CheckBox pictures = (CheckBox) activity.findViewById(R.id.fm_chk_pic);
		// The checkbox click changes which footmarks the list shows; in this state row 1 is the
		// first turn.
		pictures.performClick();
		Host.idle();
		ListView footmarks = (ListView) activity.findViewById(R.id.fm_list);

		// a comment on the first turn
		footmarkMenu(footmarks, 1, "添加说明");
		confirm("左转进山");
		Host.runStartedServices();
		// Loads the stored track; index 0 of the road waypoints is the start, so index 1 is the
		// first turn.
		Waypoint_bean turn = new TrackRecord(id, true, null, null).getTrackBean().getRoadWps().get(1);
		assertEquals("左转进山", turn.getComment());

		// a picture from the gallery at the second turn
		footmarkMenu(footmarks, 2, "添加图片");
		// Choosing "add picture" starts a gallery pick, whose result is delivered by hand below.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The pick returns a file URI, and the stored media URI is that file's path.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Host.runStartedServices();
		assertEquals(photo.getPath(), medias(id).get(0).getUri());

		// its row gets a comment, then the picture is deleted
		pictures.performClick();
		Host.idle();
		int row = -1;
		// The loop stops at the first row whose image is shown.
		for (int i = 0; i < footmarks.getAdapter().getCount() && row < 0; i++) {
			if (footmarks.getAdapter().getView(i, null, footmarks).findViewById(R.id.fm_img).getVisibility() == View.VISIBLE)
				row = i;
		}
		footmarkMenu(footmarks, row, "添加说明");
		confirm("山顶");
		Host.runStartedServices();
		// Deleting the picture keeps its media entry and comment and marks it DELETED.
		footmarkMenu(footmarks, row, "删除图片");
		Host.runStartedServices();
		Media media = medias(id).get(0);
		assertEquals("山顶", media.getComment());
		assertEquals(ShareStatus.DELETED, media.getStatus());
	}

	@Test
	public void mapScreenshotIsSavedAndAttached() {
		int id = insertTrack("晨骑", ActivityType.BIKE, System.currentTimeMillis() - 3600000L, 5);
		MainActivity activity = openDetail();
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(2);
		Host.idle();
		View save = activity.findViewById(R.id.tm_btnSaveScreen);
		save.performClick();
		// The button is disabled while the screenshot is saved and enabled again once it is done.
		assertFalse(save.isEnabled());
		Host.await(() -> save.isEnabled());
		assertEquals("屏幕截图成功，您可以在足迹找到截图。", ShadowToast.getTextOfLatestToast());
		Host.runStartedServices();
		Media media = medias(id).get(0);
		// The screenshot is stored as a MAP media of the track, in a non-empty PNG file.
		assertEquals(MediaType.MAP, media.getType());
		assertTrue(media.getUri().endsWith(".png") && new File(media.getUri()).length() > 0);
	}

	@Test
	public void mapModesSwitch() throws Exception {
		// 1.4 km: one km marker
		insertTrack("晨骑", ActivityType.BIKE, System.currentTimeMillis() - 3600000L, 14);
		MainActivity activity = openDetail();
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(2);
		Host.idle();
		// Toggles are pressed only after drawing ends, since drawing runs on its own thread.
		awaitTrackDrawn(activity);
		ImageButton satellite = (ImageButton) activity.findViewById(R.id.tm_btnSatalite);
		satellite.performClick();
		// Each press swaps the button image, so the drawable shows the current mode.
		assertEquals(R.drawable.flatmap, drawableOf(satellite));
		satellite.performClick();
		assertEquals(R.drawable.satellite, drawableOf(satellite));
		// km markers on and off
		ImageButton km = (ImageButton) activity.findViewById(R.id.tbs_btnKMpoints);
		km.performClick();
		assertEquals(R.drawable.icon_dist, drawableOf(km));
		km.performClick();
		assertEquals(R.drawable.icon_dist_in, drawableOf(km));
		// roadbook markers, shown with the track, off and on
		ImageButton roadbook = (ImageButton) activity.findViewById(R.id.tbs_btnwayinstruction);
		roadbook.performClick();
		assertEquals(R.drawable.wayinstructions_inactive, drawableOf(roadbook));
		roadbook.performClick();
		assertEquals(R.drawable.wayinstructions4, drawableOf(roadbook));
	}

	@Test
	public void trackIsUploadedAndShared() throws Exception {
		int id = insertTrack("晨骑", ActivityType.BIKE, System.currentTimeMillis() - 3600000L, 7);
		MainActivity activity = openDetail();
		// Registers an account directly over HTTP; the password is sent as the MD5 of "secret".
		http("POST", RestMethods.USER_P_REGIST, "{\"mail\":\"tracks-uploader@ride.cn\",\"account\":\"uploader8\",\"userName\":\"uploader8\",\"password\":\""
				+ AppUtils.getMD5Str("secret") + "\"}");
		activity.findViewById(R.id.td_btnUploadTtrack).performClick();
		Host.idle();
		// Uploading while logged out is refused and moves to the login page.
		assertEquals("请登录后再上传", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginFragment.getFTag(), activity.currentTag);
		((EditText) activity.findViewById(R.id.loginAccount)).setText("tracks-uploader@ride.cn");
		((EditText) activity.findViewById(R.id.loginPassword)).setText("secret");
		activity.findViewById(R.id.btnLogin).performClick();
		// After login the app returns to the detail page, whose tag must be current before the
		// upload is retried.
		Host.await(() -> TrackDetailFragment.getFTag().equals(activity.currentTag));
		Host.runStartedServices();

		activity.findViewById(R.id.td_btnUploadTtrack).performClick();
		// The cloud number shown on the page is the signal that the upload finished.
		Host.await(() -> text(activity, R.id.td_textView_TrackID).length() > 0);
		String number = text(activity, R.id.td_textView_TrackID);
		assertEquals("上传成功！云编号：" + number, ShadowToast.getTextOfLatestToast());
		assertEquals("更新云端", text(activity, R.id.td_btnUploadTtrack));
		Host.runStartedServices();
		// The same number is stored in SVRNUMBER, and the server finds the track by it with its
		// name.
		assertEquals(number, column("SVRNUMBER", id));
		assertTrue(http("GET", RestMethods.TRACK_G_FIND_BY_ID + number, null).contains("\"name\":\"晨骑\""));

		activity.findViewById(R.id.td_btnShareTtrack).performClick();
		Host.idle();
		// The started activity is a chooser; the share intent itself sits in its EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("爱骑驴 骑行 分享：晨骑", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.ridetrack.example/track/" + number));
		// after a share the WeChat SDK opens the app's callback screen by name
		Intent fromWeChat = new Intent().setClassName(activity.getPackageName(), activity.getPackageName() + ".wxapi.WXEntryActivity");
		// The callback screen must be declared in the manifest, or the system cannot resolve it by
		// class name.
		assertTrue(activity.getPackageManager().resolveActivity(fromWeChat, 0) != null);
	}

	@Test
	public void refusalsAndChecksOfTheDetailPage() {
		int id = insertTrack("晨骑", ActivityType.BIKE, System.currentTimeMillis() - 3600000L, 5);
		MainActivity activity = openDetail();
		// the name takes at most 10 characters; saving again without a change says so
		EditText name = (EditText) activity.findViewById(R.id.td_edit_Name);
		// Twelve characters are typed; only the first ten are saved.
		name.setText("一二三四五六七八九十多余");
		activity.findViewById(R.id.td_btnSaveTtrack).performClick();
		Host.runStartedServices();
		assertEquals("一二三四五六七八九十", column("NAME", id));
		// A second save with the same name finds no change and says so instead of saving.
		activity.findViewById(R.id.td_btnSaveTtrack).performClick();
		assertEquals("没有变更需要保存。", ShadowToast.getTextOfLatestToast());

		// an empty tag puts the placeholder back and saves nothing
		activity.findViewById(R.id.btnSaveCate).performClick();
		// An empty tag is not saved, and the input goes back to its placeholder text.
		confirm("");
		assertEquals("新标签", text(activity, R.id.edit_newCate));
		Host.runStartedServices();
		assertEquals(Arrays.asList(), tags(id));

		// cancelling the delete keeps the track
		activity.findViewById(R.id.td_btnDelTtrack).performClick();
		// The neutral button cancels: the track stays ACTIVE and the page stays open.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.runStartedServices();
		assertEquals(String.valueOf(ItemStatus.ACTIVE.toInt()), column("AV_STATUS", id));
		assertEquals(TrackDetailFragment.getFTag(), activity.currentTag);

		// a name the export folder cannot take fails the export
		name.setText("上/下");
		activity.findViewById(R.id.td_btnSaveTtrack).performClick();
		activity.findViewById(R.id.td_btn_export).performClick();
		Host.await(() -> activity.findViewById(R.id.td_btn_export).isEnabled());
		assertEquals("数据导出出现错误，导出失败。", ShadowToast.getTextOfLatestToast());
	}
}
