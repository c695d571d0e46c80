/*
 * Captures the application context once in onCreate and hands it out statically to code such as
 * XMLUtils that has no context of its own.
 */
package biz.drameza;

import android.app.Application;
import android.content.Context;

/**
 * The application object. Keeps the application context so that classes without a context of
 * their own can reach resources, preferences and content providers.
 */
public class MyApplication extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context lives as long as the process, so holding it statically keeps no
		// activity alive.
		sContext = getApplicationContext();
	}

	/**
	 * @return the application context; null before the application has been created.
	 */
	public static Context getAppContext() {
		return sContext;
	}
}
