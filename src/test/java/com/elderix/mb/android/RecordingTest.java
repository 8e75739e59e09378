/*
 * Robolectric tests that drive a track recording through the app itself: MainActivity is started,
 * the 运动 button or a track's continue button starts recording, GpsDevice.fix feeds GPS positions,
 * and Host.runStartedServices lets the started services handle them. The tests then check the
 * screen's text views, the speech, the notifications and the track row read back through
 * BackgroundChainTest.track. Most tests call startRecording first, which lets the monitor thread
 * take its first look, and endMonitor stops that thread after every test. earlierTrack writes a
 * track row straight into TrackProvider and leaves its start time in the static
 * startOfEarlierTrack, which the boot test then stores in the preferences. call, get and reply
 * exchange JSON over HTTP with the server at AppConfig.SERVER_URL, so a test can set up users,
 * groups and shared positions before the app reads them.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elderix.mb.android.beans.basic.Statics_bean;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.ui.Welcome;
import com.elderix.mb.android.ui.fragments.LoginFragment;
import com.elderix.mb.android.ui.fragments.RouteFragment;
import com.elderix.mb.android.ui.fragments.TrackDetailFragment;
import com.elderix.mb.android.utils.server.RestMethods;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import unnamed.RecordStatus;

/**
 * Recording a track from the app's start: the 运动 button opens the recording
 * screen (RecordingFragment), GPS fixes come from Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceBroadcasts.class, MonitorOnItsThread.class }, instrumentedPackages = { "com.elderix.mb.android.EldeRixApplication",
		"com.elderix.mb.android.beans", "com.elderix.mb.android.content_providers", "com.elderix.mb.android.receivers",
		"com.elderix.mb.android.service", "com.elderix.mb.android.ui", "com.elderix.mb.android.utils", "unnamed" })
public class RecordingTest {

	// Start position of every recorded route; each step north adds 0.00045 degrees of latitude,
	// about 50 m, so the distance checks are multiples of BackgroundChainTest.metres(0.00045).
	static final double LAT = 39.9, LON = 116.4;

	// Full run: the chosen sport, live speed and elevation, auto pause when standing, the 1 km
	// announcement, the two-tap finish and the saved row opened in the track detail.
	@Test
	public void recordsTheChosenSportSpeaksEachKmAndFinishesIntoTheTracksDetail() {
		// Without a speech engine the recording screen reports speech as unavailable, as
		// theRecordingScreenTellsWhatIsMissing checks, so the kilometre announcement below needs
		// this.
		speechEngineReady();
		MainActivity activity = startRecording();
		View screen = activity.getWindow().getDecorView();
		((Spinner) screen.findViewById(R.id.SpinnerTrackType)).setSelection(1);
		// Idles the host after the spinner change so the selection is taken up before any position
		// is sent; the saved row's TYPE is checked as 1 below.
		Host.idle();
		// 50 m north every 10 s at 5 m/s, climbing 1 m a fix, then standing at the last point
		for (int i = 0; i <= 21; i++) {
			// Arguments as the comment above reads them: 10 s on, i steps north, the same
			// longitude, 5 m/s, elevation 100 + i m. Twenty-two positions give 21 steps, about
			// 1050 m.
			GpsDevice.fix(10, LAT + i * 0.00045, LON, 5f, 100 + i);
			Host.runStartedServices();
		}
		// 5 m/s shown in km/h: 5 × 3.6 = 18.00.
		assertEquals("18.00", text(screen, R.id.tbs_textView_Speed));
		// Elevation of the last position in the loop, 100 + 21.
		assertEquals("121", text(screen, R.id.tbs_textView_ele));
		// Label of spinner entry 1.
		assertEquals("徒步", text(screen, R.id.tbs_textView_trackType));
		// Same point as the last loop step but with speed 0, so the recording sees the rider
		// standing still.
		GpsDevice.fix(10, LAT + 21 * 0.00045, LON, 0f, 121);
		Host.runStartedServices();
		// Formatted with the default locale, like the screen text; 21 steps of about 50 m give
		// about 1.05 km.
		assertEquals(String.format("%.2f", 21 * BackgroundChainTest.metres(0.00045) / 1000), text(screen, R.id.tbs_textView_Distance));
		// Standing still replaces the speed with the auto-pause text.
		assertEquals(activity.getString(R.string.tracking_auto_pause), text(screen, R.id.tbs_textView_Speed));
		// the 1 km mark came with the 20th step, 200 s (and the screen's and services' moments) after the start
		assertTrue(spoken(), spoken().matches("(?s).*您已运动1公里，共用时3分钟\\d+秒，.*过去的一公里用时3分钟\\d+秒.*"));

		// Finishing takes two taps: the first only turns the button into a confirmation prompt.
		View finish = screen.findViewById(R.id.tbs_btnFinishTtrack);
		finish.performClick();
		assertTrue(text(screen, R.id.tbs_btnFinishTtrack).startsWith("请再次点击确认结束"));
		// The second tap ends the recording; Host.await polls until the track detail fragment is
		// attached.
		finish.performClick();
		Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag(TrackDetailFragment.getFTag()) != null);
		Host.runStartedServices();
		// Row of the track just finished.
		ContentValues row = BackgroundChainTest.track(activity);
		assertEquals(1, (int) row.getAsInteger("TYPE"));
		assertEquals(3, (int) row.getAsInteger("STATUS"));
		// STATUS 3 above is what earlierTrack calls finished. The stored distance is checked
		// against 20 steps with 5 m of slack, one step fewer than the 21 the screen showed.
		assertEquals(20 * BackgroundChainTest.metres(0.00045), row.getAsDouble("DISTANCE"), 5);
		// The detail fragment was opened with the id of the row just saved.
		assertEquals(row.getAsInteger("_id").intValue(), activity.getSupportFragmentManager().findFragmentByTag(TrackDetailFragment.getFTag())
				.getArguments().getInt(AppConfig.COLUMN_ID));
	}

	// Checks that the position arriving between the first and the confirming tap is still saved,
	// and that finishing waits for the queued service work.
	@Test
	public void everyFixBeforeTheConfirmingTapIsInTheFinishedTrackWhichThenShowsAsSaved() {
		MainActivity activity = startRecording();
		View screen = activity.getWindow().getDecorView();
		View finish = screen.findViewById(R.id.tbs_btnFinishTtrack);
		for (int i = 0; i < 14; i++) {
			// On the last pass the first tap comes before the fourteenth position, so that
			// position arrives while the finish waits for confirmation.
			if (i == 13)
				finish.performClick();
			GpsDevice.fix(10, LAT + i * 0.00045, LON, 5f, 100);
			Host.runStartedServices();
		}
		// Confirming tap.
		finish.performClick();
		// the services run while the finish waits for them, as on Android
		Host.await(() -> {
			Host.runStartedServices();
			return activity.getSupportFragmentManager().findFragmentByTag(TrackDetailFragment.getFTag()) != null;
		});
		ContentValues row = BackgroundChainTest.track(activity);
		// Counts waypoints by occurrences of the key: splitting on it gives one piece more than
		// there are keys, here 14 positions for i = 0 to 13.
		assertEquals(14, row.getAsString("TRACK_CONTENT").split("latitude").length - 1);
		// Fourteen positions make 13 steps of about 50 m.
		assertEquals(13 * BackgroundChainTest.metres(0.00045), row.getAsDouble("DISTANCE"), 5);
	}

	// The German locale writes 1.5 as 1,5; the stored waypoint JSON must still use a dot.
	@Test
	public void fixesAreRecordedOnAPhoneSetToALanguageWithADecimalComma() {
		Locale phone = Locale.getDefault();
		// Changed for the whole JVM, so the finally block restores the phone's locale for the
		// tests that follow.
		Locale.setDefault(Locale.GERMANY);
		try {
			MainActivity activity = startRecording();
			for (int i = 0; i < 3; i++) {
				GpsDevice.fix(40, LAT + i * 0.00045, LON, 5f, 100);
				Host.runStartedServices();
			}
			// String concatenation writes a double with Double.toString, which ignores the locale,
			// so the expected latitude has a dot.
			assertTrue(BackgroundChainTest.track(activity).getAsString("LASTWP").contains("\"latitude\":" + (LAT + 2 * 0.00045)));
		} finally {
			Locale.setDefault(phone);
		}
	}

	// A finished track offers continue; continuing resumes recording into the same row id rather
	// than a new one.
	@Test
	public void aJustFinishedTrackShowsAsSavedAndIsContinuedIntoItsId() {
		MainActivity activity = startRecording();
		View screen = activity.getWindow().getDecorView();
		GpsDevice.fix(10, LAT, LON, 5f, 100);
		GpsDevice.fix(10, LAT + 0.00045, LON, 5f, 100);
		Host.runStartedServices();
		// Id of the row the recording writes to, compared after continuing.
		int id = activity.app.getRecordingTrack().getTrackBean().getTrackId();
		screen.findViewById(R.id.tbs_btnFinishTtrack).performClick();
		// Second tap confirms the finish.
		screen.findViewById(R.id.tbs_btnFinishTtrack).performClick();
		Host.await(() -> {
			Host.runStartedServices();
			return screen.findViewById(R.id.td_btnContinue) != null && screen.findViewById(R.id.td_btnContinue).isEnabled();
		});
		// The end time shows a real value, not the in-progress text.
		assertFalse("运动进行中".equals(text(screen, R.id.td_textView_EndTime)));
		screen.findViewById(R.id.td_btnContinue).performClick();
		Host.runStartedServices();
		// Continuing must make the old id the recording track again.
		Host.await(() -> activity.app.getRecordingTrack().getTrackBean().getTrackId() == id);
		// Two more positions 40 s apart; the row's last waypoint must then be the newest one, step
		// 3.
		for (int i = 2; i <= 3; i++) {
			GpsDevice.fix(40, LAT + i * 0.00045, LON, 5f, 100);
			Host.runStartedServices();
		}
		assertTrue(BackgroundChainTest.track(activity).getAsString("LASTWP").contains("\"latitude\":" + (LAT + 3 * 0.00045)));
	}

	// Before any GPS position the finish button reads cancel, and two taps throw the recording
	// away.
	@Test
	public void finishingBeforeAnyFixCancelsTheRecording() {
		speechEngineReady();
		MainActivity activity = startRecording();
		View screen = activity.getWindow().getDecorView();
		View finish = screen.findViewById(R.id.tbs_btnFinishTtrack);
		// No position yet, so the button offers to cancel.
		assertEquals("取消", text(screen, R.id.tbs_btnFinishTtrack));
		finish.performClick();
		finish.performClick();
		Host.await(() -> spoken().contains("运动取消"));
		Host.runStartedServices();
		// Nothing is left to resume: no last track, no location listeners and no row in
		// TrackProvider.
		assertFalse(activity.app.isLastTrackExist());
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		try (Cursor c = activity.getContentResolver().query(TrackProvider.URI_TRACKS, null, null, null, null)) {
			// The cursor sits in try-with-resources so it is closed even if the count assertion
			// fails.
			assertEquals(0, c.getCount());
		}
	}

	// Foreground side of recording: the wake lock, the notification leading to Welcome, and the
	// statistics kept up to date by the time ticks.
	@Test
	public void theRecordingRunsInTheForegroundAndTheMinuteTickKeepsItsStatistics() throws Exception {
		MainActivity activity = startRecording();
		// a fix every 40 s: the first is saved at once, the next two once a minute has passed
		for (int i = 0; i < 3; i++) {
			GpsDevice.fix(40, LAT + i * 0.00045, LON, 5f, 100);
			Host.runStartedServices();
		}
		// The application's static wake lock is held while recording.
		assertTrue(EldeRixApplication.wakeLock.isHeld());
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("运动中", shadowOf(notification).getContentTitle());
		// Sending the notification's PendingIntent must start Welcome.
		notification.contentIntent.send();
		assertEquals(Welcome.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// every third minute the recording goes into the statistics
		int id = activity.app.getRecordingTrack().getTrackBean().getTrackId();
		// Three time ticks; before each one, entry 0 of the statistics has no data for this track,
		// and after the third it has, as the comment above says of every third minute.
		for (int i = 0; i < 3; i++) {
			assertTrue(activity.app.getStatisticsTrack(0) == null || !activity.app.getStatisticsTrack(0).getSbs().containsKey(id));
			activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			Host.runStartedServices();
		}
		Statics_bean sb = activity.app.getStatisticsTrack(0).getSbs().get(id);
		// Three positions make two steps; the statistics carry that distance within 1 m.
		assertEquals(2 * BackgroundChainTest.metres(0.00045), sb.getDist(), 1);
	}

	// The monitor thread reports missing GPS after a silence and gives the speed back once
	// positions come again.
	@Test
	public void theMonitorReportsALostFixUntilTheNextOneArrives() {
		MainActivity activity = startRecording();
		View screen = activity.getWindow().getDecorView();
		GpsDevice.fix(10, LAT, LON, 5f, 100);
		GpsDevice.fix(10, LAT + 0.00045, LON, 5f, 100);
		Host.runStartedServices();
		assertEquals("18.00", text(screen, R.id.tbs_textView_Speed));

		// ten seconds without a fix, and the user comes back to the screen, which starts the monitor
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// A pause followed by a resume brings the user back to the screen, which starts the
		// monitor, as the comment above says.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
		Host.runStartedServices();
		String lost = activity.getString(R.string.no_sat_singal);
		// The monitor runs on its own thread, so the test polls until the speed field shows the
		// no-signal text.
		Host.await(() -> lost.equals(text(screen, R.id.tbs_textView_Speed)));

		// A new position one second later; finish lets the monitor's running pass end before the
		// next position, after which the speed text must be 18.00 again.
		GpsDevice.fix(1, LAT + 0.0009, LON, 5f, 100);
		Host.runStartedServices();
		MonitorOnItsThread.finish();
		GpsDevice.fix(1, LAT + 0.00099, LON, 5f, 100);
		Host.runStartedServices();
		assertEquals("18.00", text(screen, R.id.tbs_textView_Speed));
	}

	// Boot recovery: an unfinished track's id and its start in the preferences make the boot
	// broadcast resume recording into that id.
	@Test
	public void aTrackLeftUnfinishedIsTakenUpAgainAfterTheBoot() {
		GpsDevice.permit();
		EldeRixApplication app = (EldeRixApplication) RuntimeEnvironment.getApplication();
		int id = earlierTrack(app, 1);
		// commit writes the preferences synchronously, before the broadcast goes out.
		app.prefs.edit().putLong(AppConfig.PREF_LAST_TRACK_START, startOfEarlierTrack).putInt(AppConfig.PREF_LAST_UNFINISHED_TRACK_ID, id).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.runStartedServices();
		// Resuming happens in the started services, so the test waits until the recording track
		// carries the stored id.
		Host.await(() -> app.getRecordingTrack().getTrackBean().getTrackId() == id);

		// the app then opens straight onto the recording
		MainActivity activity = Host.startApp();
		// Opening the app on the recording starts the monitor; finish waits out its first pass
		// before the screen is read.
		MonitorOnItsThread.finish();
		View screen = activity.getWindow().getDecorView();
		assertEquals(String.valueOf(id), text(screen, R.id.tbs_textView_id));
		// The stored 1500 m shown in km: 1.50.
		assertEquals("1.50", text(screen, R.id.tbs_textView_Distance));
		assertEquals(RecordStatus.RECORDING, app.getRecordingTrack().getTrackBean().getStatus());
		// and records on: GPS is asked for fixes again
		Host.runStartedServices();
		// The services started on opening ask GPS for positions again.
		assertFalse(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	// A finished track's detail offers continue, and the new distance is added to the stored 1500
	// m.
	@Test
	public void aFinishedTrackIsContinuedFromItsDetail() {
		GpsDevice.permit();
		MainActivity activity = Host.startApp();
		int id = earlierTrack(activity, 3);
		// opened as the track list opens it: the track is loaded, then its detail shown
		activity.app.getTrack(id);
		Host.runStartedServices();
		// The detail is opened after getTrack(id) and its services have run, the order the comment
		// above gives.
		activity.showTrackDetail(0, id);
		Host.runStartedServices();
		View screen = activity.getWindow().getDecorView();
		Host.await(() -> screen.findViewById(R.id.td_btnContinue) != null && screen.findViewById(R.id.td_btnContinue).isEnabled());
		screen.findViewById(R.id.td_btnContinue).performClick();
		Host.runStartedServices();
		Host.await(() -> activity.app.getRecordingTrack().getTrackBean().getTrackId() == id);

		// the recording goes on from the first new fix, a fix every 40 s, saved once a minute has passed
		for (int i = 1; i <= 4; i++) {
			// Starts 0.00045 north of the stored last waypoint at LAT + 0.0135; steps 1 to 4 give
			// four positions.
			GpsDevice.fix(40, LAT + 0.0135 + i * 0.00045, LON, 5f, 100);
			Host.runStartedServices();
		}
		ContentValues row = BackgroundChainTest.track(activity);
		assertEquals(id, (int) row.getAsInteger("_id"));
		// STATUS is back to 1, recording.
		assertEquals(1, (int) row.getAsInteger("STATUS"));
		// Only the 3 steps between the four new positions are added to 1500; the gap from the old
		// last waypoint to the first new one is not counted, since the recording goes on from the
		// first new position.
		assertEquals(1500 + 3 * BackgroundChainTest.metres(0.00045), row.getAsDouble("DISTANCE"), 1);
		assertTrue(row.getAsString("LASTWP").contains("\"latitude\":" + (LAT + 0.0135 + 4 * 0.00045)));
	}

	// Camera round trip: the app's capture intent, a JPEG written to its output file, the comment
	// dialog, then the photo stored with its description at the last waypoint.
	@Test
	public void aPhotoTakenWhileRecordingIsKeptWithItsCommentAtTheLastWaypoint() throws Exception {
		MainActivity activity = startRecording();
		GpsDevice.fix(10, LAT, LON, 5f, 100);
		Host.runStartedServices();
		View screen = activity.getWindow().getDecorView();
		screen.findViewById(R.id.tbs_btnCamera).performClick();

		// the camera writes its picture to the file it was given and answers OK
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The app names the file itself through EXTRA_OUTPUT, and the test writes there as a
		// camera app would.
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 1280 × 960 JPEG at quality 90, so the app has a real image to make its thumbnail
			// from.
			Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Delivers RESULT_OK for that request, which opens the photo comment dialog.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pic_edit_desc)).setText("山顶");
		// Saving the dialog; the services then write the row.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runStartedServices();

		String md = BackgroundChainTest.track(activity).getAsString("MD_WPS");
		// MD_WPS holds the file path, the comment and the latitude of the waypoint, the only
		// position sent.
		assertTrue(md, md.contains(photo.getPath()) && md.contains("山顶") && md.contains("\"latitude\":" + LAT));
		// A thumbnail with the thumb_ prefix is written next to the photo.
		assertTrue(new File(photo.getParentFile(), "thumb_" + photo.getName()).exists());
	}

	// Live sharing against the server: two registered users in one group, the other rider's shared
	// position, then our own share, the rider list and the name search.
	@Test
	public void liveSharingSendsOurPositionAndListsAndFindsTheRidersOfOurGroup() throws Exception {
		MainActivity activity = startRecording();
		// two riders of one group on the server; the other one shares his position from his phone
		JsonObject me = call(RestMethods.USER_P_REGIST, "{mail:'live.me@example.com',password:'x',account:'liveme',userName:'小王'}");
		// The ids in the registration replies are used to build the group and its members.
		JsonObject other = call(RestMethods.USER_P_REGIST, "{mail:'live.other@example.com',password:'x',account:'liveother',userName:'阿强'}");
		int group = call(RestMethods.GRP_P_IMPORT, "{name:'周末骑行',userId:" + me.get("id") + "}").get("id").getAsInt();
		call(RestMethods.GRP_P_ADD_MEMBER, "{svrId:" + group + ",userId:" + me.get("id") + "}");
		call(RestMethods.GRP_P_ADD_MEMBER, "{svrId:" + group + ",userId:" + other.get("id") + "}");
		// The other rider's shared position and message, found later by the name search.
		call(RestMethods.LIVE_P_SHARE_LOCATION, "{id:" + other.get("id") + ",name:'阿强',lat:39.95,lon:116.45,speed:4,dist:12000,msg:'前方修路'}");
		// The registered user becomes the app's logged-in user before sharing starts.
		activity.app.updateUserPref(new Gson().fromJson(me, User_bean.class));
		activity.app.setAuth();

		View screen = activity.getWindow().getDecorView();
		BackgroundChainTest.find(screen, "地图").performClick();
		// The live button asks for a message to share with the position.
		screen.findViewById(R.id.map_btnLive).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("冲顶中");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the app shares at most once a minute; its clock counts from the phone's start
		GpsDevice.fix(60, LAT, LON, 5f, 100);
		Host.runStartedServices();
		String mine = "/sharelocation/list?userId=" + me.get("id");
		// Polls the server until our one shared position is listed under our user id.
		Host.await(() -> get(mine).getAsJsonArray("list").size() == 1);
		JsonObject sent = get(mine).getAsJsonArray("list").get(0).getAsJsonObject();
		assertEquals(LAT, sent.get("lat").getAsDouble(), 1e-9);
		assertEquals("冲顶中", sent.get("msg").getAsString());

		screen.findViewById(R.id.map_btnSharelist).performClick();
		ListView riders = (ListView) screen.findViewById(R.id.act_live_list);
		// The rider list fills asynchronously; it lists one rider, the other member.
		Host.await(() -> riders.getAdapter() != null && riders.getAdapter().getCount() == 1);
		assertEquals("阿强", ((Map<?, ?>) riders.getAdapter().getItem(0)).get("username"));
		EditText name = (EditText) screen.findViewById(R.id.share_edit_username);
		View find = screen.findViewById(R.id.share_btn_query);
		// An empty name gives the prompt toast.
		find.performClick();
		assertEquals("请输入查找的驴友名称", ShadowToast.getTextOfLatestToast());
		name.setText("小李");
		find.performClick();
		// No rider is named 小李; the search for 强 below matches part of 阿强's name and shows his
		// message.
		assertEquals("没找到 小李", ShadowToast.getTextOfLatestToast());
		name.setText("强");
		find.performClick();
		assertEquals("前方修路", text(screen, R.id.textcache));
	}

	// Messages for a missing permission, GPS switched off and no speech engine, then live sharing
	// without a login.
	@Test
	public void theRecordingScreenTellsWhatIsMissing() {
		// GPS provider off before the app starts; location permission is not granted until
		// GpsDevice.permit below.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = Host.startApp();
		View screen = activity.getWindow().getDecorView();
		BackgroundChainTest.find(screen, "运动").performClick();
		Host.runStartedServices();
		MonitorOnItsThread.finish();
		// no location permission, GPS off and no speech engine
		assertEquals(activity.getString(R.string.permitGPS), text(screen, R.id.text_note));
		assertEquals(activity.getString(R.string.GPSNotPermited), text(screen, R.id.tbs_textView_Speed));
		assertEquals("语音播报不可用，请安装《讯飞语音+》", ShadowToast.getTextOfLatestToast());

		GpsDevice.permit();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		// Pause then resume makes the screen check again, now finding permission granted but GPS
		// off.
		instrumentation.callActivityOnResume(activity);
		Host.idle();
		assertEquals(activity.getString(R.string.enableGPS), text(screen, R.id.text_note));
		assertEquals(activity.getString(R.string.GPSOFF), text(screen, R.id.tbs_textView_Speed));

		// live sharing asks who is sharing; back from the login, sharing is off as nobody logged in
		BackgroundChainTest.find(screen, "地图").performClick();
		screen.findViewById(R.id.map_btnLive).performClick();
		Host.idle();
		// Live sharing without a user opens the login fragment.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.getFTag()) != null);
		// The dialog shown over it is dismissed before going back.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.onBackPressed();
		Host.idle();
		assertFalse(AppConfig.DEFAULT_SHARE_OFF);
	}

	/**
	 * With nothing recording, the route map's 定位 starts the location requests or tells what
	 * it needs; the recording map's auto-zoom button shows and toggles.
	 */
	@Test
	public void theMapsLocateAndAutoZoomButtons() {
		// Permission granted, but GPS off and no network: the route map cannot locate.
		GpsDevice.permit();
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = Host.startApp();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so it can be restored before the recording part.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.showRoute(0);
		Host.idle();
		View locate = activity.getSupportFragmentManager().findFragmentByTag(RouteFragment.getFTag()).getView().findViewById(R.id.tm_btnLocaiton);
		// the map starts following; the first tap frees it, the second locates
		locate.performClick();
		// The second tap tries to locate and, with neither GPS nor a network, shows the toast.
		locate.performClick();
		assertEquals("地图定位需要开启GPS或网络连接", ShadowToast.getTextOfLatestToast());
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Cleared so the next started service is the one the third tap sends.
		shadowOf(activity.getApplication()).clearStartedServices();
		locate.performClick();
		// With GPS on, locating starts a service with EXTRA_START_GPS true.
		assertTrue(shadowOf(activity.getApplication()).getNextStartedService().getBooleanExtra(AppConfig.EXTRA_START_GPS, false));

		// Network restored before going back and starting a recording.
		shadowOf(cm).setActiveNetworkInfo(network);
		activity.onBackPressed();
		Host.idle();
		View screen = activity.getWindow().getDecorView();
		BackgroundChainTest.find(screen, "运动").performClick();
		Host.runStartedServices();
		MonitorOnItsThread.finish();
		BackgroundChainTest.find(screen, "地图").performClick();
		// While recording, the auto-zoom button is visible; each tap swaps its icon between the
		// active and inactive drawables.
		ImageButton zoom = (ImageButton) screen.findViewById(R.id.tm_btnAutozoom);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		zoom.performClick();
		assertEquals(R.drawable.icon_auto_zoom, shadowOf(zoom.getDrawable()).getCreatedFromResId());
		zoom.performClick();
		assertEquals(R.drawable.icon_auto_zoom_inactive, shadowOf(zoom.getDrawable()).getCreatedFromResId());
	}

	// Start time of the last row earlierTrack wrote; the boot test stores it as
	// PREF_LAST_TRACK_START.
	static long startOfEarlierTrack;

	/**
	 * A bike ride of an hour before, as the app left it in the track db: 1.5 km north in two
	 * waypoints, with the given status (1 recording, 3 finished).
	 */
	static int earlierTrack(Context context, int status) {
		// The clock moves on two hours first, so the start, one hour back, still lies an hour
		// after where the clock stood before the call.
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		startOfEarlierTrack = ShadowSystem.currentTimeMillis() - 3600000;
		// Six minutes later: 1500 m in 360 s is about 4.17 m/s, 15 km/h, the stored speed.
		long end = startOfEarlierTrack + 360000;
		// Waypoint JSON is built by concatenation, which writes doubles with a dot whatever the
		// locale.
		String first = "{\"latitude\":" + LAT + ",\"longitude\":" + LON + ",\"time\":" + startOfEarlierTrack + ",\"sumDist\":0.00,\"speed\":15.00}";
		String last = "{\"latitude\":" + (LAT + 0.0135) + ",\"longitude\":" + LON + ",\"time\":" + end
				+ ",\"sportTime\":360000,\"distance\":1500.00,\"sumDist\":1500.00,\"speed\":15.00}";
		ContentValues values = new ContentValues();
		values.put("NAME", "");
		values.put("USERID", 0);
		values.put("STARTWP", first);
		values.put("LASTWP", last);
		// Track content is the waypoints, each followed by a comma, the form the tests count by
		// its latitude keys.
		values.put("TRACK_CONTENT", first + "," + last + ",");
		values.put("ROADBEARS", "");
		values.put("START_TIME", startOfEarlierTrack);
		values.put("END_TIME", end);
		values.put("CREATE_TIME", startOfEarlierTrack);
		values.put("LAST_UPDATETIME", end);
		values.put("DISTANCE", 1500);
		values.put("SPORT_TIME", 360000);
		values.put("TOPSPEED", 15);
		values.put("GPS_SPAN", 5000);
		values.put("STATUS", status);
		values.put("TYPE", "0");
		values.put("AV_STATUS", 0);
		// The new row's id, parsed from the URI that insert returns.
		return (int) ContentUris.parseId(context.getContentResolver().insert(TrackProvider.URI_TRACKS, values));
	}

	// Stops the monitor thread after each test.
	@After
	public void endMonitor() {
		MonitorOnItsThread.stop();
	}

	/** The 运动 button starts a recording; the monitor it starts has had its first look. */
	static MainActivity startRecording() {
		MainActivity activity = BackgroundChainTest.startRecording();
		// Waits for the monitor's first pass so the screen is settled before the test sends
		// positions.
		MonitorOnItsThread.finish();
		return activity;
	}

	// Text of a TextView on the screen; an id that is not on the screen fails with an exception.
	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A call of the server stand-in's own HTTP API; the reply's payload. */
	static JsonObject call(String path, String json) throws Exception {
		// setDoOutput(true) makes HttpURLConnection send a body, as a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.SERVER_URL + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			// The JSON is given leniently, with single quotes and bare keys; JsonParser reads it
			// and toString writes standard JSON, sent as UTF-8.
			out.write(JsonParser.parseString(json).toString().getBytes(StandardCharsets.UTF_8));
		}
		return reply(c);
	}

	static JsonObject get(String path) {
		try {
			return reply((HttpURLConnection) new URL(AppConfig.SERVER_URL + path).openConnection());
		} catch (Exception e) {
			// Checked exceptions are wrapped so get can be used in the Host.await lambdas.
			throw new IllegalStateException(e);
		}
	}

	static JsonObject reply(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			// The reply's payload is the object under AppConfig.SIGN_KEY_JOKEY; the rest of the
			// reply is ignored.
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject(AppConfig.SIGN_KEY_JOKEY);
		}
	}

	static String spoken() {
		// All spoken texts joined by newlines; the kilometre regex starts with (?s) so its dots
		// match across them.
		return String.join("\n", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	/** The phone has a speech engine, and the app's TextToSpeech has bound to it. */
	static void speechEngineReady() {
		// A resolve info for the TTS service intent makes the package manager report a speech
		// engine.
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "com.iflytek.speechcloud";
		engine.serviceInfo.name = "TtsService";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
		// Answers the last TextToSpeech's init listener with SUCCESS, as a bound engine would.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}
}
