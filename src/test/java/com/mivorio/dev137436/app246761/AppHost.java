package com.mivorio.dev137436.app246761;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Plays Android's part for the app under Robolectric, and nothing more: it creates the real
 * services that the screen binds and hands their binders over, delivers every intent the app
 * starts a service with to the real service (an IntentService's work runs on the calling
 * thread), and runs AsyncTask work in place.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * One instance per service class, shared by bindings and start commands.
	 */
	private final Map<Class<?>, Service> running = new HashMap<>();
	private int startId;
	ActivityController<Radio22797> screen;

	AppHost() {
		// A new app process: nothing of earlier runs is left in the statics (receivers of old
		// screens in the shared broadcaster, cache maps, the manager's playlist).
		try {
			// Private library fields reached by name; a renamed field fails the constructor with
			// AssertionError.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
			Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
			cacheMaps.setAccessible(true);
			cacheMaps.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Radio22797_PlaylistManager.setCurrentPlaylist(null);
		// AsyncTask work then runs on the thread that executes the task, before execute returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// Each action the app binds with must be listed here so the binder of the shared instance
		// is handed over.
		bindable(AudioService.class, "com.mivorio.dev137436.app246761.audio.action.START",
				"com.mivorio.dev137436.app246761.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.mivorio.dev137436.app246761.AudioCache.action.START");
	}

	/** Starts the launcher screen through its lifecycle and lets everything it set off run. */
	Radio22797 start() {
		// setup() takes the screen from create through resume.
		screen = Robolectric.buildActivity(Radio22797.class).setup();
		pump();
		return screen.get();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		Service service = running.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			running.put(serviceClass, service);
		}
		return (T) service;
	}

	/** Delivers the started intents and idles the main thread until nothing is left to do. */
	void pump() {
		Looper mainLooper = Looper.getMainLooper();
		// Idle first so bind callbacks run and queue their starts; each delivery may start more
		// services, so the loop idles and checks again.
		shadowOf(mainLooper).idle();
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			deliver(intent);
			shadowOf(mainLooper).idle();
		}
	}

	private void bindable(Class<? extends Service> serviceClass, String... actions) {
		ComponentName component = new ComponentName(app, serviceClass);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, serviceClass);
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component,
					service(serviceClass).onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		try {
			Class<? extends Service> serviceClass =
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(serviceClass)) {
				// A fresh instance per intent, destroyed afterwards.
				Service service = Robolectric.buildService(serviceClass, intent).create().get();
				Method handler = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
				handler.setAccessible(true);
				// Called directly so the work runs on the test thread rather than on the service's
				// worker thread.
				handler.invoke(service, intent);
				service.onDestroy();
			} else {
				// Start ids keep growing across deliveries, as the system's do.
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
