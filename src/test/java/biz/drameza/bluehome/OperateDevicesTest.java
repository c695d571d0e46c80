package biz.drameza.bluehome;

import static biz.drameza.bluehome.ControlEditor.create;
import static biz.drameza.bluehome.ControlEditor.open;
import static biz.drameza.bluehome.ControlEditor.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

import biz.drameza.bluehome.automaton.Task;
import biz.drameza.bluehome.automaton.TaskAction;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.Blinds;
import biz.drameza.bluehome.control.BlindsAbsolute;
import biz.drameza.bluehome.control.Clock;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.bluehome.control.DimmerAbsolute;
import biz.drameza.bluehome.control.DimmerRelative;
import biz.drameza.bluehome.control.GenericSensor;
import biz.drameza.bluehome.control.HeatingControl;
import biz.drameza.bluehome.control.Scene;
import biz.drameza.bluehome.control.Switch;
import biz.drameza.bluehome.control.Thermometer;
import biz.drameza.bluehome.fragments.PageFragment;
import stubs.Host;
import stubs.KnxIpGateway;
import tuwien.auto.calimero.dptxlator.DPTXlator;
import tuwien.auto.calimero.dptxlator.DPTXlatorDate;
import tuwien.auto.calimero.dptxlator.DPTXlatorHVACStatus;
import tuwien.auto.calimero.dptxlator.TranslatorTypes;

