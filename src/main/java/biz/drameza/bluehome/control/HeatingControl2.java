/*
 * Drives a KNX heating controller through four datapoint slots: a mode to write, a mode to read
 * back, a setpoint to read, and a setpoint to write. Mode and setpoint changes come from the page
 * buttons or from automation actions and are sent over the bus. Incoming telegrams pass through
 * datapointUpdated, which decodes them into mode, setPointTemp or setPointShift and then redraws
 * the page. setPointType, modeType and increment are saved to XML and JSON. After those fields are
 * loaded, setSetPointDPTXlator must run so the slot translators match them. NewControlFragment
 * edits the same three fields on a device that is being created.
 */
package biz.drameza.bluehome.control;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.ActionSet;
import biz.drameza.bluehome.automaton.ui.SpinnerParam;
import biz.drameza.bluehome.datapoint.DatapointDescriptor;
import biz.drameza.bluehome.datapoint.JKnxDatapoint;
import biz.drameza.log.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tuwien.auto.calimero.dptxlator.DPTXlator2ByteFloat;
import tuwien.auto.calimero.dptxlator.DPTXlator8BitSigned;
import tuwien.auto.calimero.dptxlator.DPTXlatorHVACStatus;
import tuwien.auto.calimero.dptxlator.DPTXlatorHeatingControl;
import tuwien.auto.calimero.dptxlator.TranslatorTypes;
import tuwien.auto.calimero.exception.KNXException;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXIllegalArgumentException;

/**
 * Heating Control2 supports setting global modes and relative setpoint temperatures.
 * 
 */
public class HeatingControl2 extends BasicControl {
	public static final String              LOGLABEL           = "Heating";
	/**
	 * Last mode decoded from the read-mode datapoint, or null before any reading. It decides which
	 * mode button is highlighted and whether the setpoint buttons respond.
	 */
	private DPTXlatorHeatingControl.MODE    mode;
	/**
	 * Last shift received on the setpoint datapoint in Relative mode. It is the base that the next
	 * Relative step adds to or subtracts from.
	 */
	private int                             setPointShift;
	@Expose
	private SetPointType                    setPointType       = SetPointType.Absolute;
	@Expose
	private ModeType                        modeType           = ModeType.Standard;
	@Expose
	private int                             increment          = 1;
	/**
	 * -1 means no setpoint reading yet. updateView shows the value only above -1, and
	 * setTempAction sends nothing while it is -1 or lower.
	 */
	private float                           setPointTemp       = -1;

	protected static final String           ATTR_INCREMENT     = "increment";
	protected static final String           ATTR_SETPOINT_TYPE = "setpoint_type";
	protected static final String           ATTR_MODE_TYPE     = "mode_type";

	/**
	 * These serve both as keys into dpts and as the ids given to each DatapointDescriptor. Every
	 * lookup in this class relies on all four being registered.
	 */
	private static final int                ModeDpt            = 0;
	private static final int                ReadSetPointDpt    = 2;
	private static final int                SetPointDpt        = 3;
	private static final int                ReadModeDpt        = 1;

	/**
	 * Action ids that executeAction dispatches and generateActionSet advertises.
	 */
	public static final int                 SETPOINT_UP_ACTION = 300;
	public static final int                 SETPOINT_DOWN_ACTION = 301;
	public static final int                 MODE_ACTION        = 302;

	public static final int                 icon               = R.drawable.heating_60;

	@Expose
	@SerializedName("type")
	public static final String              TYPE               = "Heating Control";
	
	public HeatingControl2() {
		super(R.string.new_heating_control);
	}

