/*
 * Checks that a Clock device made through the create-device dialog, with its time field at 1/5/1
 * and its date field at 1/5/2, is written to the bus by the app once it has been started again.
 * The test sets the default shared preference clock_interval to "1" before anything starts, so the
 * first write is expected within 80 s. The stub gateway hands back the written bytes, and
 * Calimero's date translator decodes them. address() finds an editor's address field through the
 * caption shown on its row, because the fields carry no per-field id.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;
import stubs.Host;
import stubs.KnxIpGateway;
import tuwien.auto.calimero.dptxlator.DPTXlatorDate;

/** Each Clock device sends time and date every clock_interval minutes once the app starts. */
@RunWith(RobolectricTestRunner.class)
public class ClockAutomationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void clockSendsTimeAndDateEveryInterval() throws Exception {
		// commit() writes synchronously, so the interval is stored before any activity reads it;
		// the value is kept as the string "1".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("clock_interval", "1").commit();
		Config.setIPGatewayAddress("127.0.0.2");
		// The stub gateway listens at the address just configured and is closed in the finally
		// block even when an assertion fails.
		KnxIpGateway gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			// A Clock device is created through the create-device dialog and its editor.
			ActivityController<BlueHomeActivity> first = Robolectric.buildActivity(BlueHomeActivity.class).setup();
			Host.settle(300);
			shadowOf(first.get()).clickMenuItem(R.id.create_control);
			Host.settle(100);
			DialogFragment types = (DialogFragment) first.get().getSupportFragmentManager().findFragmentByTag("dialog");
			ListView list = (ListView) types.getView().findViewById(R.id.list);
			// Every row whose type name is Clock gets clicked, and its position doubles as its id;
			// no match leaves launchNext with no editor to return.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if ("Clock".equals(((Control) list.getAdapter().getItem(i)).getTypeName()))
					list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			Activity editor = Host.launchNext();
			address(editor, R.string.time).setText("1/5/1");
			address(editor, R.string.date).setText("1/5/2");
			editor.findViewById(R.id.btn_create).performClick();
			// One stored Clock shows that Create went through; a refused address would leave the
			// count at 0.
			assertEquals(1, ControlCollection.getControls("Clock", null).size());

			// The app ends and starts again: TaskLoader schedules the clock anew.
			first.pause().stop().destroy();
			Host.settle(300);
			Host.launch(BlueHomeActivity.class);
			// The 80000 ms wait covers one interval of one minute plus start-up; the date write
			// must follow the time write within 5 s.
			byte[] time = gateway.awaitWrite("1/5/1", 80000);
			byte[] date = gateway.awaitWrite("1/5/2", 5000);
			assertNotNull(time);
			// A KNX time-of-day value is three bytes long.
			assertEquals(3, time.length);
			DPTXlatorDate sent = new DPTXlatorDate(DPTXlatorDate.DPT_DATE);
			sent.setData(date);
			// Only the year is compared, so a run near midnight still passes.
			assertEquals(Calendar.getInstance().get(Calendar.YEAR), sent.getYear());
		} finally {
			gateway.close();
		}
	}

	/**
	 * Compares each row's caption text with the resource string and returns that row's main
	 * address field, or null if no row matches, in which case the caller's setText throws.
	 */
	private static EditText address(Activity editor, int caption) {
		ViewGroup rows = (ViewGroup) editor.findViewById(R.id.addresses);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (editor.getString(caption).equals(((TextView) row.findViewById(R.id.caption)).getText().toString()))
				return (EditText) row.findViewById(R.id.main_address);
		}
		return null;
	}
}
