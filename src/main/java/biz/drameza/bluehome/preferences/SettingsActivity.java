/*
 * Shows the settings fragment as the whole content of this activity.
 */
package biz.drameza.bluehome.preferences;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts SettingsFragment, the settings screen built in code.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs only on first creation; after recreation the fragment manager restores the
		// fragment itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}
}
