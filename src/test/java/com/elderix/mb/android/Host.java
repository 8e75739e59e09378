package com.elderix.mb.android;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.elderix.mb.android.ui.MainActivity;

import stubserver.AppServer;

/**
 * The host's part under Robolectric, and no more: the app's server stand-in on a free port with
 * the app's server setting pointed at it, the start through the launcher activity, and the
 * services that the app starts run the way Android runs them.
 */
public final class Host {

	private static AppServer server;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	private Host() {
	}

	/** The server stand-in, started once; AppConfig.SERVER_URL and STATIC_MAP_URL point at it. */
	public static AppServer server() {
		if (server == null) {
			server = AppServer.start(0);
		}
		AppConfig.SERVER_URL = "http://127.0.0.1:" + server.getPort();
		AppConfig.STATIC_MAP_URL = AppConfig.SERVER_URL + "/staticimage";
		return server;
	}

	/** Starts the app as Android does: the manifest's launcher activity, which leads on to MainActivity. */
	@SuppressWarnings("unchecked")
	public static MainActivity startApp() {
		server();
		services.clear();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher;
		try {
			launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent main = shadowOf(welcome).getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		idle();
		return activity;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds; HTTP replies arrive from the client's own threads. */
	public static void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Runs the services that have been started, in order, until none is pending: a service is
	 * created once and then gets each start; an IntentService handles each intent in turn.
	 * Broadcasts that the services send reach the manifest's receivers in between.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		idle();
		Intent intent;
		for (int n = 0; n < 200 && (intent = shadowOf(app).getNextStartedService()) != null; n++) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			try {
				// a service made in an earlier test belongs to that test's application
				if (controller == null || controller.get().getApplication() != app) {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					services.put(name, controller);
				}
				Service service = controller.get();
				if (service instanceof IntentService) {
					handleOnWorker((IntentService) service, intent);
				} else {
					controller.withIntent(intent).startCommand(0, n + 1);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			idle();
		}
	}

	/**
	 * An IntentService handles its intent on a worker thread of its own while the main looper
	 * goes on, as on Android (answers that SDKs post to the main thread reach it meanwhile).
	 */
	private static void handleOnWorker(final IntentService service, final Intent intent) throws ReflectiveOperationException {
		Class<?> c = service.getClass();
		while (!declares(c, "onHandleIntent")) {
			c = c.getSuperclass();
		}
		final Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		HandlerThread worker = new HandlerThread(service.getClass().getSimpleName());
		worker.start();
		new Handler(worker.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					handle.invoke(service, intent);
				} catch (Throwable t) {
					failure[0] = t;
				} finally {
					done.countDown();
				}
			}
		});
		await(() -> done.getCount() == 0);
		worker.quit();
		if (failure[0] != null) {
			throw new IllegalStateException(failure[0]);
		}
	}

	private static boolean declares(Class<?> c, String method) {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				return true;
			}
		}
		return false;
	}
}
