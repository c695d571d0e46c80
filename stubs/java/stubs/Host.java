/*
 * The Android host's part that Robolectric leaves to the caller, for the tests and the start
 * runner; it is not part of the app. Robolectric records the activities and services the app
 * starts but runs none of them: this class launches a started activity, and creates each started
 * service once and hands it every start command, as Android's activity manager would. A service
 * that is bound gets its own binder delivered but no start command (Robolectric records binds
 * among the started services; Binds, registered in robolectric.properties, tells them apart); a
 * service that is stopped, or stops itself, is destroyed.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class Host {

	private static final Map<String, Service> services = new HashMap<String, Service>();
	private static int startId = 0;

	private Host() {
	}

	/** Notes each intent a service is bound with, so that settle does not start it. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class Binds extends ShadowContextImpl {
		static final Set<Intent> bound = Collections.synchronizedSet(
				Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>()));

		@Implementation
		@Override
		protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
			bound.add(service);
			return super.bindService(service, conn, flags);
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity an intent names, through its whole start-up, and lets it settle. */
	public static <T extends Activity> T launch(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(cls, intent).setup().get();
			settle(300);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(app(), cls));
	}

	/** Launches the activity the app started last, or returns null if it started none. */
	public static <T extends Activity> T launchNext() {
		settle(100);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return intent == null ? null : Host.<T>launch(intent);
	}

	/** The running instance of a service, created (and made bindable) if it was not yet. */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls.getName());
		if (service == null) {
			Intent intent = new Intent(app(), cls);
			service = Robolectric.buildService(cls, intent).create().get();
			services.put(cls.getName(), service);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app(), cls), service.onBind(intent));
		}
		return (T) service;
	}

	/**
	 * Lets the main looper and the app's threads run for about the given time, starting each
	 * service the app starts meanwhile.
	 */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) load(intent);
				Service service = service(cls);
				// Start ids here come from one counter shared by all services, while Android
				// numbers each service's starts separately; flags are always 0.
				if (!Binds.bound.remove(intent))
					service.onStartCommand(intent, 0, ++startId);
			}
			// A stopped service is destroyed here even while a client is still bound, whereas
			// Android keeps it running until its last client unbinds.
			while ((intent = shadowOf(app()).getNextStoppedService()) != null)
				stop(intent.getComponent().getClassName());
			for (String name : services.keySet().toArray(new String[0]))
				if (shadowOf(services.get(name)).isStoppedBySelf())
					stop(name);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
	}

	private static synchronized void stop(String name) {
		Service service = services.remove(name);
		if (service != null)
			service.onDestroy();
	}

	private static Class<?> load(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
