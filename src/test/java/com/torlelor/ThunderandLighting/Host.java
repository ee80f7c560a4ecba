package com.torlelor.ThunderandLighting;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part in tests: creates services, binds them, hands them the intents that the app
 * starts them with, and runs the main looper until a condition holds.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	// Each test starts with a new LocalBroadcastManager: the support library keeps one a process.
	Host() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	// Makes bindService of the app connect to the service.
	<T extends Service> T bind(Class<T> type) {
		T service = service(type);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
		return service;
	}

	// Makes bindService with an intent of this action connect to the service, beside the one bind() names.
	<T extends Service> T bind(Class<T> type, String action) {
		T service = service(type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
				new ComponentName(app, type), service.onBind(null));
		return service;
	}

	// Binds what the sounds screen binds: the player and the download cache.
	AudioService bindScreenServices() {
		bind(AudioCacheService.class, "com.torlelor.ThunderandLighting.AudioCache.action.START");
		return bind(AudioService.class);
	}

	// Delivers every intent the app started a service with, and what they start in turn.
	void deliver() throws Exception {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(service)).idle();
			}
			ShadowLooper.idleMainLooper();
		}
	}

	// Runs the main looper and delivers started services until the condition holds (10 s at most).
	void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		deliver();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			deliver();
		}
	}
}
