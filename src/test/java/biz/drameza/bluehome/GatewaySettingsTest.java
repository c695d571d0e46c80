/*
 * Opens the IP gateway dialog from Settings and checks that Save refuses a non-numeric port and a
 * malformed address with toasts. Scan finds nothing until the stub gateway exists; after that,
 * Scan fills the dialog with the gateway's address and port. Save stores the address, and the app
 * then connects to the gateway. Reopened, the dialog shows the saved address, and saving with the
 * offline box checked stores offline mode and drops the link. openDialog() clicks the settings row
 * whose text starts with the ipgateway_prefs string, and awaitToast() polls for a toast text for
 * up to about 8 s.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.fragments.IPGatewaySettingsDialogFragment;
import biz.drameza.bluehome.preferences.SettingsActivity;
import stubs.Host;
import stubs.KnxIpGateway;

/** Settings -> "IP gateway": checks, Scan, Save; the app then connects to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void dialogChecksScansAndSavesThenAppConnects() throws Exception {
		BlueHomeActivity main = Host.launch(BlueHomeActivity.class);
		shadowOf(main).clickMenuItem(R.id.settings);
		SettingsActivity settings = Host.launchNext();

		View dialog = openDialog(settings);
		EditText address = (EditText) dialog.findViewById(R.id.ip_address);
		EditText port = (EditText) dialog.findViewById(R.id.port);
		// Port "36x1" fails the number check before the address is looked at.
		port.setText("36x1");
		dialog.findViewById(R.id.btn_create).performClick();
		assertEquals(app.getString(R.string.port_should_be_a_number), ShadowToast.getTextOfLatestToast());
		port.setText("3671");
		// "127.0.0." has only three numbers, so it fails the address check.
		address.setText("127.0.0.");
		dialog.findViewById(R.id.btn_create).performClick();
		assertEquals(app.getString(R.string.malformed_ip_address), ShadowToast.getTextOfLatestToast());

		// Nothing answers the search yet.
		dialog.findViewById(R.id.btn_scan).performClick();
		awaitToast(R.string.no_knx_ip_gateway_detected);

		KnxIpGateway gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			// With the port cleared, only a scan can fill it again, which shows it came from the
			// gateway.
			port.setText("");
			dialog.findViewById(R.id.btn_scan).performClick();
			// Polls up to 80 times at 100 ms for the scan result to reach the field.
			for (int i = 0; i < 80 && !address.getText().toString().equals("127.0.0.2"); i++)
				Host.settle(100);
			assertEquals("127.0.0.2", address.getText().toString());
			assertEquals("3671", port.getText().toString());

			// Save refreshes the connector, and the connection service connects to the new gateway.
			dialog.findViewById(R.id.btn_create).performClick();
			// Save stores the address at once, before any connection is made.
			assertEquals("127.0.0.2", Config.getIPGatewayAddress());
			for (int i = 0; i < 100 && !gateway.isConnected(); i++)
				Host.settle(100);
			assertTrue(gateway.isConnected());

			// The offline box is kept and takes the app off the bus.
			dialog = openDialog(settings);
			assertEquals("127.0.0.2", ((EditText) dialog.findViewById(R.id.ip_address)).getText().toString());
			((CheckBox) dialog.findViewById(R.id.chkbox_offline)).setChecked(true);
			dialog.findViewById(R.id.btn_create).performClick();
			assertTrue(Config.checkIPGatewayInOfflineMode());
			// Polls up to 5 s for the link to close after offline mode is saved.
			for (int i = 0; i < 50 && gateway.isConnected(); i++)
				Host.settle(100);
			assertFalse(gateway.isConnected());
		} finally {
			gateway.close();
		}
	}

	/**
	 * The settings screen uses the platform PreferenceFragment and FragmentManager, not the
	 * support ones.
	 */
	private View openDialog(SettingsActivity settings) {
		PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager()
				.findFragmentById(android.R.id.content);
		ListView list = prefs.getListView();
		// The row is matched by the start of its text, and clicked with a null view and the
		// adapter's item id.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().startsWith(app.getString(R.string.ipgateway_prefs)))
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
		Host.settle(100);
		return ((IPGatewaySettingsDialogFragment) settings.getFragmentManager().findFragmentByTag("dialog")).getView();
	}

	/**
	 * Returns once the latest toast matches, then asserts so a timeout fails with both texts
	 * shown.
	 */
	private void awaitToast(int text) {
		for (int i = 0; i < 80 && !app.getString(text).equals(ShadowToast.getTextOfLatestToast()); i++)
			Host.settle(100);
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
	}
}
