package biz.drameza.bluehome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Displays EULA texts, saves user's choice accept/decline choice in preferences.
 * 
 * Displays EULA before the first use of application. If refused user is redirected
 * to home screen.
 * 
 * User's choice is saved in preferences so that the EULA is not displayed
 * again each time application is started.
 *
 */
	public class Eula {
	/**
	 * Both wasAccepted and showEula read this preference file and key, so renaming either one
	 * makes the EULA appear again for users who already accepted it.
	 */
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	
	/**
	 * Checks if the EULA was accepted by the user before.
	 * @param activity
	 * @return true if the user accepted the EULA
	 */
	public static boolean wasAccepted(Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
	}

	/**
	 * Displays the EULA if it was not accepted yet.
	 * 
	 * @param activity
	 */
	public static void showEula(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		// Nothing is built when the flag is already set, so calling this after acceptance does
		// nothing.
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences, activity);
				}
			});
			builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refuse(activity);
				}
			});
			// The dialog is cancelable, so dismissing it with back counts as a refusal, exactly
			// like the decline button.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					refuse(activity);
				}
			});

			WebView wv = new WebView(activity.getApplicationContext());
			CharSequence eulaHtmlText = readFile(activity, R.raw.eula);
			// The skeleton string must contain the literal TEXT_TO_REPLACE; every occurrence is
			// replaced with the EULA HTML.
			String finalHtml = activity.getResources().getString(R.string.webview_html_skeleton).replace("TEXT_TO_REPLACE", eulaHtmlText);
			wv.loadData(finalHtml, "text/html", "utf-8");
			
			builder.setView(wv);
			builder.create().show();
		}
	}

	/**
	 * Saves the fact that the use has accepted the EULA and restarts the activity.
	 * @param preferences
	 * @param activity
	 */
	private static void accept(SharedPreferences preferences, Activity activity) {
		// commit() writes synchronously, so the flag is stored before the restarted activity
		// checks it again.
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();

		// The same activity class is started again so its start-up path runs with the flag now
		// set.
		Intent activityIntent = new Intent(activity.getBaseContext(), activity.getClass());
		activity.finish();
		activity.startActivity(activityIntent);
	}
	
	/**
	 * Returns the user to the Android home screen
	 * @param activity
	 */
	private static void refuse(Activity activity) {
		// Refusal stores nothing, so the EULA is offered again the next time the check runs.
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		activity.startActivity(homeIntent);
	}

	/**
	 * Reads a plain text file from ressources and return its content as string
	 * @param activity
	 * @param resourceId
	 * @return the contents of the specified file
	 */
	private static CharSequence readFile(Activity activity, int resourceId) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(activity.getResources()
					.openRawResource(resourceId)));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line endings, so each line gets '\n' back: "a" and "b" become
				// "a\nb\n". An IOException yields an empty text.
				builder.append(line).append('\n');
			} 
			return builder;
		} catch (IOException e) {
			return "";
		} finally {
			closeStream(reader);
		}
	}

	/**
	 * Properly closes the input stream
	 * @param stream
	 */
	private static void closeStream(Closeable stream) {
		// The reader is still null when opening the raw resource threw. Errors on close are
		// ignored.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
