package com.elderix.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.ui.MainActivity;

/**
 * Recording's background chain: GPS fixes reach TimtickService's listener, go
 * through LocationService, its new-waypoints broadcast, NewWaypointsReceiver and
 * TrackDbServiceBackground into the track's row of TrackProvider; the force-update alarm makes the
 * chain save what it holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBroadcasts.class, instrumentedPackages = { "com.elderix.mb.android.EldeRixApplication",
		"com.elderix.mb.android.beans", "com.elderix.mb.android.content_providers", "com.elderix.mb.android.receivers",
		"com.elderix.mb.android.service", "com.elderix.mb.android.ui", "com.elderix.mb.android.utils", "unnamed" })
public class BackgroundChainTest {

	static final double LAT = 39.9, LON = 116.4;

	@Test
	public void fixesWhileRecordingBecomeTheTracksWaypointsWithItsDistance() {
		MainActivity activity = startRecording();
		// 44.5 m north every 25 s at 2 m/s: LocationService saves the first fix at once, then what
		// it has cached once a minute has passed since the last save (the 4th and 7th fix)
		double step = 0.0004;
		for (int i = 0; i < 7; i++) {
			GpsDevice.fix(25, LAT + i * step, LON, 2f, 50);
			Host.runStartedServices();
		}
		ContentValues row = track(activity);
		assertEquals(6 * metres(step), row.getAsDouble("DISTANCE"), 6 * metres(step) * 0.005);
		String content = row.getAsString("TRACK_CONTENT");
		assertEquals(7, content.split("\"latitude\"").length - 1);
		assertTrue(content.contains("\"latitude\":" + (LAT + 6 * step)));
		assertTrue(row.getAsString("STARTWP").contains("\"latitude\":" + LAT));
		assertEquals(activity.app.getExistTrackingID(), (int) row.getAsInteger("_id"));
	}

	@Test
	public void theForceUpdateAlarmSavesWhatTheRecordingHolds() {
		MainActivity activity = startRecording();
		// a fix a second: the first starts the track, the next four wait in LocationService's cache
		double step = 0.00004;
		for (int i = 0; i < 5; i++) {
			GpsDevice.fix(1, LAT + i * step, LON, 5f, 50);
			Host.runStartedServices();
		}
		assertEquals(0, track(activity).getAsDouble("DISTANCE"), 0);

		fireForceUpdateAlarm(activity);
		Host.runStartedServices();
		ContentValues row = track(activity);
		assertEquals(4 * metres(step), row.getAsDouble("DISTANCE"), 4 * metres(step) * 0.005);
		assertNull(row.getAsString("CALORIES"));

		// with nothing cached the next one saves the track's totals, its burnt calories among them
		fireForceUpdateAlarm(activity);
		Host.runStartedServices();
		assertTrue(track(activity).getAsDouble("CALORIES") > 0);
	}

	static MainActivity startRecording() {
		GpsDevice.permit();
		MainActivity activity = Host.startApp();
		find(activity.getWindow().getDecorView(), "运动").performClick();
		Host.runStartedServices();
		return activity;
	}

	static void fireForceUpdateAlarm(Context context) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Host.idle();
	}

	static ContentValues track(Context context) {
		try (Cursor c = context.getContentResolver().query(TrackProvider.URI_TRACKS, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			return row;
		}
	}

	static double metres(double northward) {
		float[] d = new float[1];
		Location.distanceBetween(LAT, LON, LAT + northward, LON, d);
		return d[0];
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
