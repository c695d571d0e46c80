/*
 * Checks the heating translators that HeatingControl uses. The HVAC mode translator, looked up by
 * its ID, maps mode names and bus bytes both ways and refuses reserved values when read. The HVAC
 * status translator's mode bits map to a standard mode or to null.
 */
package tuwien.auto.calimero.dptxlator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXIllegalArgumentException;

/** The bytes of a heating controller's mode, as HeatingControl writes and reads them. */
public class HeatingTranslatorsTest {

	@Test
	public void modesMapToTheirBusBytesAndReservedOnesAreRefused() throws Exception {
		// HVAC mode 20.102, found by its ID as the connector finds it for a write
		new DPTXlatorHeatingControl(DPTXlatorHeatingControl.DPT_HEATING_MODE);
		// Constructing one just above initializes the class before TranslatorTypes is asked for
		// 20.102.
		DPTXlatorHeatingControl mode = (DPTXlatorHeatingControl) TranslatorTypes.createTranslator(0, "20.102");
		mode.setValue("frost");
		assertArrayEquals(new byte[] { 4 }, mode.getData());
		mode.setData(new byte[] { 1 });
		assertEquals(DPTXlatorHeatingControl.MODE.Comfort, mode.getValueAsMode());
		// setData takes the reserved byte; only reading it as a mode throws.
		mode.setData(new byte[] { 5 });
		try {
			mode.getValueAsMode();
			fail("reserved mode 5 accepted");
		} catch (KNXIllegalArgumentException expected) {
			// HeatingControl keeps the mode it showed
		}

		// HVAC status octet: the most protective mode bit wins, night shows as economy
		DPTXlatorHVACStatus status = new DPTXlatorHVACStatus(DPTXlatorHVACStatus.DPT_HVAC_STATUS);
		// setValue takes the status as eight bit characters; three are refused below.
		status.setValue("00101011");
		assertEquals(DPTXlatorHeatingControl.MODE.Frost, DPTXlatorHVACStatus.toStandardMode(status.getMode()));
		status.setValue("00100101");
		assertEquals(DPTXlatorHeatingControl.MODE.Economy, DPTXlatorHVACStatus.toStandardMode(status.getMode()));
		// With the byte 0x20, toStandardMode finds no mode and returns null.
		status.setData(new byte[] { 0x20 });
		assertNull(DPTXlatorHVACStatus.toStandardMode(status.getMode()));
		try {
			status.setValue("101");
			fail("a status of 3 bits accepted");
		} catch (KNXFormatException expected) {
		}
	}
}