	@Override
	protected void initDatapointDescriptors() {
		try {
			DatapointDescriptor dpd;

			dpd = new DatapointDescriptor(new DPTXlatorHeatingControl(DPTXlatorHeatingControl.DPT_HEATING_MODE), "device_dpt",
			        R.string.set_mode, ModeDpt);
			// Only the main address is used for the mode command, so the status field and the
			// assist are hidden.
			dpd.hideStatusField();
			dpd.hideAssist();
			dpts.put(ModeDpt, dpd);

			dpd = new DatapointDescriptor(new DPTXlatorHeatingControl(DPTXlatorHeatingControl.DPT_HEATING_MODE),
			        "device_read_mode_dpt", R.string.read_mode, ReadModeDpt);
			// The read-mode slot is optional and uses only its status address.
			dpd.setOptional();
			dpd.hideMainField();
			dpd.hideAssist();
			dpts.put(ReadModeDpt, dpd);

			dpd = new DatapointDescriptor(new DPTXlator2ByteFloat(DPTXlator2ByteFloat.DPT_TEMPERATURE), "device_read_setpoint_dpt",
			        R.string.readsetpoint, ReadSetPointDpt);
			dpd.setOptional();
			dpd.hideMainField();
			dpts.put(ReadSetPointDpt, dpd);

			dpd = new DatapointDescriptor(new DPTXlator2ByteFloat(DPTXlator2ByteFloat.DPT_TEMPERATURE), "device_setpoint_dpt",
			        R.string.setpoint, SetPointDpt);
			dpd.setOptional();
			// The setpoint slot is optional. These flags mark both its main and status addresses
			// as required.
			dpd.mainRequired = true;
			dpd.statusRequired = true;
			dpts.put(SetPointDpt, dpd);
		} catch (KNXFormatException fe) {

		}
	}

	@Override
	protected void doSave(Element control) {
		// Enums are written as ordinals, so reordering SetPointType or ModeType changes how saved
		// files are read. With the current order, Relative is 0 and Absolute is 1.
		control.setAttribute(ATTR_SETPOINT_TYPE, Integer.toString(setPointType.ordinal()));
		control.setAttribute(ATTR_MODE_TYPE, Integer.toString(modeType.ordinal()));
		control.setAttribute(ATTR_INCREMENT, Integer.toString(increment));
		super.doSave(control);
	}

	@Override
	public void doLoad(Node device) throws XPathExpressionException {
		try {
			// A missing attribute makes getNamedItem return null, and an ordinal outside the enum
			// throws. Both are caught, the error is logged, and the field keeps its previous
			// value, Absolute by default.
			int pos = Integer.decode(device.getAttributes().getNamedItem(ATTR_SETPOINT_TYPE).getNodeValue());
			setPointType = SetPointType.values()[pos];
		} catch (Exception e) {
			Log.e(label + " Could not get setpoint_type from configuration.");
		}
		try {
			int pos = Integer.decode(device.getAttributes().getNamedItem(ATTR_MODE_TYPE).getNodeValue());
			modeType = ModeType.values()[pos];
		} catch (Exception e) {
			Log.e(label + " Could not get mode_type from configuration.");
		}
		// Integer.decode also accepts hex and octal forms. On any failure increment falls back to
		// 1.
		try {
			increment = Integer.decode(device.getAttributes().getNamedItem(ATTR_INCREMENT).getNodeValue());
		} catch (Exception e) {
			Log.e(label + " Could not get increment from configuration.");
			increment = 1;
		}

		try {
			// Runs after all three fields are read, so the swapped translators match the loaded
			// types.
			setSetPointDPTXlator();
		} catch (Exception e) {
			Log.e(TYPE, "Error getting configuration from XML file.");
			e.printStackTrace();
		}

		super.doLoad(device);
	}

