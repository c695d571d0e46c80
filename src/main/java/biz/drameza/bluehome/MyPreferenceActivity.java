/*
 * Shows the app settings from R.xml.preferences in sensor landscape.
 */
package biz.drameza.bluehome;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.List;

/**
 * Displays program settings
 * 
 *
 */
public class MyPreferenceActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    addPreferencesFromResource(R.xml.preferences);
	}

	/**
	 * An empty override adds no headers, so only the inflated preference list is shown.
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
    }
}
