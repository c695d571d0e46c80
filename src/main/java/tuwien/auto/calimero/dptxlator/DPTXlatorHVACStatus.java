/*
 * Decodes a one-byte KNX status bit set into modes for the app and, when loaded, registers itself
 * as the translator for main type 21. Text values are eight binary digits, parsed by toDPT and
 * produced by getAllValues. getMode reads the mode bits of the first item, and toStandardMode maps
 * its result onto DPTXlatorHeatingControl's modes. types holds the single subtype, and setTypeID
 * accepts only IDs found there.
 */
package tuwien.auto.calimero.dptxlator;

import java.util.HashMap;
import java.util.Map;

import tuwien.auto.calimero.exception.KNXFormatException;

/**
 * Translator for the KNX <b>HVAC Status</b> (DPT_HVACStatus, the non-standard "Eberle status
 * octet"), by which a room controller reports its current mode.
 * <p>
 * The KNX data type width is 1 byte, a set of 8 bits: b0 comfort, b1 standby, b2 night, b3 frost
 * or heat protection, b4 dew point alarm, b5 heating (1) or cooling (0), b6 controller inactive,
 * b7 frost alarm.<br>
 * The default value after creation is 0, no bit set. Values are given as the bits b7 to b0, e.g.
 * "00100001" for comfort mode while heating.
 * <p>
 * calimero-core 2.3 has no translator for main type 21; loading this class registers it with
 * {@link TranslatorTypes}, so datapoints of this type can be translated by DPT ID.
 */
public class DPTXlatorHVACStatus extends DPTXlator
{
	/**
	 * HVAC Status; KNX gives this bit set (main type 21) no ID of its own, so 21.60102 is one
	 * outside those that KNX assigns.
	 */
	public static final DPT DPT_HVAC_STATUS = new DPT("21.60102", "HVAC status", "00000000",
			"11111111");

	/**
	 * The modes of the status, declared in the order of their bits b0 to b3.
	 */
	public enum MODE {
		/**
		 * Each constant's ordinal equals its bit number, which getMode and toStandardMode both
		 * rely on.
		 */
		Comfort, Standby, Night, Frost
	}

	/**
	 * Indexed by MODE ordinal: Comfort, Standby, Night and Frost map in turn to Comfort, Standby,
	 * Economy and Frost.
	 */
	private static final DPTXlatorHeatingControl.MODE[] standardModes = {
		DPTXlatorHeatingControl.MODE.Comfort, DPTXlatorHeatingControl.MODE.Standby,
		DPTXlatorHeatingControl.MODE.Economy, DPTXlatorHeatingControl.MODE.Frost };

	private static final Map<String, DPT> types = new HashMap<String, DPT>();

	static {
		types.put(DPT_HVAC_STATUS.getID(), DPT_HVAC_STATUS);
		// This replaces any translator already registered for main type 21 in the shared
		// TranslatorTypes table.
		TranslatorTypes.getAllMainTypes().put(21, new TranslatorTypes.MainType(21,
				DPTXlatorHVACStatus.class, "HVAC status (main type 21)"));
	}

	/**
	 * Creates a translator for the given datapoint type.
	 *
	 * @param dpt the requested datapoint type
	 * @throws KNXFormatException on not supported or not available DPT
	 */
	public DPTXlatorHVACStatus(final DPT dpt) throws KNXFormatException
	{
		this(dpt.getID());
	}

	/**
	 * Creates a translator for the given datapoint type ID.
	 *
	 * @param dptID available implemented datapoint type ID
	 * @throws KNXFormatException on wrong formatted or not expected (available) <code>dptID</code>
	 */
	public DPTXlatorHVACStatus(final String dptID) throws KNXFormatException
	{
		super(1);
		setTypeID(types, dptID);
	}

	/**
	 * Returns the mode of the first translation item. If more than one mode bit is set, the most
	 * protective mode wins: frost, then night, standby, comfort.
	 *
	 * @return the mode, or <code>null</code> if no mode bit is set
	 */
	public final MODE getMode()
	{
		// Scans from bit 3 down to bit 0: for 00000101, comfort and night, bit 3 is clear and bit
		// 2 is set, so Night is returned. Bits 4 to 7 are never looked at.
		for (int bit = MODE.Frost.ordinal(); bit >= 0; --bit)
			if ((data[0] & (1 << bit)) != 0)
				return MODE.values()[bit];
		return null;
	}

	/**
	 * Returns the HVAC mode matching a status mode: night becomes economy.
	 *
	 * @param mode the status mode, may be <code>null</code>
	 * @return the HVAC mode, or <code>null</code> for a <code>null</code> mode
	 */
	public static DPTXlatorHeatingControl.MODE toStandardMode(final MODE mode)
	{
		return mode == null ? null : standardModes[mode.ordinal()];
	}

	/* (non-Javadoc)
	 * @see tuwien.auto.calimero.dptxlator.DPTXlator#getAllValues()
	 */
	public String[] getAllValues()
	{
		final String[] s = new String[data.length];
		// OR-ing in 0x100 forces nine binary digits, so dropping the first one keeps leading
		// zeros: 0x21 gives "100100001" and then "00100001".
		for (int i = 0; i < data.length; ++i)
			s[i] = Integer.toBinaryString(0x100 | data[i]).substring(1);
		return s;
	}

	/* (non-Javadoc)
	 * @see tuwien.auto.calimero.dptxlator.DPTXlator#getSubTypes()
	 */
	public final Map<String, DPT> getSubTypes()
	{
		return types;
	}

	/**
	 * @return the subtypes of the HVAC status translator type
	 * @see DPTXlator#getSubTypesStatic()
	 */
	protected static Map<String, DPT> getSubTypesStatic()
	{
		return types;
	}

	protected void toDPT(final String value, final short[] dst, final int index)
		throws KNXFormatException
	{
		final String bits = value.trim();
		// Only exactly eight 0/1 characters are accepted after trimming, so radix-2 parsing always
		// yields 0 to 255.
		if (!bits.matches("[01]{8}"))
			throw new KNXFormatException("HVAC status requires 8 bits b7..b0", value);
		dst[index] = Short.parseShort(bits, 2);
	}
}
