/*
 * Exercises the statistics sync and the update check end to end: each test starts the app, drives
 * the login or the more tab through real views, and checks the outcome both in the app and through
 * direct REST calls to the server at AppConfig.SERVER_URL. The helpers share one path: insertTrack
 * writes tracks through the content resolver, register and post create server state, loginAndSync
 * logs in and waits for the sync to finish, and stat and typeStat read back what the server holds.
 * Each test is independent because every account gets a fresh mail.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import unnamed.ActivityType;
import unnamed.ItemStatus;

/**
 * The statistics sync against the server stand-in and the update check.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncUpdateTest {

	@Test
	public void syncUploadsLocalStatisticsAndDownloadsNewerOnes() throws Exception {
		MainActivity main = Host.startApp();
		// Two half-hour tracks three and two hours back give the local totals 12000 + 5000 = 17000
		// m.
		long start = System.currentTimeMillis() - 3 * 3600000L;
		insertTrack(ActivityType.BIKE, start, 12000);
		insertTrack(ActivityType.HIKE, start + 3600000L, 5000);
		Host.runStartedServices();
		// nanoTime makes the mail unique, so registration never collides with an account left by
		// an earlier run.
		String mail = "sync" + System.nanoTime() + "@example.com";
		int userId = register(mail, "secret");

		// the server has nothing yet: the login's sync uploads the local statistics
		loginAndSync(main, mail, "secret");
		JsonObject uploaded = stat(userId);
		assertEquals(17000f, uploaded.get("sumDist").getAsFloat(), 0.01f);
		// Per-type statistics are checked too, so the hike's 5000 m must land under its own type.
		assertEquals(5000f, typeStat(uploaded, ActivityType.HIKE).get("sumDist").getAsFloat(), 0.01f);

		// another phone of the same user posted newer statistics: the next sync downloads them
		long otherPhone = System.currentTimeMillis() - 60000L;
		// Only the top-level total changes to 30000; the per-type bike entry stays at 12000 in the
		// posted snapshot.
		uploaded.addProperty("sumDist", 30000f);
		uploaded.addProperty("lastTime", otherPhone);
		post(RestMethods.USER_P_USER_STAT, uploaded);
		// This bike track starts 30 s after the other phone's lastTime, so it is newer than the
		// snapshot that gets downloaded.
		insertTrack(ActivityType.BIKE, otherPhone + 30000L, 4000);
		loginAndSync(main, mail, "secret");
		// The total must be exactly 30000, so the 4000 m track is not yet counted here.
		assertEquals(30000f, main.app.statistics.getSumDist(), 0.01f);

		// the track recorded since is added to them and goes up against the downloaded snapshot
		Host.runStartedServices();
		loginAndSync(main, mail, "secret");
		JsonObject bike = typeStat(stat(userId), ActivityType.BIKE);
		// The downloaded bike 12000 plus the new 4000 gives 16000, proving the new track was added
		// on top of the snapshot, not on top of the old local totals.
		assertEquals(16000f, bike.get("sumDist").getAsFloat(), 0.01f);
	}

	@Test
	public void homeSaysSoWhileTheLoginsSyncDownloadsAndThenShowsTheDownloadedTotals() throws Exception {
		MainActivity main = Host.startApp();
		insertTrack(ActivityType.BIKE, System.currentTimeMillis() - 3 * 3600000L, 12000);
		Host.runStartedServices();
		String mail = "home" + System.nanoTime() + "@example.com";
		int userId = register(mail, "secret");
		loginAndSync(main, mail, "secret");
		JsonObject newer = stat(userId);
		newer.addProperty("sumDist", 30000f);
		newer.addProperty("lastTime", System.currentTimeMillis() - 60000L);
		post(RestMethods.USER_P_USER_STAT, newer);

		// the login leads back to the home while its sync has yet to run
		main.showLogin();
		Host.idle();
		((EditText) main.findViewById(R.id.loginAccount)).setText(mail);
		((EditText) main.findViewById(R.id.loginPassword)).setText("secret");
		main.findViewById(R.id.btnLogin).performClick();
		// Waiting for both the started service and the home's distance view catches the moment
		// after the login returns home but before the sync has run.
		Host.await(() -> shadowOf(main.app).peekNextStartedService() != null && main.findViewById(R.id.sum_distance) != null);
		assertEquals("正在从云端下载数据。。。请稍等...", ((TextView) main.findViewById(R.id.note_stat)).getText().toString());
		Host.runStartedServices();
		// 30000 m is shown as 30.00 km, with a leading space in the text.
		Host.await(() -> " 30.00".equals(((TextView) main.findViewById(R.id.sum_distance)).getText().toString()));
	}

	@Test
	public void updateCheckOffersTheNewerVersionAndInstallsIt() throws Exception {
		MainActivity main = Host.startApp();
		// With storage mounted, the update download has somewhere to write the package.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File apk = File.createTempFile("elderix-2", ".apk");
		apk.deleteOnExit();
		byte[] content = "apk of version 2".getBytes(StandardCharsets.UTF_8);
		Files.write(apk.toPath(), content);
		Host.server().setVersion(2, "轨迹导出更快", apk.getPath());

		moreTab(main).findViewById(R.id.readme_btnUpdate).performClick();
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The offer dialog's message ends with the release note passed to setVersion.
		assertTrue(shadowOf(offer).getMessage().toString().endsWith("轨迹导出更快"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Comparing bytes proves the file handed to the installer is the served package, not just
		// an intent with the right type.
		assertArrayEquals(content, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void updateCheckReportsNoNewVersionAndAFailedCheck() throws Exception {
		MainActivity main = Host.startApp();
		File apk = File.createTempFile("elderix-1", ".apk");
		apk.deleteOnExit();
		// Version 1 is expected to count as not newer than the app, so the check ends with the
		// no-update toast.
		Host.server().setVersion(1, "", apk.getPath());
		moreTab(main).findViewById(R.id.readme_btnUpdate).performClick();
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());

		// the version file is missing
		Host.server().setVersion(0, null, null);
		// Resetting the toasts lets the next await see only the toast from this second check.
		ShadowToast.reset();
		moreTab(main).findViewById(R.id.readme_btnUpdate).performClick();
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("版本检查出错了", ShadowToast.getTextOfLatestToast());
	}

	/** The statistics home's tab 更多 (more), opened as a user does. */
	private static View moreTab(MainActivity main) {
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		// Index 3 is the fourth tab; clicking its view goes through the same listener a user's tap
		// would.
		tabs.getTabWidget().getChildTabViewAt(3).performClick();
		// The tab switch completes on the main looper, so idling is needed before reading the
		// current tab.
		Host.idle();
		assertEquals(3, tabs.getCurrentTab());
		return tabs.getCurrentView();
	}

	private static void insertTrack(ActivityType type, long start, float distance) {
		ContentValues values = new ContentValues();
		values.put(TrackProvider.COL_TRACK_NAME, type.toCHString());
		values.put(TrackProvider.COL_TRACK_TYPE, type.toInt());
		values.put(TrackProvider.COL_START_TIME, start);
		// Each track lasts 30 min, and its end and sport time are derived from the start.
		values.put(TrackProvider.COL_END_TIME, start + 1800000L);
		values.put(TrackProvider.COL_SPORT_TIME, 1800000L);
		values.put(TrackProvider.COL_DISTANCE, distance);
		// The row is marked active, the status these tests give every track they count.
		values.put(TrackProvider.COL_AV_STATUS, ItemStatus.ACTIVE.toInt());
		values.put(TrackProvider.COL_TRACK_CONTENT, "");
		values.put(TrackProvider.COL_ROAD_BEARS, "");
		RuntimeEnvironment.getApplication().getContentResolver().insert(TrackProvider.URI_TRACKS, values);
	}

	private static void loginAndSync(MainActivity main, String mail, String password) {
		main.showLogin();
		Host.idle();
		((EditText) main.findViewById(R.id.loginAccount)).setText(mail);
		((EditText) main.findViewById(R.id.loginPassword)).setText(password);
		main.findViewById(R.id.btnLogin).performClick();
		// a login starts the sync service
		Host.await(() -> shadowOf(main.app).peekNextStartedService() != null);
		Host.runStartedServices();
		// statSyncIdle going true marks the end of the whole sync, so callers may assert on the
		// results right away.
		Host.await(() -> main.app.statSyncIdle);
	}

	private static int register(String mail, String password) throws Exception {
		JsonObject user = new JsonObject();
		user.addProperty("mail", mail);
		user.addProperty("account", mail.substring(0, mail.indexOf('@')));
		user.addProperty("userName", mail.substring(0, mail.indexOf('@')));
		// The server receives the MD5 of the password, matching what the app's login sends.
		user.addProperty("password", AppUtils.getMD5Str(password));
		// The new user's id is read from the response's object under SIGN_KEY_JOKEY.
		return post(RestMethods.USER_P_REGIST, user).getAsJsonObject(AppConfig.SIGN_KEY_JOKEY).get("id").getAsInt();
	}

	/** The statistics the server keeps for the user, or null. */
	private static JsonObject stat(int userId) {
		JsonObject env = request("GET", RestMethods.USER_G_USER_STAT + "?userid=" + userId, null);
		// A response without that object means the server holds no statistics, hence null.
		return env.has(AppConfig.SIGN_KEY_JOKEY) ? env.getAsJsonObject(AppConfig.SIGN_KEY_JOKEY) : null;
	}

	private static JsonObject typeStat(JsonObject statistics, ActivityType type) {
		return statistics.getAsJsonObject("statisticsTracks").getAsJsonObject(type.toString()).getAsJsonObject("statTrack");
	}

	private static JsonObject post(String path, JsonObject body) {
		return request("POST", path, body);
	}

	private static JsonObject request(String method, String path, JsonObject body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.SERVER_URL + path).openConnection();
			c.setRequestMethod(method);
			// Only POST passes a body; a GET such as stat sends none and opens no output stream.
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				try (OutputStream os = c.getOutputStream()) {
					os.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			// Statuses of 400 and above are read from the error stream, so their JSON body is
			// still returned to the caller.
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
		} catch (Exception e) {
			// Every failure is rethrown unchecked, so helpers called from lambdas need no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}
}
