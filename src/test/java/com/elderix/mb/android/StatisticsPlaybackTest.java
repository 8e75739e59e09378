/*
 * Checks the statistics home, a track's detail charts and its playback. Tracks are recorded by
 * driving the recording page with GPS fixes, and expected values are read back from the track rows
 * in the content provider. start moves the emulated clock and readies speech; record then uses
 * that clock and the recording tab and returns the new track's id. After that the tests go through
 * the UI, using number and content for expected values and spoken, replayed and text for what the
 * app produced. Calls into the app are followed by Host.idle or Host.runStartedServices so that
 * queued work and started services run before assertions.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.achartengine.PieChartView;
import org.achartengine.XYChartView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.elderix.mb.android.beans.basic.CItem;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.service.TrackPlaybackService;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.ui.fragments.LocalTrackListFragment;
import com.elderix.mb.android.ui.fragments.LoginFragment;
import com.elderix.mb.android.ui.fragments.OfflineMapsFragment;
import com.elderix.mb.android.ui.fragments.PlaybackFragment;
import com.elderix.mb.android.ui.fragments.ScanFragment;
import com.elderix.mb.android.ui.fragments.TrackDetailFragment;
import com.elderix.mb.android.ui.fragments.UserDetailFragment;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;

import unnamed.ActivityType;
import unnamed.CategorySeriesData;
import unnamed.TrackPointType;
import unnamed.TrackRecord;
import unnamed.XYSeries;

/**
 * The statistics home, a track's charts and playback, on tracks that
 * the app records from GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBroadcasts.class, instrumentedPackages = { "com.elderix.mb.android", "unnamed" })
public class StatisticsPlaybackTest {

	// Milliseconds in one day (24 × 60 × 60 × 1000), used to move the clock back by whole days.
	private static final long DAY = 86400000L;

	/**
	 * The playback keeps its speed and voice settings in AppConfig's statics; a new process starts
	 * with the declared values, so they are put back for the next test in this JVM.
	 */
	@After
	public void newProcess() {
		AppConfig.REFRESH_INTERVAL_MS = 1000;
		AppConfig.ENABLE_DEFAULT = true;
		AppConfig.INIT_COUNTER_B = 1;
	}

	@Test
	public void statisticsHomeTotalsTheRecordedTracksByTypeAndDate() {
		// The clock starts 40 days back and the ride is recorded then. record then moves the clock
		// ahead 40 days for the hike, so the hike is today and the ride is 40 days old.
		MainActivity activity = start(40);
		int ride = record(activity, ActivityType.BIKE, 12, 0.0005, 5.5f, 0);
		int hike = record(activity, ActivityType.HIKE, 12, 0.00015, 1.5f, 40);
		activity.showTrackStatics();
		Host.idle();

		// Expected totals are summed from the two provider rows, and the text home shows is
		// formatted with a leading space and two decimals.
		float dist = number(ride, "DISTANCE") + number(hike, "DISTANCE");
		float sport = number(ride, "SPORT_TIME") + number(hike, "SPORT_TIME");
		awaitText(activity, R.id.sum_distance, String.format(" %.2f", dist / 1000));
		assertEquals(String.format(" %.2f", 3600 * dist / sport), text(activity, R.id.sum_avs));
		// the chart of the recent tracks: each one's distance in km
		XYSeries recent = ((XYChartView) ((ViewGroup) activity.findViewById(R.id.st_distAvsChart)).getChildAt(0)).getDataset().getSeriesAt(0);
		assertEquals(2, recent.getItemCount());
		assertEquals(number(ride, "DISTANCE") / 1000, recent.getY(0), 1e-3);
		assertEquals(number(hike, "DISTANCE") / 1000, recent.getY(1), 1e-3);
		// the pie of the types used, one track each
		CategorySeriesData pie = ((PieChartView) ((ViewGroup) activity.findViewById(R.id.type_chart)).getChildAt(0)).getSeries();
		// The pie is keyed by each type's toCHString label, with a value of one per recorded track
		// of that type.
		Map<String, Double> types = new HashMap<String, Double>();
		for (int i = 0; i < pie.getItemCount(); i++) {
			types.put(pie.getCategory(i), pie.getValue(i));
		}
		assertEquals(2, types.size());
		assertEquals(1, types.get(ActivityType.BIKE.toCHString()), 0);
		assertEquals(1, types.get(ActivityType.HIKE.toCHString()), 0);

		// the detail tab by type and date range: the ride is 40 days old
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
		Host.idle();
		// With the all-dates range the ride counts once. With the current-month range it drops out
		// because it is 40 days old, while the hike, recorded today, counts.
		detail(activity, ActivityType.BIKE, "全部");
		awaitText(activity, R.id.ts_txt_cnt, "1");
		assertEquals(String.format("%.2f", number(ride, "DISTANCE") / 1000), text(activity, R.id.ts_sum_dist));
		detail(activity, ActivityType.BIKE, "本月");
		awaitText(activity, R.id.ts_txt_cnt, "0");
		detail(activity, ActivityType.HIKE, "本月");
		awaitText(activity, R.id.ts_txt_cnt, "1");
		assertEquals(String.format("%.2f", number(hike, "DISTANCE") / 1000), text(activity, R.id.ts_sum_dist));
	}

	@Test
	public void statisticsKeepTheStartOfTheFirstTrack() {
		MainActivity activity = start(40);
		int ride = record(activity, ActivityType.BIKE, 4, 0.0005, 5.5f, 0);
		record(activity, ActivityType.HIKE, 4, 0.00015, 1.5f, 40);
		// the first time is where a sync asks the server's tracks from
		assertEquals(Long.parseLong(content(ride, "START_TIME")), activity.app.statistics.getFirstTime());
	}

	@Test
	public void deletingATrackTakesItOffTheHomeTotals() {
		// With no days back, both rides are dated today.
		MainActivity activity = start(0);
		int kept = record(activity, ActivityType.BIKE, 12, 0.0005, 5.5f, 0);
		record(activity, ActivityType.BIKE, 8, 0.0005, 5.5f, 0);

		// 删除 on the second ride's detail, then 确认删除
		activity.findViewById(R.id.td_btnDelTtrack).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Started services are run so the deletion is carried out before the home reloads its
		// totals.
		Host.runStartedServices();
		activity.showTrackStatics();
		Host.idle();
		awaitText(activity, R.id.sum_distance, String.format(" %.2f", number(kept, "DISTANCE") / 1000));
		assertEquals(String.format(" %.2f", 3600 * number(kept, "DISTANCE") / number(kept, "SPORT_TIME")), text(activity, R.id.sum_avs));
		CategorySeriesData pie = ((PieChartView) ((ViewGroup) activity.findViewById(R.id.type_chart)).getChildAt(0)).getSeries();
		// Only the kept ride remains, so the pie has a single slice with a count of 1.
		assertEquals(1, pie.getItemCount());
		assertEquals(1, pie.getValue(0), 0);
	}

	@Test
	public void statisticsHomeUserBlockButtonsAndFootprints() throws Exception {
		MainActivity activity = start(0);
		// The account is created directly over HTTP, and the returned id is compared with the
		// logged-in session below.
		int id = registerOnServer("home@example.com", "home12", "walker");

		// nobody is logged in: the user block asks to log in
		tapUserName(activity);
		assertTrue(shown(activity) instanceof LoginFragment);
		((EditText) activity.findViewById(R.id.loginAccount)).setText("home@example.com");
		((EditText) activity.findViewById(R.id.loginPassword)).setText("home12");
		activity.findViewById(R.id.btnLogin).performClick();
		// The login completes asynchronously, so the test waits until the session holds the
		// registered id and the login page is gone.
		Host.await(() -> activity.app.userSession.getUserbean().getId() == id && !(shown(activity) instanceof LoginFragment));
		Host.runStartedServices();
		assertEquals("walker", text(activity, R.id.textview_user_name));
		tapUserName(activity);
		assertTrue(shown(activity) instanceof UserDetailFragment);

		Map<Integer, Class<? extends Fragment>> pages = new HashMap<Integer, Class<? extends Fragment>>();
		pages.put(R.id.btn_more_history, LocalTrackListFragment.class);
		pages.put(R.id.btn_more_offlinemap, OfflineMapsFragment.class);
		pages.put(R.id.btn_more_scan, ScanFragment.class);
		// HashMap order is arbitrary, but moreTab reopens the statistics home before every click,
		// so each button starts from the same screen.
		for (Map.Entry<Integer, Class<? extends Fragment>> page : pages.entrySet()) {
			moreTab(activity).findViewById(page.getKey()).performClick();
			Host.idle();
			assertEquals(page.getValue(), shown(activity).getClass());
		}
		moreTab(activity).findViewById(R.id.btn_more_configure).performClick();
		// The configure button starts the system app-details settings screen for this package,
		// seen here as the next started activity intent.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());
		// The version check is given version 1 and a temporary apk file. The expected toast is the
		// soft_update_no string, which is awaited because the check completes asynchronously.
		Host.server().setVersion(1, "", File.createTempFile("elderix-1", ".apk").getPath());
		moreTab(activity).findViewById(R.id.readme_btnUpdate).performClick();
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());

		// no place has been geocoded yet
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(2);
		TextView notice = (TextView) activity.findViewById(R.id.ft_notice);
		Host.await(() -> notice.getText().toString().contains("没有"));
		assertEquals("[我曾经到过地方] 没有找到小脚印", notice.getText().toString());
	}

	/** The detail tab opened while the footprints are still being geocoded: the footprint result still arrives. */
	@Test
	public void footprintsFinishAfterTheDetailTabIsOpened() {
		MainActivity activity = start(0);
		activity.showTrackStatics();
		Host.idle();
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		try {
			// The flag marks geocoding as already running while the tabs switch away and back. It
			// is reset in finally because it is a static shared by later tests in this JVM.
			EldeRixConstant.IS_PROCESSING_GEO_FOOTMARK = true;
			tabs.setCurrentTab(2);
			tabs.setCurrentTab(1);
			Host.idle();
		} finally {
			EldeRixConstant.IS_PROCESSING_GEO_FOOTMARK = false;
		}
		TextView notice = (TextView) activity.findViewById(R.id.ft_notice);
		Host.await(() -> notice.getText().toString().contains("没有"));
	}

	@Test
	public void inPageChartsOfARecordedTrackAreShownOnItsFootprintTab() {
		MainActivity activity = start(0);
		record(activity, ActivityType.BIKE, 20, 0.0005, 5.5f, 0);

		// the detail's footprint tab shows the charts in the page (their series: ChartTest)
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(tabIndex(activity, "足迹"));
		activity.findViewById(R.id.fm_chk_charts).performClick();
		Host.idle();
		assertTrue(((ViewGroup) activity.findViewById(R.id.td_charts_speed)).getChildAt(0) instanceof XYChartView);
		assertTrue(((ViewGroup) activity.findViewById(R.id.td_charts_ele)).getChildAt(0) instanceof XYChartView);
		assertTrue(((ViewGroup) activity.findViewById(R.id.td_charts_speedkm)).getChildAt(0) instanceof XYChartView);
	}

	@Test
	public void playbackReplaysARecordedTrackOnTheMapSpeakingItsRoadbook() {
		MainActivity activity = start(0);
		int ride = record(activity, ActivityType.BIKE, 12, 0.0005, 5.5f, 0);
		PlaybackFragment playback = openPlayback(activity);
		SeekBar progress = (SeekBar) activity.findViewById(R.id.pl_progress_bar);
		// The progress bar's maximum is the track's stored distance truncated to an int.
		assertEquals((int) number(ride, "DISTANCE"), progress.getMax());

		// the speed bar at its fastest: the pause between fixes is 6 steps, a step being a
		// thirtieth of the track's fix span per speed level
		drag((SeekBar) activity.findViewById(R.id.pl_speed_bar), 30);
		// Integer division throughout. With, say, a GPS_SPAN of 110000 and a speed level of 5:
		// 110000 / 5 = 22000, 22000 / 30 = 733, so the expected interval is 4398.
		int step = ((int) number(ride, "GPS_SPAN") / AppConfig.DEFAULT_SPEED_LEVEL) / 30;
		assertEquals(6 * step, AppConfig.REFRESH_INTERVAL_MS);

		// Running the started playback service replays the whole track, which leaves the bar at
		// its maximum and the top distance equal to the stored one.
		Host.runStartedServices();
		Host.idle();
		assertEquals(progress.getMax(), progress.getProgress());
		assertEquals(String.format("%.2f", number(ride, "DISTANCE") / 1000), text(activity, R.id.tm_textView_top_dist));
		List<String> spoken = spoken();
		String end = null;
		// The ROADBEARS column is parsed through TrackRecord; when several road points are END
		// points, the last one's road book text is kept.
		for (Waypoint_bean wb : new TrackRecord(ride, null, null, content(ride, "ROADBEARS"), null).getTrackBean().getRoadWps()) {
			if (wb.getTurnFlag() == TrackPointType.END) {
				end = wb.getRoadBook();
			}
		}
		// The road point's announcement is the utterance right after the last start announcement.
		// Quotes are stripped from the stored text and spaces from the spoken text before
		// comparing.
		int started = spoken.lastIndexOf("回放开始");
		assertTrue(started >= 0);
		// the stored road point's text is spoken without its leading quote, and no "null" for its missing comment
		assertEquals(end.replace("\"", ""), spoken.get(started + 1).replace(" ", ""));
		assertEquals("回放结束", spoken.get(spoken.size() - 1));

		// play again, then stop
		activity.findViewById(R.id.pl_btnPlayTtrack).performClick();
		assertEquals("回放开始", last(spoken()));
		activity.findViewById(R.id.pl_btnPlayTtrack).performClick();
		assertEquals("回放结束", last(spoken()));
		assertTrue(activity.app.playbackStopped);
		Intent stopped;
		// Other services may have been stopped first, so stopped-service intents are drained until
		// the playback service's one turns up.
		do {
			stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		} while (!TrackPlaybackService.class.getName().equals(stopped.getComponent().getClassName()));
		assertFalse(playback.getView().findViewById(R.id.pl_btnPauseTtrack).isEnabled());
	}

	@Test
	public void playbackPausesSeeksAndMutes() {
		MainActivity activity = start(0);
		record(activity, ActivityType.BIKE, 12, 0.0005, 5.5f, 0);
		openPlayback(activity);
		drag((SeekBar) activity.findViewById(R.id.pl_speed_bar), 30);
		SeekBar progress = (SeekBar) activity.findViewById(R.id.pl_progress_bar);

		// pause and go on: the flag that the playback service holds on, and the spoken notice
		View pause = activity.findViewById(R.id.pl_btnPauseTtrack);
		pause.performClick();
		assertTrue(activity.app.playbackPaused);
		assertEquals("回放暂停", last(spoken()));
		pause.performClick();
		assertFalse(activity.app.playbackPaused);
		assertEquals("回放继续", last(spoken()));

		// a seek ahead before the replay reaches it: no fix before the target is replayed
		int ahead = progress.getMax() / 2;
		drag(progress, ahead);
		// Broadcasts are cleared so that replayed() sees only fixes sent after the seek.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		Host.runStartedServices();
		Host.idle();
		List<Float> replayed = replayed();
		assertFalse(replayed.isEmpty());
		// Every replayed fix must carry a distance at or past the seek target, meaning the fixes
		// before it were skipped.
		for (float d : replayed) {
			assertTrue(d >= ahead);
		}
		assertEquals(progress.getMax(), progress.getProgress());

		// play again from the bar's end and seek back: the bar follows the replay to the end
		activity.findViewById(R.id.pl_btnPlayTtrack).performClick();
		drag(progress, progress.getMax() / 4);
		Host.runStartedServices();
		Host.idle();
		assertEquals(progress.getMax(), progress.getProgress());

		// the speech button mutes the playback's announcements, and a second tap speaks again
		activity.findViewById(R.id.pl_btnSpeech).performClick();
		int before = spoken().size();
		activity.findViewById(R.id.pl_btnPlayTtrack).performClick();
		assertEquals(before, spoken().size());
		activity.findViewById(R.id.pl_btnPlayTtrack).performClick();
		activity.findViewById(R.id.pl_btnSpeech).performClick();
		activity.findViewById(R.id.pl_btnPlayTtrack).performClick();
		assertEquals("回放开始", last(spoken()));
		activity.findViewById(R.id.pl_btnPlayTtrack).performClick();
	}

	// ---------------------------------------------------------------- the app and the user

	/**
	 * Starts the app with its clock at the phone's date less daysBack (Calendar, which the date
	 * ranges use, reads the phone's clock too), its statistics loaded and its speech engine ready.
	 */
	private static MainActivity start(int daysBack) {
		GpsDevice.permit();
		// daysBack × DAY is computed as a long. For 40 days that is 3,456,000,000 ms, so the
		// emulated clock is moved to the real time less 40 days.
		ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - daysBack * DAY - ShadowSystem.currentTimeMillis()));
		MainActivity activity = Host.startApp();
		Host.runStartedServices();
		// The speech engine's init listener is called with SUCCESS by hand so the app treats
		// speech as ready.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return activity;
	}

	/**
	 * Records a track from the recording tab: the sport type, daysLater days on, fixes heading
	 * north every 10 s, then the finish button twice; the track's detail opens. Returns its id.
	 */
	private static int record(MainActivity activity, ActivityType type, int fixes, double step, float speed, int daysLater) {
		activity.showTrackStatics();
		Host.idle();
		tab(activity, "运动");
		Host.runStartedServices();
		((Spinner) activity.findViewById(R.id.SpinnerTrackType)).setSelection(type.toInt());
		Host.idle();
		// The clock moves ahead before the fixes, so the track's times fall daysLater days after
		// the current emulated date.
		ShadowSystemClock.advanceBy(Duration.ofDays(daysLater));
		for (int i = 0; i < fixes; i++) {
			// Each fix moves north by step degrees of latitude. With a step of 0.0005 and 12
			// fixes, the last fix is at 39.9055.
			GpsDevice.fix(10, 39.9 + i * step, 116.4, speed, 50 + i * 2);
			Host.runStartedServices();
		}
		// The id is read from the track being recorded, before the finish clicks.
		int id = activity.app.getRecordingTrack().getTrackBean().getTrackId();
		View finish = activity.findViewById(R.id.tbs_btnFinishTtrack);
		finish.performClick();
		finish.performClick();
		// Services are run on every poll until the detail page shows a track whose segment has
		// points.
		Host.await(() -> {
			Host.runStartedServices();
			return shown(activity) instanceof TrackDetailFragment && !activity.app.getCurrentTrack().getTrackBean().getTrkseg().isEmpty();
		});
		Host.runStartedServices();
		return id;
	}

	/** Taps a button of the bottom bar. */
	private static void tab(MainActivity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any view whose text contains the label, ignoring case; only a
		// shown Button is clicked, and an AssertionError is thrown when there is none.
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof android.widget.Button && v.isShown()) {
				v.performClick();
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static int tabIndex(MainActivity activity, String label) {
		// The index of the first tab whose tab view contains the label; an AssertionError is
		// thrown when no tab has it.
		TabHost tabs = (TabHost) shown(activity).getView().findViewById(R.id.tabhost);
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			ArrayList<View> found = new ArrayList<View>();
			tabs.getTabWidget().getChildTabViewAt(i).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				return i;
			}
		}
		throw new AssertionError("no tab " + label);
	}

	/** The statistics home's "more" tab. */
	private static View moreTab(MainActivity activity) {
		activity.showTrackStatics();
		Host.idle();
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(3);
		Host.idle();
		return activity.findViewById(R.id.tabMore);
	}

	/** Picks the type and date range of the statistics' detail tab. */
	private static void detail(MainActivity activity, ActivityType type, String range) {
		Spinner types = (Spinner) activity.findViewById(R.id.St_SpinnerTrackType);
		for (int i = 0; i < types.getCount(); i++) {
			// A spinner item is matched by comparing its CItem id with the type's int as a string.
			// If nothing matches, the selection stays as it was.
			if (String.valueOf(type.toInt()).equals(((CItem) types.getItemAtPosition(i)).getId())) {
				types.setSelection(i);
			}
		}
		Host.idle();
		Spinner ranges = (Spinner) activity.findViewById(R.id.St_SpinnerDateRange);
		for (int i = 0; i < ranges.getCount(); i++) {
			if (range.equals(ranges.getItemAtPosition(i).toString())) {
				ranges.setSelection(i);
			}
		}
		Host.idle();
	}

	/** Taps the user's name in the home's user block (a link). */
	private static void tapUserName(MainActivity activity) {
		activity.showTrackStatics();
		Host.idle();
		TextView name = (TextView) activity.findViewById(R.id.textview_user_name);
		// The name text must be a Spanned with at least one ClickableSpan; the first span's
		// onClick is called directly, as a tap on the link would do.
		Spanned text = (Spanned) name.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(name);
		Host.idle();
	}

	private static PlaybackFragment openPlayback(MainActivity activity) {
		activity.findViewById(R.id.td_btnPlayback).performClick();
		Host.await(() -> shown(activity) instanceof PlaybackFragment);
		Host.idle();
		return (PlaybackFragment) shown(activity);
	}

	/** A finger drags the bar's thumb to progress and lets go. */
	private static void drag(SeekBar bar, int progress) {
		// The start and stop tracking callbacks bracket setProgress, so the listener's stop
		// handler sees the new progress as a finished drag.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
	}

	// Idles first so pending fragment transactions are applied, then returns the last resumed
	// fragment whose view has a parent, or null.
	private static Fragment shown(MainActivity activity) {
		Host.idle();
		Fragment shown = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f.isResumed() && f.getView() != null && f.getView().getParent() != null) {
				shown = f;
			}
		}
		return shown;
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for a text the app fills in from a worker thread; fails showing what it has. */
	private static void awaitText(MainActivity activity, int id, String expected) {
		try {
			Host.await(() -> expected.equals(text(activity, id)));
		} catch (AssertionError e) {
			assertEquals(expected, text(activity, id));
		}
	}

	private static List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	// Throws on an empty list.
	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	/** The distances of the fixes that the playback broadcast. */
	private static List<Float> replayed() {
		List<Float> dists = new ArrayList<Float>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Only location broadcasts that carry a location whose extras include a dist value are
			// counted.
			if (AppConfig.ACTION_LOCATION_GOT.equals(i.getAction()) && i.hasExtra(AppConfig.ACTION_NEW_LOCATION)) {
				android.location.Location loc = i.getParcelableExtra(AppConfig.ACTION_NEW_LOCATION);
				if (loc.getExtras() != null && loc.getExtras().containsKey("dist")) {
					dists.add(loc.getExtras().getFloat("dist"));
				}
			}
		}
		return dists;
	}

	// ---------------------------------------------------------------- the database

	private static float number(int trackId, String column) {
		return Float.parseFloat(content(trackId, column));
	}

	// The row is looked up by _id in the tracks URI; the assertion fails if no row exists.
	private static String content(int trackId, String column) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TrackProvider.URI_TRACKS,
				new String[] { column }, "_id=?", new String[] { String.valueOf(trackId) }, null)) {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}

	// ---------------------------------------------------------------- the server stand-in's HTTP API

	private static int registerOnServer(String mail, String password, String name) throws Exception {
		JSONObject user = new JSONObject();
		user.put("mail", mail);
		// The password is sent as its MD5 string from AppUtils.
		user.put("password", AppUtils.getMD5Str(password));
		user.put("account", name);
		user.put("userName", name);
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.SERVER_URL + RestMethods.USER_P_REGIST).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(user.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole response body, and the id is read
			// from the object under SIGN_KEY_JOKEY.
			return new JSONObject(s.useDelimiter("\\A").next()).getJSONObject(AppConfig.SIGN_KEY_JOKEY).getInt("id");
		}
	}
}