/**
 * Each control type on a page writes its values to the bus and shows what the bus reports.
 * Lite mode keeps at most 3 controls, so the types come in rounds, each deleting its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class OperateDevicesTest {

	/**
	 * The background colour the Lamp row must have once the bus reports the lamp on.
	 */
	private static final int ON = 0xFF2E7D32;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by the helpers; created at the start of the test and closed at its end.
	 */
	private KnxIpGateway gateway;

	@Test
	public void eachControlWritesItsValuesAndShowsBusUpdates() throws Exception {
		gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			// The gateway address is set before any room opens, so the room's link goes to the
			// local gateway.
			Config.setIPGatewayAddress("127.0.0.2");
			// values other devices hold; the controls below read them
			new DPTXlatorHVACStatus(DPTXlatorHVACStatus.DPT_HVAC_STATUS);
			bus("3/0/1", "9.001", "21.5");
			bus("3/1/2", "21.60102", "00100001");
			bus("3/1/3", "9.001", "21");

			// For each control the write address comes before its status address, as the clicks
			// and bus writes below show: Lamp writes on 1/0/1 and shows 1/0/2.
			create(new Switch(), "Lamp", "1/0/1", "1/0/2");
			create(new DimmerAbsolute(), "Dimmer", "1/1/1", "1/1/2", "1/1/3", "1/1/4");
			create(new DimmerRelative(), "Spot", "1/2/1", "", "1/2/2", "", "", "1/2/3");
			ViewGroup page = showOnPage();
			View lamp = row(page, "Lamp");
			// Each click toggles the lamp: the first writes 1, and once the bus reports it on, the
			// second writes 0.
			lamp.performClick();
			assertWrite("1/0/1", 1);
			bus("1/0/2", "1.001", "on");
			assertEquals(ON, ((ColorDrawable) lamp.getBackground()).getColor());
			lamp.performClick();
			assertWrite("1/0/1", 0);

			View dimmer = row(page, "Dimmer");
			// It is the label, not the whole row, that switches the dimmer on.
			dimmer.findViewById(R.id.label).performClick();
			assertWrite("1/1/1", 1);
			// The slider's value is written to 1/1/3 once, when slide ends the drag.
			slide((SeekBar) dimmer.findViewById(R.id.dimmerSeeker), 40);
			assertWrite("1/1/3", 0x66);
			bus("1/1/4", "5.001", "50");
			// A status of 50 on 1/1/4 moves the seek bar to 50.
			assertEquals(50, ((SeekBar) dimmer.findViewById(R.id.dimmerSeeker)).getProgress());

			View spot = row(page, "Spot");
			// A short press on up writes 1 on the first address.
			press(spot.findViewById(R.id.upBtn), 100);
			assertWrite("1/2/1", 1);
			// held down: dims down until released (break)
			press(spot.findViewById(R.id.downBtn), 800);
			assertWrite("1/2/2", 0x01);
			assertWrite("1/2/2", 0x00);
			bus("1/2/3", "5.001", "50");
			// The status from 1/2/3 is shown as a percentage.
			assertEquals("50%", text(spot, R.id.scale));
			// Removes this round's three controls so the next round stays within the lite limit.
			deleteAll();

			// open leaves the editor on screen so that the scene number can be typed before save.
			Activity scene = open(new Scene(), "Movie", "2/0/1");
			((EditText) scene.findViewById(R.id.sceneNr)).setText("5");
			save(scene);
			create(new Blinds(), "Shutter", "2/1/1", "", "2/1/2");
			create(new BlindsAbsolute(), "Awning", "2/2/1", "2/2/2", "2/2/3");
			page = showOnPage();
			// scene 5 of the editor is KNX scene number 4
			row(page, "Movie").performClick();
			assertWrite("2/0/1", 4);
			View shutter = row(page, "Shutter");
			// Up writes 0 and down writes 1 on the same address, while stop writes to the second
			// address.
			shutter.findViewById(R.id.upBtn).performClick();
			assertWrite("2/1/1", 0);
			shutter.findViewById(R.id.downBtn).performClick();
			assertWrite("2/1/1", 1);
			shutter.findViewById(R.id.stopBtn).performClick();
			assertWrite("2/1/2", 0);
			View awning = row(page, "Awning");
			slide((SeekBar) awning.findViewById(R.id.positionSeeker), 40);
			assertWrite("2/2/1", 0x66);
			// A click on the awning's label writes 0 on its third address.
			awning.findViewById(R.id.label).performClick();
			assertWrite("2/2/3", 0);
			bus("2/2/2", "5.001", "70");
			assertEquals("70%", text(awning, R.id.position));
			deleteAll();

			// The thermometer first shows the value already on 3/0/1 as 21.5°C; after the bus
			// writes 19 it shows 19.0°C.
			create(new Thermometer(), "Outside", "", "3/0/1");
			// a controller that reports its mode as an HVAC status octet
			Activity heating = open(new HeatingControl(), "Radiator", "3/1/1", "", "", "3/1/2", "", "3/1/3", "3/1/4", "3/1/5");
			((Spinner) heating.findViewById(R.id.heating_mode_type)).setSelection(HeatingControl.ModeType.Extended.ordinal());
			save(heating);
			Activity sensor = open(new GenericSensor(), "Light", "", "3/2/1");
			// The sensor type is chosen by prefix, first main type 9 by its description and then
			// subtype 9.004; select settles after each choice before the next spinner is read.
			select((Spinner) sensor.findViewById(R.id.main), TranslatorTypes.getMainType(9).getDescription());
			select((Spinner) sensor.findViewById(R.id.sub), "9.004");
			save(sensor);
			page = showOnPage();
			View outside = row(page, "Outside");
			assertEquals("21.5\u00b0C", text(outside, R.id.temp));
			bus("3/0/1", "9.001", "19");
			assertEquals("19.0\u00b0C", text(outside, R.id.temp));
			View radiator = row(page, "Radiator");
			assertEquals("21.0\u00b0C", text(radiator, R.id.set_temp));
			// The first status octet sent on 3/1/2 leaves the higher button enabled.
			assertTrue(radiator.findViewById(R.id.higherBtn).isEnabled());
			radiator.findViewById(R.id.higherBtn).performClick();
			// Higher writes a two-byte setpoint to 3/1/4.
			assertWrite("3/1/4", 0x0C, 0x33);
			radiator.findViewById(R.id.economyBtn).performClick();
			// Economy writes mode 3 on 3/1/1.
			assertWrite("3/1/1", 3);
			bus("3/1/2", "21.60102", "00100100");
			// The second status octet highlights economy by a background, clears comfort's
			// background and disables higher.
			assertNotNull(radiator.findViewById(R.id.economyBtn).getBackground());
			assertNull(radiator.findViewById(R.id.comfortBtn).getBackground());
			assertFalse(radiator.findViewById(R.id.higherBtn).isEnabled());
			bus("3/2/1", "9.004", "300");
			// Only the leading 300 is compared, so any unit after it passes.
			assertTrue(text(row(page, "Light"), R.id.sensor_output).startsWith("300"));
			deleteAll();

			// The task is stored before the room opens, so its button appears on the page with the
			// controls.
			Task evening = new Task(-1, "Evening");
			evening.store();
			Activity bell = open(new Switch(), "Bell", "4/1/1", "");
			((Spinner) bell.findViewById(R.id.operation)).setSelection(Switch.SwitchType.Trigger.ordinal());
			save(bell);
			create(new Clock(), "Clock", "4/0/1", "", "4/0/2", "");
			// The action names Bell by the UID of the control found by that label; the UID is the
			// only link between the task and the device.
			TaskAction on = new TaskAction(evening.getID(), "Bell on", ControlCollection.getControls(null).stream()
					.filter(c -> c.getLabel().equals("Bell")).findFirst().get().getUID().toString());
			on.setAction(Switch.ON_ACTION);
			on.store();
			page = showOnPage();
			// a trigger switch pulses on, then off
			row(page, "Bell").performClick();
			assertWrite("4/1/1", 1);
			assertWrite("4/1/1", 0);
			row(page, "Clock").performClick();
			Calendar now = Calendar.getInstance();
			// Clock writes the time on its third address and the date on its first. Only the low
			// five bits of the first time byte are compared with the hour, because DPT 10.001
			// keeps the weekday in the top three bits.
			assertEquals(now.get(Calendar.HOUR_OF_DAY), gateway.awaitWrite("4/0/2", 3000)[0] & 0x1F);
			DPTXlatorDate date = new DPTXlatorDate(DPTXlatorDate.DPT_DATE);
			// Calendar months count from 0, hence the +1 for the date translator.
			date.setValue(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
			assertArrayEquals(date.getData(), gateway.awaitWrite("4/0/1", 3000));
			// the task's button runs it
			row(page, "Evening").performClick();
			Host.settle(1500);
			// Running the task performs Bell's ON action, so 1 is written on 4/1/1 again.
			assertWrite("4/1/1", 1);
		} finally {
			gateway.close();
		}
	}

	/** Opens the room, waits for the link, and adds all controls to its page as the add-controls dialog does. */
	private ViewGroup showOnPage() throws Exception {
		// Opening room 0 starts the link; the loop then settles up to 100 times until the gateway
		// reports a connection, and one more settle follows.
		RoomActivity room = Host.launch(new Intent(app, RoomActivity.class).putExtra(RoomActivity.ROOMID, 0));
		for (int i = 0; i < 100 && !gateway.isConnected(); i++)
			Host.settle(100);
		Host.settle(500);
		PageFragment page = (PageFragment) room.getSupportFragmentManager().getFragments().get(0)
				.getChildFragmentManager().getFragments().get(0);
		// The page is the first child fragment of the room's pager fragment; every stored control
		// is passed to processControls.
		page.processControls(ControlCollection.getControls(null));
		Host.settle(1500);
		// Rows are the children of this layout, and row finds them by the Control kept in each
		// tag.
		return (ViewGroup) page.getView().findViewById(R.id.layout);
	}

	/** Deletes every control, as the edit-controls screen does. */
	private static void deleteAll() {
		// The loop walks a copy of the collection, so removing nodes cannot disturb the iteration;
		// clear then empties what is left.
		for (Control control : new ArrayList<Control>(ControlCollection.getControls(null)))
			control.removeNode(true);
		ControlCollection.clear();
	}

	/**
	 * Returns the first child whose tagged Control has the label, and fails the test when none
	 * has; a child without a tag makes getLabel throw.
	 */
	private static View row(ViewGroup page, String label) {
		for (int i = 0; i < page.getChildCount(); i++)
			if (((Control) page.getChildAt(i).getTag()).getLabel().equals(label))
				return page.getChildAt(i);
		throw new AssertionError(label + " not on the page");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Converts the ints to bytes (0xFF becomes -1) and compares them with what awaitWrite, given
	 * 3000 as its wait, reports for the address, which also serves as the failure message.
	 * Repeated calls for one address, as for 1/2/2 and 4/1/1, expect its successive writes in
	 * order.
	 */
	private void assertWrite(String address, int... bytes) throws Exception {
		byte[] expected = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			expected[i] = (byte) bytes[i];
		assertArrayEquals(address, expected, gateway.awaitWrite(address, 3000));
	}

	/** Another bus device writes a value; the app gets it on the main looper. */
	private void bus(String address, String dpt, String value) throws Exception {
		// With 0 as the main number, calimero picks the translator from the DPT id alone, and
		// setValue then parses the text value.
		DPTXlator x = TranslatorTypes.createTranslator(0, dpt);
		x.setValue(value);
		gateway.sendGroupWrite(address, x);
		Host.settle(500);
	}

	private static void slide(SeekBar seek, int progress) {
		// setProgress alone ends no drag, so the listener's onStopTrackingTouch is called as it is
		// when a finger lifts.
		seek.setProgress(progress);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
	}

	private static void press(View button, long millis) {
		// A down event at time 0 and an up event stamped millis later, with a settle of millis
		// between them, make a press that lasts that long.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Host.settle(millis);
		button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static void select(Spinner spinner, String prefix) {
		// Every matching entry is selected in turn, so the last match wins.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (spinner.getAdapter().getItem(i).toString().startsWith(prefix))
				spinner.setSelection(i);
		Host.settle(100);
	}
}
