/*
 * Exercises the bus monitor against a stub KNX/IP gateway that the app is pointed at through
 * Config. Group writes sent by the stub must appear newest first, capped at 100 rows. The test
 * then freezes and resumes, copies an address, checks the alternating row colours, assigns a type
 * by long press, and recreates the activity. item, top and assertTop poll with Host.settle until
 * the expected row appears, giving up after 50 rounds.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.datapoint.KNXMessage;
import stubs.Host;
import stubs.KnxIpGateway;
import tuwien.auto.calimero.dptxlator.DPTXlatorBoolean;

/**
 * The bus monitor lists the last 100 group writes in rows of alternating theme colours;
 * freeze/resume, copy, assign a DPT.
 */
@RunWith(RobolectricTestRunner.class)
public class BusMonitorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private KnxIpGateway gateway;
	private ListView list;

	@Test
	public void monitorListsFreezesCopiesAndAssignsType() throws Exception {
		Config.setIPGatewayAddress("127.0.0.2");
		// This uses the address set in Config and port 3671, the standard KNXnet/IP port.
		gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			BlueHomeActivity main = Host.launch(BlueHomeActivity.class);
			// Waits up to 100 rounds of settle(100) for the app to connect before any write is
			// sent.
			for (int i = 0; i < 100 && !gateway.isConnected(); i++)
				Host.settle(100);
			shadowOf(main).clickMenuItem(R.id.monitor);
			BusMonitorActivity monitor = Host.launchNext();
			list = (ListView) monitor.findViewById(android.R.id.list);

			// 101 writes, 1/1/0 to 1/1/100, alternating on and off; with 100 rows allowed, 1/1/0
			// must be dropped and 1/1/100 must be on top.
			for (int i = 0; i <= 100; i++)
				write("1/1/" + i, i % 2 == 0);
			assertTop("1/1/100");
			assertEquals(100, list.getAdapter().getCount());

			// Frozen, a write waits in the buffer until Resume.
			Button freeze = (Button) monitor.findViewById(R.id.btn_resume);
			freeze.performClick();
			assertEquals(app.getString(R.string.resume), freeze.getText().toString());
			write("2/2/2", true);
			// Gives the frozen monitor time to take the write, so an unchanged top shows that the
			// write was held back.
			Host.settle(500);
			assertEquals("1/1/100", top().getDestination().toString());
			freeze.performClick();
			assertTop("2/2/2");
			// No type has been assigned to 2/2/2 yet, and "#.###" is what the row reports in that
			// case.
			assertEquals("#.###", top().getDatapointType());

			// A tap on row 0 copies its destination address and confirms it with a toast.
			list.performItemClick(null, 0, 0);
			ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("2/2/2", clipboard.getText().toString());
			assertEquals("2/2/2 " + app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

			// Long press: a type for the address, and the monitor freezes meanwhile.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			// The expected colours come from the monitor's theme and must differ for the
			// alternation to show; rows 0 to 2 go first, second, first.
			TypedValue first = new TypedValue(), second = new TypedValue();
			monitor.getTheme().resolveAttribute(R.attr.monitorBackground1, first, true);
			monitor.getTheme().resolveAttribute(R.attr.monitorBackground2, second, true);
			assertTrue(first.data != second.data);
			for (int i = 0; i < 3; i++)
				assertEquals(i % 2 == 0 ? first.data : second.data, ((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
			assertTrue(list.getChildAt(0).performLongClick());
			AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
			// Chooses entry 1 of the type list; the monitor must still be frozen afterwards.
			types.getListView().performItemClick(null, 1, 1);
			Host.settle(100);
			assertEquals("1.001", top().getDatapointType());
			assertEquals(app.getString(R.string.resume), freeze.getText().toString());
			freeze.performClick();
			write("2/2/2", true);
			// The new write pushes the earlier 2/2/2 down to row 1; waiting for that means the new
			// row is on top, now decoded as 1.001 with the value on.
			for (int i = 0; i < 50 && !item(1).getDestination().toString().equals("2/2/2"); i++)
				Host.settle(100);
			assertEquals("2/2/2", item(1).getDestination().toString());
			assertEquals("1.001", top().getDatapointType());
			assertEquals("on", top().getStringValue());

			// Turned, the screen keeps one monitor.
			ActivityController<BusMonitorActivity> turned = Robolectric.buildActivity(BusMonitorActivity.class).setup();
			// Recreating the activity, as a rotation does, must leave exactly one fragment, so the
			// monitor is not added a second time.
			turned.recreate();
			assertEquals(1, turned.get().getSupportFragmentManager().getFragments().size());
		} finally {
			// This runs even when an assertion fails, so the stub gateway does not outlive the
			// test.
			gateway.close();
		}
	}

	private void write(String ga, boolean on) throws Exception {
		DPTXlatorBoolean value = new DPTXlatorBoolean(DPTXlatorBoolean.DPT_SWITCH);
		value.setValue(on);
		gateway.sendGroupWrite(ga, value);
	}

	private KNXMessage item(int position) {
		// Polls up to 50 rounds of settle(100) until the adapter holds more than position rows.
		for (int i = 0; i < 50 && list.getAdapter().getCount() <= position; i++)
			Host.settle(100);
		return (KNXMessage) list.getAdapter().getItem(position);
	}

	private KNXMessage top() {
		return item(0);
	}

	private void assertTop(String ga) {
		// Polls the same way until the top row has the destination ga, then asserts, so a timeout
		// reports the last address seen.
		for (int i = 0; i < 50 && !ga.equals(top().getDestination().toString()); i++)
			Host.settle(100);
		assertEquals(ga, top().getDestination().toString());
	}
}
