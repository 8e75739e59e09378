package com.elderix.mb.android;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/**
 * The phone's GPS as Robolectric offers it: the app may use it, and each fix comes some seconds
 * after the one before, with the clock moved on by as much (the tests that use it instrument the
 * app's packages, so the app reads this clock). Robolectric's LocationManager passes a fix on
 * only when its elapsed time lies a request interval after the last one, as a receiver stamps it.
 */
final class GpsDevice {

	private GpsDevice() {
	}

	static void permit() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** A fix at lat/lon, seconds after the last, at speed m/s and altitude m, heading north. */
	static Location fix(int seconds, double lat, double lon, float speed, double altitude) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setAltitude(altitude);
		l.setAccuracy(5);
		l.setTime(ShadowSystem.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		return l;
	}
}