	/**
	 * Replaces the setpoint translator according to setPointType and the read-mode translator
	 * according to modeType. Any exception is logged. If the first switch throws, the read-mode
	 * translator is left unchanged.
	 */
	private void setSetPointDPTXlator() {

		try {
			switch (setPointType) {
				case Absolute:
					// The translator is created from the DPT id string. The numbers sent and
					// decoded later depend on this choice.
					dpts.get(SetPointDpt).setDPTXlator(TranslatorTypes.createTranslator(0, DPTXlator2ByteFloat.DPT_TEMPERATURE.getID()));
					break;
				case Relative:
					dpts.get(SetPointDpt).setDPTXlator(
					        TranslatorTypes.createTranslator(0, DPTXlator8BitSigned.DPT_VALUE_1_UCOUNT.getID()));
					break;
			}
			switch (modeType) {
				case Standard:
					dpts.get(ReadModeDpt).setDPTXlator(new DPTXlatorHeatingControl(DPTXlatorHeatingControl.DPT_HEATING_MODE));
					break;
				case Extended:
					dpts.get(ReadModeDpt).setDPTXlator(new DPTXlatorHVACStatus(DPTXlatorHVACStatus.DPT_HVAC_STATUS));
					break;
			}
		} catch (Exception e) {
			Log.e(TYPE, "Error getting set point configuration from XML file.");
		}
	}

