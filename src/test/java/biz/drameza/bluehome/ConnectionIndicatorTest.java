/*
 * Walks the action bar's connection indicator through four texts: check host settings with no
 * gateway configured, connected after the address is set and the indicator tapped, disconnected
 * once the stub gateway closes, and offline after offline mode is switched on. Each change of
 * address or mode is followed by ConnectorProvider.refreshConnector() before the indicator is
 * checked. assertIndicator polls up to 100 times, with 100 ms of settling between checks, so a
 * text set from another thread has about 10 s to appear.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.network.ConnectorProvider;
import stubs.Host;
import stubs.KnxIpGateway;

/** The action bar's connection indicator follows the connector; tapping it opens the link. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionIndicatorTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void indicatorShowsHostSettingsConnectedDisconnectedOffline() throws Exception {
		KnxIpGateway gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			BlueHomeActivity main = Host.launch(BlueHomeActivity.class);
			TextView indicator = (TextView) main.getActionBar().getCustomView().findViewById(R.id.conn_txt);

			// No gateway address yet: a tap tries to open the link and asks to check the settings.
			indicator.performClick();
			assertIndicator(indicator, R.string.check_host_settings);

			Config.setIPGatewayAddress("127.0.0.2");
			// Setting the address alone is not enough; the connector is refreshed so the tap uses
			// the new gateway.
			ConnectorProvider.refreshConnector();
			indicator.performClick();
			assertIndicator(indicator, R.string.connected);
			assertTrue(gateway.isConnected());

			// The gateway goes away: the link closes and the indicator says so.
			gateway.close();
			// No refresh is needed here: the closed link alone must change the text.
			assertIndicator(indicator, R.string.disconnected);

			Config.setIPGatewayInOfflineMode(true);
			ConnectorProvider.refreshConnector();
			assertIndicator(indicator, R.string.offline);
		} finally {
			gateway.close();
		}
	}

	/**
	 * Returns as soon as the text matches, then asserts once more so a timeout fails with both
	 * texts shown.
	 */
	private void assertIndicator(TextView indicator, int text) {
		for (int i = 0; i < 100 && !app.getString(text).equals(indicator.getText().toString()); i++)
			Host.settle(100);
		assertEquals(app.getString(text), indicator.getText().toString());
	}
}
