package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.preferences.SettingsActivity;
import stubs.Host;
import stubs.KnxIpGateway;

/** NAT (reconnects), auto reconnect, clock interval, spacer colour, share setup (lite). */
@RunWith(RobolectricTestRunner.class)
public class OtherSettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default shared preferences, where the settings screen stores its values.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private PreferenceFragment fragment;

	@Test
	public void settingsAreStoredAndTakeEffect() throws Exception {
		Config.setIPGatewayAddress("127.0.0.2");
		KnxIpGateway gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			BlueHomeActivity main = Host.launch(BlueHomeActivity.class);
			TextView indicator = (TextView) main.getActionBar().getCustomView().findViewById(R.id.conn_txt);
			// The first connection is awaited before the watcher is added, so only later changes
			// are recorded.
			awaitText(indicator, R.string.connected);
			final List<String> shown = new ArrayList<String>();
			indicator.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					// afterTextChanged receives the whole new text, so each entry is one complete
					// indicator text.
					shown.add(s.toString());
				}
			});

			shadowOf(main).clickMenuItem(R.id.settings);
			SettingsActivity settings = Host.launchNext();
			// SettingsActivity holds its PreferenceFragment in android.R.id.content of the
			// platform fragment manager.
			fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

			// NAT: the link is closed and the connection service opens it again (within its 15 s retry).
			clickItem("Enable NAT support");
			assertTrue(prefs.getBoolean("use_nat", false));
			awaitText(indicator, R.string.connected);
			// The recorded disconnected text proves that the link really dropped instead of
			// staying up.
			assertTrue(shown.contains(app.getString(R.string.disconnected)));
			assertTrue(gateway.isConnected());

			// Auto reconnect off: the next screen stops the connection service and its notification.
			clickItem("Auto-Reconnect");
			assertFalse(prefs.getBoolean("auto_reconnect", true));
			// A new start of the main activity applies the setting, after which no notification
			// under the local_server_started id may remain.
			Host.launch(BlueHomeActivity.class);
			assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(R.string.local_server_started));

			Preference interval = choose("clock_interval", "1 minute");
			assertEquals("1", prefs.getString("clock_interval", null));
			// The summary puts the chosen value into its template: 1 gives "Update every 1
			// minutes".
			assertEquals("Update every 1 minutes", interval.getSummary());
			Preference colour = choose("background_color", "Light");
			assertEquals("Light", prefs.getString("background_color", null));
			assertEquals("Light", colour.getSummary());

			clickItem(app.getString(R.string.share_config));
			// In lite mode, sharing the setup is refused with a toast.
			assertEquals(app.getString(R.string.export_not_supported), ShadowToast.getTextOfLatestToast());
		} finally {
			gateway.close();
		}
	}

	/**
	 * Finds the preference row by its title and performs an item click at that position with no
	 * view; if no title matches, nothing is clicked and only the settle runs.
	 */
	private void clickItem(String title) {
		ListView list = fragment.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle())))
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
		Host.settle(100);
	}

	/** Opens a list preference's dialog and picks an entry, as a tap on it does. */
	private Preference choose(String key, String entry) {
		Preference pref = fragment.findPreference(key);
		// performClick with the preference screen opens the list dialog as a tap would.
		pref.performClick(fragment.getPreferenceScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView entries = dialog.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (entry.equals(entries.getAdapter().getItem(i).toString()))
				entries.performItemClick(null, i, i);
		// The preference then closes its dialog through a post to the dialog's window, which
		// Robolectric does not run; close it here as that post would.
		dialog.dismiss();
		Host.settle(100);
		return pref;
	}

	/**
	 * Settles up to 200 times, 100 at a time, until the text matches, then asserts, so a timeout
	 * fails showing both texts.
	 */
	private void awaitText(TextView view, int text) {
		for (int i = 0; i < 200 && !app.getString(text).equals(view.getText().toString()); i++)
			Host.settle(100);
		assertEquals(app.getString(text), view.getText().toString());
	}
}
