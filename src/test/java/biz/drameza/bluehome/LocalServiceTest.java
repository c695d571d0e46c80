/*
 * Checks that the main screen starts LocalService in the foreground and that the service keeps
 * trying to connect until a gateway appears. The service's notification uses
 * R.string.local_server_started as its id. The stub gateway is created only after a 2 s settle, so
 * the first attempt fails. Up to 25 s of polling then covers the 15 s retry. Once connected, both
 * the indicator and the notification text read connected.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.service.LocalService;
import stubs.Host;
import stubs.KnxIpGateway;

/** LocalService runs in the foreground and retries every 15 s until the gateway answers. */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void serviceRetriesUntilGatewayAnswersAndScreensHearIt() throws Exception {
		// The address points at the stub, which does not exist yet, so the first connection
		// attempt fails.
		Config.setIPGatewayAddress("127.0.0.2");
		// auto_reconnect is unset, which counts as on: the main screen starts the service.
		BlueHomeActivity main = Host.launch(BlueHomeActivity.class);
		TextView indicator = (TextView) main.getActionBar().getCustomView().findViewById(R.id.conn_txt);
		// Host.service returns the running LocalService instance the main screen started.
		LocalService service = Host.service(LocalService.class);
		assertEquals(R.string.local_server_started, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(app.getString(R.string.disconnected), indicator.getText().toString());

		// Nothing answers the first attempt; the gateway appears only after it.
		Host.settle(2000);
		// A newly created gateway shows no link yet, which proves the earlier attempt failed.
		KnxIpGateway gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			assertFalse(gateway.isConnected());
			// Up to 250 polls of 100 ms cover the next 15 s retry with margin.
			for (int i = 0; i < 250 && !gateway.isConnected(); i++)
				Host.settle(100);
			assertTrue(gateway.isConnected());
			for (int i = 0; i < 50 && !app.getString(R.string.connected).equals(indicator.getText().toString()); i++)
				Host.settle(100);
			assertEquals(app.getString(R.string.connected), indicator.getText().toString());
			// The notification is found through the same id it was posted with in the foreground.
			Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(R.string.local_server_started);
			assertEquals(app.getString(R.string.connected), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		} finally {
			gateway.close();
		}
	}
}
