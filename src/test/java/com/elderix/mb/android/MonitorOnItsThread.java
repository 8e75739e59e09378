package com.elderix.mb.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.content.Intent;

import com.elderix.mb.android.service.LocationMornitorService;

/**
 * On Android an IntentService works on its own thread while the app goes on; Host.runStartedServices
 * waits until the service has handled its intent. LocationMornitorService polls until a fix comes
 * back, which no fix can do while the test waits: this shadow lets it poll on a worker of its own,
 * one intent after the other, while the test goes on.
 */
@Implements(LocationMornitorService.class)
public class MonitorOnItsThread {

	private static ExecutorService worker;
	private static Future<?> last;

	@RealObject
	private LocationMornitorService real;

	@Implementation
	protected void onHandleIntent(final Intent intent) {
		synchronized (MonitorOnItsThread.class) {
			if (worker == null) {
				worker = Executors.newSingleThreadExecutor();
			}
			last = worker.submit(() -> reflector(Monitor.class, real).onHandleIntent(intent));
		}
	}

	/**
	 * Waits until the monitor has handled every intent it was given. The test's clock stands still
	 * meanwhile, as it does for the app between two fixes.
	 */
	static void finish() {
		Future<?> f;
		synchronized (MonitorOnItsThread.class) {
			f = last;
		}
		try {
			if (f != null) {
				f.get(20, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			throw new AssertionError("the monitor did not end", e);
		}
		Host.idle();
	}

	/** The service ends with the test. */
	static synchronized void stop() {
		if (worker != null) {
			worker.shutdownNow();
		}
		worker = null;
		last = null;
	}

	@ForType(LocationMornitorService.class)
	interface Monitor {
		@Direct
		void onHandleIntent(Intent intent);
	}
}
