/*
 * Sends a group write from the stub gateway on 1/4/2, then makes a switch editor's test device
 * read 1/4/2 and write 1/4/1. The test then opens the debug log dialog from the menu. direction()
 * finds the first log row containing a text and returns its direction, so each expected row is
 * checked for being sent (0) or received (1). A missing row yields -1 and fails its assertion.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.db.LogDatabaseConnector.LogEntry;
import stubs.Host;
import stubs.KnxIpGateway;
import tuwien.auto.calimero.dptxlator.DPTXlatorBoolean;

/** The debug log lists the app's reads and writes and what it received from the bus. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void debugLogListsSentAndReceivedRows() throws Exception {
		// The gateway address is set before launch so the main screen connects to the stub on its
		// own.
		Config.setIPGatewayAddress("127.0.0.2");
		KnxIpGateway gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			BlueHomeActivity main = Host.launch(BlueHomeActivity.class);
			for (int i = 0; i < 100 && !gateway.isConnected(); i++)
				Host.settle(100);
			DPTXlatorBoolean on = new DPTXlatorBoolean(DPTXlatorBoolean.DPT_SWITCH);
			on.setValue(true);
			// This write reaches the app as a received telegram and should appear as a received
			// row.
			gateway.sendGroupWrite("1/4/2", on);

			// The Switch editor's test device reads its status address and sends its toggle.
			shadowOf(main).clickMenuItem(R.id.create_control);
			// Idling the main looper for 50 ms lets the type dialog attach its view before it is
			// looked up.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			DialogFragment types = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
			ListView list = (ListView) types.getView().findViewById(R.id.list);
			// Position 0 is the Switch type; its first child view is passed as the clicked view.
			list.performItemClick(list.getChildAt(0), 0, 0);
			Activity editor = Host.launchNext();
			((EditText) editor.findViewById(R.id.main_address)).setText("1/4/1");
			((EditText) editor.findViewById(R.id.status_address)).setText("1/4/2");
			// The 500 ms settle gives the test device time to send its read of the status address.
			Host.settle(500);
			editor.findViewById(R.id.switchBtn).performClick();
			assertNotNull(gateway.awaitWrite("1/4/1", 3000));
			// The write is awaited first, then the log gets time to record it before the dialog is
			// opened.
			Host.settle(500);

			shadowOf(main).clickMenuItem(R.id.debug_log);
			AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.log_title), shadowOf(log).getTitle());
			ListAdapter rows = ((ListView) shadowOf(log).getView()).getAdapter();
			// Rows the app sent have direction 0; "New switch" is the label the unnamed switch
			// carries.
			assertEquals(0, direction(rows, "REQ Switch New switch 1/4/2"));
			assertEquals(0, direction(rows, "WRT Switch New switch 1/4/1"));
			// Rows from the bus have direction 1 and name the sender 1.1.0 instead of a device.
			assertEquals(1, direction(rows, "WRT 1.1.0 1/4/2"));
			assertEquals(1, direction(rows, "RESP 1.1.0 1/4/2"));
		} finally {
			gateway.close();
		}
	}

	/** The direction of the first row that holds the text, or -1 if none does. */
	private static int direction(ListAdapter rows, String text) {
		// Rows are searched in adapter order, and the text only has to be contained in an entry.
		for (int i = 0; i < rows.getCount(); i++)
			if (((LogEntry) rows.getItem(i)).getEntry().contains(text))
				return ((LogEntry) rows.getItem(i)).getDirection();
		return -1;
	}
}
