/*
 * Translates the one-byte KNX HVAC mode between its numeric encoding and the MODE names, and
 * registers itself in TranslatorTypes under TYPE_ENUM8 when the class is loaded. Each item's
 * number is the ordinal of a MODE constant: setValue stores an ordinal, getValueAsMode and
 * getAllValues turn it back, and toDPT parses names. Numbers above the last constant are kept but
 * reported as reserved.
 */
package tuwien.auto.calimero.dptxlator;

import java.util.HashMap;
import java.util.Map;

import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXIllegalArgumentException;

/**
 * Translator for KNX DPT 20.102, <b>HVAC Mode</b>, which sets or reports the operating mode of a
 * heating controller.
 * <p>
 * The KNX data type width is 1 byte: 0 auto, 1 comfort, 2 standby, 3 economy, 4 building
 * protection (frost); 5 to 255 are reserved.<br>
 * The default value after creation is {@link MODE#Auto}. Values are given as the mode names, e.g.
 * "Comfort".
 * <p>
 * calimero-core 2.3 has no translator for main type 20; loading this class registers it with
 * {@link TranslatorTypes}, so datapoints of this type can be translated by DPT ID.
 */
public class DPTXlatorHeatingControl extends DPTXlator
{
	/**
	 * DPT ID 20.102, HVAC Mode; modes <b>Auto</b> (0) to <b>Frost</b> (4).
	 */
	public static final DPT DPT_HEATING_MODE = new DPT("20.102", "HVAC mode", "Auto", "Frost");

	/**
	 * The HVAC modes, declared in the order of their KNX encoding 0 to 4.
	 */
	public enum MODE {
		/**
		 * The ordinals are the wire values, so reordering or inserting constants changes what is
		 * sent and read.
		 */
		Auto, Comfort, Standby, Economy, Frost
	}

	private static final Map<String, DPT> types = new HashMap<String, DPT>();

	static {
		types.put(DPT_HEATING_MODE.getID(), DPT_HEATING_MODE);
		// This replaces any main type entry already stored under TYPE_ENUM8, so once this class is
		// loaded, datapoints of that main type are translated by it.
		TranslatorTypes.getAllMainTypes().put(TranslatorTypes.TYPE_ENUM8, new TranslatorTypes.MainType(
				TranslatorTypes.TYPE_ENUM8, DPTXlatorHeatingControl.class, "HVAC mode (main type 20)"));
	}

	/**
	 * Creates a translator for the given datapoint type.
	 *
	 * @param dpt the requested datapoint type
	 * @throws KNXFormatException on not supported or not available DPT
	 */
	public DPTXlatorHeatingControl(final DPT dpt) throws KNXFormatException
	{
		this(dpt.getID());
	}

	/**
	 * Creates a translator for the given datapoint type ID.
	 *
	 * @param dptID available implemented datapoint type ID
	 * @throws KNXFormatException on wrong formatted or not expected (available) <code>dptID</code>
	 */
	public DPTXlatorHeatingControl(final String dptID) throws KNXFormatException
	{
		super(1);
		setTypeID(types, dptID);
	}

	/**
	 * Sets one new translation item, replacing any old items.
	 *
	 * @param mode the HVAC mode
	 */
	public final void setValue(final MODE mode)
	{
		// The whole item array is replaced by one item, so earlier items are dropped; Frost stores
		// 4.
		data = new short[] { (short) mode.ordinal() };
	}

	/**
	 * Returns the HVAC mode of the first translation item.
	 *
	 * @return the mode
	 * @throws KNXIllegalArgumentException if the item holds a reserved value
	 */
	public final MODE getValueAsMode()
	{
		// Only values 0 to 4 name a constant, so a received 7 throws instead of indexing past the
		// array.
		if (data[0] >= MODE.values().length)
			throw new KNXIllegalArgumentException("reserved HVAC mode " + data[0]);
		return MODE.values()[data[0]];
	}

	/* (non-Javadoc)
	 * @see tuwien.auto.calimero.dptxlator.DPTXlator#getAllValues()
	 */
	public String[] getAllValues()
	{
		final String[] s = new String[data.length];
		// Unlike getValueAsMode, this never throws: the value 9 is shown as "reserved 9".
		for (int i = 0; i < data.length; ++i)
			s[i] = data[i] < MODE.values().length ? MODE.values()[data[i]].name()
					: "reserved " + data[i];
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
	 * @return the subtypes of the HVAC mode translator type
	 * @see DPTXlator#getSubTypesStatic()
	 */
	protected static Map<String, DPT> getSubTypesStatic()
	{
		return types;
	}

	protected void toDPT(final String value, final short[] dst, final int index)
		throws KNXFormatException
	{
		// Matching ignores case and surrounding spaces, so " comfort" stores 1, while "Night"
		// names no constant here and throws.
		for (final MODE mode : MODE.values())
			if (mode.name().equalsIgnoreCase(value.trim())) {
				dst[index] = (short) mode.ordinal();
				return;
			}
		throw new KNXFormatException("unknown HVAC mode", value);
	}
}