	/**
	 * Set which mode the heating control will be in.
	 * 
	 * @param mode
	 */
	private void modeAction(DPTXlatorHeatingControl.MODE mode) {
		// Nothing is sent when no datapoint is configured for the mode slot.
		JKnxDatapoint dp = dpts.get(ModeDpt).getDatapoint();
		if (dp != null) {
			// The cast holds because nothing in this class replaces the ModeDpt translator set in
			// initDatapointDescriptors.
			DPTXlatorHeatingControl xlator = (DPTXlatorHeatingControl) dpts.get(ModeDpt).getDPTXlator();
			xlator.setValue(mode);

			dp.sendValue(xlator.getValue(), getLogLabel());
			// Read the mode back shortly after sending it.
			CountDownTimer t = new CountDownTimer(200, 200) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					JKnxDatapoint dp = dpts.get(ReadModeDpt).getDatapoint();
					if (dp != null) {
						dp.readValue(TYPE);
					}
				}
			};
			t.start();
		}
	}

	/**
	 * Change the set point temperature.
	 * 
	 * @param change
	 *            Up: increase set point, Down: decrease set point.
	 */
	private void setTempAction(SetPointChange change) {
		JKnxDatapoint dp = dpts.get(SetPointDpt).getDatapoint();

		if (dp != null) {

			try {
				switch (setPointType) {
					case Absolute:
						float newtemp = setPointTemp;
						if (newtemp <= -1) return;
						if (change == SetPointChange.Up) {
							// Each increment is half a degree. With increment 3 and a stored 21.0,
							// Up sends 22.5 and Down sends 19.5. The base is the last received
							// setpoint, so nothing is sent while it is still -1.
							newtemp += (float) (increment * .5);
						} else {
							newtemp -= (float) (increment * .5);
						}
						((DPTXlator2ByteFloat) dpts.get(SetPointDpt).getDPTXlator()).setValue(newtemp);
						break;
					case Relative:
						// The base is the last received shift. For example, with a shift of 2 and
						// increment 3, Up sends 5 and Down sends -1. A value the translator
						// rejects throws KNXFormatException, which is caught below, and then
						// nothing is sent.
						int setPointShiftNew = setPointShift;
						if (change == SetPointChange.Up) {
							setPointShiftNew += increment;
						} else {
							setPointShiftNew -= increment;
						}
						((DPTXlator8BitSigned) dpts.get(SetPointDpt).getDPTXlator()).setValue(setPointShiftNew);
						break;
				}
				// Sends the value that was just stored in the slot's translator.
				dp.sendValue(dpts.get(SetPointDpt).getDPTXlator().getValue(), getLogLabel());
			} catch (KNXFormatException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void executeAction(int actionId, String additionalInformation) {
		switch (actionId) {
			case SETPOINT_UP_ACTION:
				setTempAction(SetPointChange.Up);
			break;
			case SETPOINT_DOWN_ACTION:
				setTempAction(SetPointChange.Down);
			break;
			case MODE_ACTION:
				try {
					modeAction(DPTXlatorHeatingControl.MODE.valueOf(additionalInformation));
				} catch (Exception e) {
					Log.e("Tried to set unkown heating mode: " + additionalInformation);
				}
			break;
			default:
				Log.e("Unknown action call received: " + actionId);
			break;
		}
	}

	@Override
	public ActionSet generateActionSet(Context c) {
		ActionSet as = new ActionSet(c);

		
		boolean enabled;
		if (setPointType == SetPointType.Absolute){ 
			enabled = true;
		} else {
			enabled = false;
		}
		as.addAction(new ActionSet.Action(R.string.increase_setpoint, SETPOINT_UP_ACTION, null, enabled));
		as.addAction(new ActionSet.Action(R.string.decrease_setpoint, SETPOINT_DOWN_ACTION, null, enabled));
		ArrayList<String> items = new ArrayList<String>();
		items.add("Auto");
		items.add("Comfort");
		items.add("Standby");
		items.add("Economy");
		items.add("Frost");
		SpinnerParam sp = new SpinnerParam(items);
		as.addAction(new ActionSet.Action(R.string.set_mode, MODE_ACTION, sp));

		return as;
	}

	@Override
	public int getIcon() {
		// Returns the same drawable as the static icon field.
		return R.drawable.heating_60;
	}

	@Override
	public int getPageLayout() {
		return (R.layout.control_page_heating);
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getLogLabel() {
		return LOGLABEL;
	}

	@Override
	public void datapointUpdated(JKnxDatapoint dp) {
		if (dp != null && dp.getCurrentASDU() != null) {
			try {
				if (dp.equals(dpts.get(ReadModeDpt).getDatapoint())) {
					switch (modeType) {
						case Standard:
							DPTXlatorHeatingControl mc = (DPTXlatorHeatingControl) dpts.get(ReadModeDpt).getDPTXlator();
							mc.setData(dp.getCurrentASDU());
							mode = mc.getValueAsMode();

							break;
						case Extended:
							DPTXlatorHVACStatus mcs = (DPTXlatorHVACStatus) dpts.get(ReadModeDpt).getDPTXlator();
							mcs.setData(dp.getCurrentASDU());
							// The extended status is mapped to a standard MODE so that updateView
							// and the setpoint listener deal with only one enum.
							mode = DPTXlatorHVACStatus.toStandardMode(mcs.getMode());
							break;
					}
					Log.i(label + " mode set to " + mode);
				} else if (dp.equals(dpts.get(ReadSetPointDpt).getDatapoint())) {
					// SetPointTemp reading received. Interpret value and refresh display.
					DPTXlator2ByteFloat t = (DPTXlator2ByteFloat) dpts.get(ReadSetPointDpt).getDPTXlator();
					t.setData(dp.getCurrentASDU());
					// Both the read-setpoint slot and an Absolute setpoint slot write
					// setPointTemp, so whichever telegram arrives last sets the value.
					setPointTemp = t.getValueFloat();
					Log.i(label + toString() + " setpoint temp set to " + setPointTemp);
				} else if (dp.equals(dpts.get(SetPointDpt).getDatapoint())) {
					switch (setPointType) {
						case Absolute:
							DPTXlator2ByteFloat t = (DPTXlator2ByteFloat) dpts.get(SetPointDpt).getDPTXlator();
							t.setData(dp.getCurrentASDU());
							setPointTemp = t.getValueFloat();
							Log.i(label + " setpoint temp set to " + setPointTemp);
							break;
						case Relative:
							DPTXlator8BitSigned t8 = (DPTXlator8BitSigned) dpts.get(SetPointDpt).getDPTXlator();
							t8.setData(dp.getCurrentASDU());
							// The decoded number is truncated to int and becomes the base for the
							// next Relative step.
							setPointShift = (int) t8.getNumericValue();
							Log.i(label + " setpoint shift set to " + setPointShift);
							break;

					}
				}
			} catch (KNXIllegalArgumentException e) {

			}
		}

		updateView();
	}

	@Override
	public void updateView() {
		if (activeView != null) {
			try {
				if (dpts.get(SetPointDpt).getDatapoint().getMainAddress().toString().equalsIgnoreCase("31/7/63")) {
					activeView.findViewById(R.id.setPointLayout).setVisibility(View.GONE);
				} else {
					activeView.findViewById(R.id.setPointLayout).setVisibility(View.VISIBLE);
				}
			} catch (NullPointerException e) {
				activeView.findViewById(R.id.setPointLayout).setVisibility(View.GONE);
			}

			// The -1 sentinel shows an empty text instead of a temperature.
			if (setPointTemp > -1) {
				((TextView) activeView.findViewById(R.id.set_temp)).setText(setPointTemp + "°C");
			} else {
				((TextView) activeView.findViewById(R.id.set_temp)).setText("");
			}

			// Every border is cleared first, so exactly one button is highlighted for a known
			// mode.
			if (mode != null) {
				((ImageView) activeView.findViewById(R.id.autoBtn)).setBackgroundResource(0);
				((ImageView) activeView.findViewById(R.id.comfortBtn)).setBackgroundResource(0);
				((ImageView) activeView.findViewById(R.id.standbyBtn)).setBackgroundResource(0);
				((ImageView) activeView.findViewById(R.id.economyBtn)).setBackgroundResource(0);
				((ImageView) activeView.findViewById(R.id.frostBtn)).setBackgroundResource(0);

				// The setpoint buttons are enabled only in Auto and Comfort, the same modes in
				// which setTempBtnListener acts on clicks. When mode is null, both buttons are
				// disabled.
				switch (mode) {
					case Auto:
						((ImageView) activeView.findViewById(R.id.autoBtn)).setBackgroundResource(R.drawable.status_icon_border);

						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(true);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(true);
					break;
					case Comfort:
						((ImageView) activeView.findViewById(R.id.comfortBtn)).setBackgroundResource(R.drawable.status_icon_border);

						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(true);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(true);
					break;
					case Standby:
						((ImageView) activeView.findViewById(R.id.standbyBtn)).setBackgroundResource(R.drawable.status_icon_border);

						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(false);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(false);
					break;
					case Economy:
						((ImageView) activeView.findViewById(R.id.economyBtn)).setBackgroundResource(R.drawable.status_icon_border);

						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(false);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(false);
					break;
					case Frost:
						((ImageView) activeView.findViewById(R.id.frostBtn)).setBackgroundResource(R.drawable.status_icon_border);

						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(false);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(false);
					break;
					// Other mode.
					default:
						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(false);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(false);
					break;
				}
			} else {
				((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(false);
				((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(false);
			}
		}

		// Runs even when no page is attached.
		updateViewBackgroundOnly(ReadModeDpt);
	}

	@Override
	public void prepareView(View v) {
		setView(v);
		((TextView) activeView.findViewById(R.id.label)).setText(label);
		View.OnClickListener modeBtnListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This local mode hides the field of the same name. Ids other than the five mode
				// buttons leave it null, and nothing is sent.
				DPTXlatorHeatingControl.MODE mode = null;
				switch (v.getId()) {
					case R.id.autoBtn:
						mode = DPTXlatorHeatingControl.MODE.Auto;
					break;
					case R.id.comfortBtn:
						mode = DPTXlatorHeatingControl.MODE.Comfort;
					break;
					case R.id.standbyBtn:
						mode = DPTXlatorHeatingControl.MODE.Standby;
					break;
					case R.id.economyBtn:
						mode = DPTXlatorHeatingControl.MODE.Economy;
					break;
					case R.id.frostBtn:
						mode = DPTXlatorHeatingControl.MODE.Frost;
					break;
				}
				if (mode != null) {
					modeAction(mode);
				}
			}
		};

		View.OnClickListener setTempBtnListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Here mode is the field. Clicks are ignored unless the last decoded mode is
				// Comfort or Auto, and that includes the case where no mode has been read yet.
				if (mode == DPTXlatorHeatingControl.MODE.Comfort || mode == DPTXlatorHeatingControl.MODE.Auto) {
					// Up is the default, so any id other than lowerBtn raises the setpoint.
					SetPointChange change = SetPointChange.Up;
					switch (v.getId()) {
						case R.id.higherBtn:
							change = SetPointChange.Up;
						break;
						case R.id.lowerBtn:
							change = SetPointChange.Down;
						break;
					}
					setTempAction(change);
				}
			}
		};

		try {
			// Same check as in updateView, applied to the new view before activeView redraws it.
			// Unlike updateView, this branch never sets the section back to visible.
			if (dpts.get(SetPointDpt).getDatapoint().getMainAddress().toString().equalsIgnoreCase("31/7/63")) {
				v.findViewById(R.id.setPointLayout).setVisibility(View.GONE);
			}
		} catch (NullPointerException e) {
			v.findViewById(R.id.setPointLayout).setVisibility(View.GONE);
		}

		ImageView autoBtn = (ImageView) v.findViewById(R.id.autoBtn);
		autoBtn.setOnClickListener(modeBtnListener);
		// The auto mode button is hidden.
		autoBtn.setVisibility(View.GONE);

		ImageView comfortBtn = (ImageView) v.findViewById(R.id.comfortBtn);
		comfortBtn.setOnClickListener(modeBtnListener);

		ImageView standbyBtn = (ImageView) v.findViewById(R.id.standbyBtn);
		standbyBtn.setOnClickListener(modeBtnListener);

		ImageView economyBtn = (ImageView) v.findViewById(R.id.economyBtn);
		economyBtn.setOnClickListener(modeBtnListener);

		ImageView frostBtn = (ImageView) v.findViewById(R.id.frostBtn);
		frostBtn.setOnClickListener(modeBtnListener);

		ImageView lowerBtn = (ImageView) v.findViewById(R.id.lowerBtn);
		lowerBtn.setOnClickListener(setTempBtnListener);

		ImageView higherBtn = (ImageView) v.findViewById(R.id.higherBtn);
		higherBtn.setOnClickListener(setTempBtnListener);
		comfortBtn.setHapticFeedbackEnabled(true);
		standbyBtn.setHapticFeedbackEnabled(true);
		economyBtn.setHapticFeedbackEnabled(true);
		frostBtn.setHapticFeedbackEnabled(true);
		comfortBtn.setOnCreateContextMenuListener(null);
		standbyBtn.setOnCreateContextMenuListener(null);
		economyBtn.setOnCreateContextMenuListener(null);
		frostBtn.setOnCreateContextMenuListener(null);
		readValues();
		datapointUpdated(dpts.get(ReadModeDpt).getDatapoint());

	}

	@Override
	public NewControlFragment getNewControlFragment(String deviceJson, Control.OnControlEditedListener onControlEditedListener) {
		NewControlFragment cf = new NewControlFragment();
		cf.mDeviceJson = deviceJson;
		cf.mOnControlEditedListener = onControlEditedListener;
		return cf;
	}

	@Override
	public int getFloorLayout() {
		return 0;
	}

	public static class HeatingControlGsonAdapter implements JsonDeserializer<HeatingControl2> {

		/**
		 * The base fields are deserialized as BasicControl and the result is used as a
		 * HeatingControl2. Then setPointType is read, the translators are swapped and increment is
		 * read. If the first lookup throws, increment keeps its default of 1 and the error is
		 * logged.
		 */
		@Override
		public HeatingControl2 deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
		        throws JsonParseException {

			// let the BasicControl do the deserialisation first
			HeatingControl2 device = context.deserialize(json, BasicControl.class);

			JsonObject jsonObject = json.getAsJsonObject();

			try { // Set the corresponding DPTXlators
				// JSON stores the type by name, for example "Relative", while XML stores the
				// ordinal.
				device.setPointType = SetPointType.valueOf(jsonObject.get("setPointType").getAsString());
				// setSetPointDPTXlator also applies modeType, using whatever value the
				// deserialized object holds.
				device.setSetPointDPTXlator();
				device.increment = jsonObject.get("increment").getAsInt();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Heating Control", "Error getting switch type from json.");
			}
			return device;
		}

	}

	public static class NewControlFragment extends BasicControl.NewControlFragment {
		private Spinner spHeatingModeControl;
		private Spinner spIncrement;
		private Spinner spSetPointControl;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			if (newDevice == null) return null;
			View view = inflater.inflate(R.layout.control_create_heating, container, false);
			doBasicViewSetup(view);

			spHeatingModeControl = (Spinner) view.findViewById(R.id.heating_mode_type);
			// Selecting by ordinal assumes the spinner entries follow the enum order, Standard
			// then Extended.
			spHeatingModeControl.setSelection(((HeatingControl2) newDevice).modeType.ordinal());
			spHeatingModeControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					((HeatingControl2) newDevice).modeType = ModeType.values()[position];
					refreshTestDevice(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			spSetPointControl = (Spinner) view.findViewById(R.id.heating_setpoint_type);
			// Positions map to SetPointType constants in declaration order: position 0 is
			// Relative, position 1 is Absolute.
			spSetPointControl.setSelection(((HeatingControl2) newDevice).setPointType.ordinal());
			spSetPointControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					((HeatingControl2) newDevice).setPointType = SetPointType.values()[position];
					refreshTestDevice(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			spIncrement = (Spinner) view.findViewById(R.id.increment);
			// increment 1 selects position 0, and selecting position 2 stores 3.
			spIncrement.setSelection(((HeatingControl2) newDevice).increment - 1);
			spIncrement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					((HeatingControl2) newDevice).increment = position + 1;
					refreshTestDevice(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			doAddressFieldSetup();

			doTestDeviceSetup();

			return view;
		}

		@Override
		public boolean refreshTestDevice(boolean toastErrors) {
			try {
				switch (((HeatingControl2) newDevice).modeType) {
					case Standard:
						((HeatingControl2) newDevice).dpts.get(ReadModeDpt).setDPTXlator(
						        new DPTXlatorHeatingControl(DPTXlatorHeatingControl.DPT_HEATING_MODE));
						break;
					case Extended:
						((HeatingControl2) newDevice).dpts.get(ReadModeDpt).setDPTXlator(
						        new DPTXlatorHVACStatus(DPTXlatorHVACStatus.DPT_HVAC_STATUS));
						break;
				}
				switch (((HeatingControl2) newDevice).setPointType) {
					case Absolute:
						((HeatingControl2) newDevice).dpts.get(SetPointDpt).setDPTXlator(
						        new DPTXlator2ByteFloat(DPTXlator2ByteFloat.DPT_TEMPERATURE));
						break;
					case Relative:
						((HeatingControl2) newDevice).dpts.get(SetPointDpt).setDPTXlator(
						        new DPTXlator8BitSigned(DPTXlator8BitSigned.DPT_VALUE_1_UCOUNT));
						break;
				}
			} catch (KNXException e) {
				Log.e(TYPE, "Error setting new DPT");
			}
			return super.refreshTestDevice(toastErrors);
		}
	}

	/**
	 * The ordinals here are stored in XML and match the spinner positions: Relative is 0, Absolute
	 * is 1.
	 */
	public enum SetPointType {
		Relative, Absolute
	}

	/**
	 * The ordinals are stored in XML and match the spinner positions: Standard is 0, Extended is
	 * 1.
	 */
	public enum ModeType {
		Standard, Extended
	}

	/**
	 * Direction given to setTempAction. Down subtracts the same step that Up adds.
	 */
	public enum SetPointChange {
		Up, Down
	}
}
