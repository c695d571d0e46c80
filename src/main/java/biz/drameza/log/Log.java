/*
 * A thin wrapper over android.util.Log: the tagged forms pass their tag through, the untagged ones
 * use DEFAULT_TAG, and d and w exist only without a tag.
 */
package biz.drameza.log;

/**
 * The app's log. Hands every message on to android.util.Log; the forms without a tag use
 * the app's default tag.
 */
public final class Log {

	private static final String DEFAULT_TAG = "BlueHome";

	private Log() {
	}

	public static void d(String msg) {
		android.util.Log.d(DEFAULT_TAG, msg);
	}

	public static void i(String msg) {
		i(DEFAULT_TAG, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String msg) {
		android.util.Log.w(DEFAULT_TAG, msg);
	}

	public static void e(String msg) {
		e(DEFAULT_TAG, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
