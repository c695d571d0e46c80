/*
 * Drives a KNX heating controller: it sends operating-mode changes and setpoint steps to
 * configured group addresses, and it keeps the last reported mode, setpoint temperature and
 * setpoint shift so the control page can show them. Four datapoint descriptors, keyed by private
 * int constants, hold the translators. The setpoint and read-mode translators are swapped
 * according to setPointType and modeType whenever a configuration is loaded, deserialized or
 * edited. Incoming telegrams arrive through datapointUpdated, which decodes them into the cached
 * fields and then calls updateView. User clicks and automaton actions both end in modeAction or
 * setTempAction.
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

public class HeatingControl extends BasicControl {

	public static final String LOGLABEL = "Heating";
	@Expose @SerializedName("type") public static final String TYPE = "Heating Control";
	public static final int icon = R.drawable.heating_60;
	
	
	protected static final String ATTR_SETPOINT_TYPE  	= "setpoint_type";
	protected static final String ATTR_MODE_TYPE  		= "mode_type";
	protected static final String ATTR_INCREMENT  		= "increment";

	/**
	 * Action codes shared by generateActionSet, which advertises them, and executeAction, which
	 * dispatches on them.
	 */
	public static final int SETPOINT_UP_ACTION = 300;
	public static final int SETPOINT_DOWN_ACTION = 301;
	public static final int MODE_ACTION = 302;

	/**
	 * Persisted to XML as the enum ordinal and to JSON by name. It decides which translator the
	 * setpoint datapoint uses and how setTempAction steps.
	 */
	@Expose
	private SetPointType setPointType = SetPointType.Absolute;
	/**
	 * Chooses how the read-mode datapoint is decoded: Standard uses the heating-mode translator,
	 * and Extended uses HVAC status mapped back to a standard mode.
	 */
	@Expose
	private ModeType modeType = ModeType.Standard;
	/**
	 * Step size per button press or action. In Absolute mode each step is increment × 0.5 °C, and
	 * in Relative mode each step is increment counts of shift.
	 */
	@Expose
	private int increment = 1;
	
	public enum SetPointType {
		Relative, Absolute
	}
	
	public enum SetPointChange {
		Up, Down
	}
	
	public enum ModeType {
		Standard, Extended
	}
	
	/**
	 * Keys into dpts, also passed to each descriptor as its id; every lookup in this class goes
	 * through these four values.
	 */
	private static final int ModeDpt = 0, ReadModeDpt = 1, ReadSetPointDpt = 2, SetPointDpt = 3;
	/**
	 * Last decoded operating mode. It stays null until the read-mode datapoint reports, and while
	 * it is null the setpoint buttons stay disabled.
	 */
	private DPTXlatorHeatingControl.MODE mode;
	private int setPointShift;
	/**
	 * -1 marks "no setpoint known yet". updateView shows a temperature only above -1, and
	 * setTempAction refuses to step at or below it, so any reported value of -1 or lower is
	 * handled like no value.
	 */
	private float setPointTemp = -1f;

	public HeatingControl() {
		super(R.string.new_heating_control);
	}

	@Override
	protected void initDatapointDescriptors() {
			
		// Builds the four descriptors in key order. The mode-write datapoint is the only one not
		// marked optional. The setpoint starts with a temperature translator, which
		// setSetPointDPTXlator or refreshTestDevice may later replace with an 8-bit signed one.
		try {		
		DatapointDescriptor dpt;
		dpt = new DatapointDescriptor(new DPTXlatorHeatingControl(DPTXlatorHeatingControl.DPT_HEATING_MODE), 
				"device_dpt", R.string.set_mode, ModeDpt);
		dpt.hideStatusField(); dpt.hideAssist();
		dpts.put(ModeDpt, dpt);

		// read status/mode datapoint
		dpt = new DatapointDescriptor(new DPTXlatorHeatingControl(DPTXlatorHeatingControl.DPT_HEATING_MODE), 
				"device_read_mode_dpt", R.string.read_mode, ReadModeDpt);
		dpt.setOptional(); dpt.hideMainField(); dpt.hideAssist();
		dpts.put(ReadModeDpt, dpt);


		// read setpoint datapoint 
		dpt = new DatapointDescriptor(new DPTXlator2ByteFloat(DPTXlator2ByteFloat.DPT_TEMPERATURE), 
				"device_read_setpoint_dpt", R.string.readsetpoint, ReadSetPointDpt);
		dpt.setOptional(); dpt.hideMainField();
		dpts.put(ReadSetPointDpt, dpt);
		
		// setpoint datapoint
		dpt = new DatapointDescriptor(new DPTXlator2ByteFloat(DPTXlator2ByteFloat.DPT_TEMPERATURE), 
				"device_setpoint_dpt", R.string.setpoint, SetPointDpt);
		dpt.setOptional(); dpt.mainRequired = true; dpt.statusRequired = true;
		dpts.put(SetPointDpt, dpt);
		} catch (KNXFormatException knxFormatException) {
			
		}
	}

	@Override
	protected void doSave(Element node) {
		// Enum values are written as ordinals, so reordering the constants of SetPointType or
		// ModeType would change how existing saved files load.
		node.setAttribute(ATTR_SETPOINT_TYPE, Integer.toString(setPointType.ordinal()));
		node.setAttribute(ATTR_MODE_TYPE, Integer.toString(modeType.ordinal()));
		node.setAttribute(ATTR_INCREMENT, Integer.toString(increment));
		super.doSave(node);
	}
		
	@Override
	public void doLoad(Node n) throws XPathExpressionException {
		// Each attribute is read in its own try, so one missing or malformed attribute does not
		// stop the others. The two enum fields then keep their current values, while the increment
		// falls back to 1.
		try {
			int tempType = Integer.decode(n.getAttributes().getNamedItem(ATTR_SETPOINT_TYPE).getNodeValue());
			setPointType = SetPointType.values()[tempType];
		} catch (Exception e) {Log.e(label + " Could not get " + ATTR_SETPOINT_TYPE + " from configuration.");}
		
		try {
			int tempType = Integer.decode(n.getAttributes().getNamedItem(ATTR_MODE_TYPE).getNodeValue());
			modeType = ModeType.values()[tempType];  
		} catch (Exception e) {Log.e(label + " Could not get " + ATTR_MODE_TYPE + " from configuration.");}
		try {
			increment = Integer.decode(n.getAttributes().getNamedItem(ATTR_INCREMENT).getNodeValue());
		} catch (Exception e) {Log.e(label + " Could not get " + ATTR_INCREMENT + " from configuration.");increment = 1;}
		try {
			// Must run after the enum fields are loaded, so the translators match the
			// configuration before the base class finishes loading.
			setSetPointDPTXlator();	
		} catch (Exception e) {Log.e("Heating Control", "Error getting configuration from XML file.");e.printStackTrace();}
		super.doLoad(n);
	}
	
	/**
	 * Installs translators that match the current setPointType and modeType on the setpoint and
	 * read-mode descriptors. Any failure is logged and the previous translators stay in place.
	 */
	private void setSetPointDPTXlator() {
		try {
			switch (setPointType) {
				case Absolute:
					// The translator is looked up by DPT ID through TranslatorTypes, with 0 passed
					// as the main number.
					dpts.get(SetPointDpt).setDPTXlator(TranslatorTypes.createTranslator(0, DPTXlator2ByteFloat.DPT_TEMPERATURE.getID()));
					break;
				case Relative:
					dpts.get(SetPointDpt).setDPTXlator(TranslatorTypes.createTranslator(0, DPTXlator8BitSigned.DPT_VALUE_1_UCOUNT.getID()));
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
		} catch (Exception e) {Log.e("Heating Control", "Error getting set point configuration from XML file.");}
	}
	
	/**
	 * Writes the mode through the mode datapoint's heating-mode translator. It then schedules a
	 * read of the read-mode datapoint, so the device's answer comes back through datapointUpdated
	 * and refreshes the highlighted button. Nothing happens if no mode datapoint is configured.
	 */
	private void modeAction(DPTXlatorHeatingControl.MODE mode) {
		JKnxDatapoint dp = dpts.get(ModeDpt).getDatapoint();
		DPTXlatorHeatingControl xlator;
		if (dp != null) {
			xlator = (DPTXlatorHeatingControl)dpts.get(ModeDpt).getDPTXlator();
			xlator.setValue(mode);
			dp.sendValue(xlator.getValue(), getLogLabel());
			// read back the mode shortly after sending it
			new CountDownTimer(200, 200) {
				public void onTick(long mils) {}
				public void onFinish() {

					JKnxDatapoint dp = dpts.get(ReadModeDpt).getDatapoint();
					if (dp != null) {
						dp.readValue(TYPE);
					}
	            }
			}.start();
			
		}
	}
	
    /**
     * Computes the next setpoint from the last value the device reported, not from the last value
     * sent. The new value goes only into the translator and onto the bus; the cached field changes
     * only when the device reports back. Example (Absolute): cached 21.0, increment 2, Up gives
     * 21.0 + 2 × 0.5 = 22.0 sent.
     */
    private void setTempAction(SetPointChange setPointChangeDirection) {
       	JKnxDatapoint dp = dpts.get(SetPointDpt).getDatapoint();
       	
			if (dp != null) {
				try {
					switch (setPointType) {
					case Absolute:
						// The local copy shadows the field, so repeated presses before a status
						// report all start from the same cached value.
						float setPointTemp = this.setPointTemp;
						// Without a reported setpoint there is nothing to step from.
						if (setPointTemp <= -1f) return;
						if (setPointChangeDirection == SetPointChange.Up) {
							setPointTemp = setPointTemp + increment * .5F;
						} else {
							setPointTemp = setPointTemp - increment * .5F;
						}
						((DPTXlator2ByteFloat) dpts.get(SetPointDpt).getDPTXlator())
							.setValue(setPointTemp);
						break;
					case Relative:
						// Relative example: cached shift 0, increment 1, Down gives -1 sent
						// through the 8-bit signed translator.
						int setPointShift = this.setPointShift;
						if (setPointChangeDirection == SetPointChange.Up) {
							setPointShift = setPointShift + increment;
						} else {
							setPointShift = setPointShift - increment;
						}
						((DPTXlator8BitSigned) dpts.get(SetPointDpt).getDPTXlator())
							.setValue(setPointShift);
						break;
					}
					// Sends whichever translator the switch above filled. The cast in each branch
					// depends on setSetPointDPTXlator having installed the matching translator
					// type.
					dp.sendValue(dpts.get(SetPointDpt).getDPTXlator()
							.getValue(), getLogLabel());
				} catch (KNXFormatException e) {
					e.printStackTrace();
				}
			}
	}
	
	@Override
	public void executeAction(int action, String params) {
			switch (action) {
				case SETPOINT_UP_ACTION:
					setTempAction(SetPointChange.Up);
					break;
				case SETPOINT_DOWN_ACTION:
					setTempAction(SetPointChange.Down);
					break;
				case MODE_ACTION:
					try {
						modeAction(DPTXlatorHeatingControl.MODE.valueOf(params));
					} catch (Exception e) {Log.e("Tried to set unkown heating mode: " + params);}
					break;
				default:
					Log.e("Unknown action call received: " + action);
					break;
			}
	}
	
	@Override
	public ActionSet generateActionSet(Context context) {
		ActionSet actionSet = new ActionSet(context);
		// The up/down actions are flagged active only when the setpoint type is Absolute.
		boolean isActive = setPointType == SetPointType.Absolute;
		actionSet.addAction(new ActionSet.Action(R.string.increase_setpoint, SETPOINT_UP_ACTION, null, isActive));
		actionSet.addAction(new ActionSet.Action(R.string.decrease_setpoint, SETPOINT_DOWN_ACTION, null, isActive));				
		// These spinner strings are passed unchanged to MODE.valueOf in executeAction, so they
		// must keep matching the heating MODE constant names.
		ArrayList<String> params = new ArrayList<String>();
		params.add("Auto");
		params.add("Comfort");
		params.add("Standby");
		params.add("Economy");
		params.add("Frost");
		SpinnerParam actionParamsMode = new SpinnerParam(params);
		actionSet.addAction(new ActionSet.Action(R.string.set_mode, MODE_ACTION, actionParamsMode));
		return actionSet;
	}

	@Override
	public void datapointUpdated(JKnxDatapoint datapoint) {
		// Compares the sender against the read-mode, read-setpoint and setpoint datapoints in that
		// order, and decodes its current ASDU with the translator of the first match. A decode
		// error is swallowed, which leaves the cached values unchanged. updateView runs in every
		// case, even for a null datapoint.
		if (datapoint != null && datapoint.getCurrentASDU() != null) {
			try {
				if (datapoint.equals(dpts.get(ReadModeDpt).getDatapoint())) {
					switch (modeType) {
						case Standard:
							DPTXlatorHeatingControl xlator1 = (DPTXlatorHeatingControl) 
									dpts.get(ReadModeDpt).getDPTXlator();
							xlator1.setData(datapoint.getCurrentASDU());
							mode = xlator1.getValueAsMode();
							break;
						case Extended:
							DPTXlatorHVACStatus xlator2 = (DPTXlatorHVACStatus) 
									dpts.get(ReadModeDpt).getDPTXlator();
							xlator2.setData(datapoint.getCurrentASDU());
							// In Extended mode the HVAC status is folded into the standard heating
							// mode, so the rest of the class only ever handles the standard MODE
							// values.
							mode = DPTXlatorHVACStatus.toStandardMode(xlator2.getMode());
							break;
					}
					Log.i(label + " mode set to "+mode);
				} else if (datapoint.equals(dpts.get(ReadSetPointDpt).getDatapoint())) {
					DPTXlator2ByteFloat xlator = (DPTXlator2ByteFloat) 
							dpts.get(ReadSetPointDpt).getDPTXlator();
					xlator.setData(datapoint.getCurrentASDU());
					setPointTemp = xlator.getValueFloat();
					Log.i(label + toString() + " setpoint temp set to "+setPointTemp);
				} else if (datapoint.equals(dpts.get(SetPointDpt).getDatapoint())) {
					// The setpoint datapoint's own status updates the cache too; which field it
					// feeds depends on setPointType.
					switch (setPointType) {
						case Absolute:
							DPTXlator2ByteFloat absoluteXlator = (DPTXlator2ByteFloat) 
									dpts.get(SetPointDpt).getDPTXlator();
							absoluteXlator.setData(datapoint.getCurrentASDU());
							setPointTemp = absoluteXlator.getValueFloat();
							Log.i(label + " setpoint temp set to "+setPointTemp);
							break;
						case Relative:
							DPTXlator8BitSigned relativeXlator = (DPTXlator8BitSigned) 
									dpts.get(SetPointDpt).getDPTXlator();
							relativeXlator.setData(datapoint.getCurrentASDU());
							setPointShift = (int) relativeXlator.getNumericValue();
							Log.i(label + " setpoint shift set to "+setPointShift);
							break;
					}
				}
			} catch (KNXIllegalArgumentException khfe) {
			}
		}
		updateView();
	}

	@Override
	public void updateView() {
		// Only widgets need an attached view. The background update after this block runs either
		// way.
		if (activeView != null) {

		try {
			// The setpoint row is hidden when the setpoint address equals this fixed group address
			// string. It is also hidden when no setpoint datapoint or address is configured, which
			// surfaces here as a NullPointerException.
			if (dpts.get(SetPointDpt).getDatapoint().getMainAddress().toString().equalsIgnoreCase("31/7/63")) {
				activeView.findViewById(R.id.setPointLayout).setVisibility(View.GONE);
			} else {
				activeView.findViewById(R.id.setPointLayout).setVisibility(View.VISIBLE);				
			}
		} catch (NullPointerException e) {
			activeView.findViewById(R.id.setPointLayout).setVisibility(View.GONE);	
		}
				
			if (setPointTemp > -1f) {
				((TextView)activeView.findViewById(R.id.set_temp)).setText(setPointTemp + "°C");
			} else {
				((TextView)activeView.findViewById(R.id.set_temp)).setText("");
			}
			
			// All mode borders are cleared first, so exactly one button is outlined for a known
			// mode. The up/down buttons are enabled only for Auto and Comfort, the same modes
			// setPointListener accepts.
			if (mode != null) {
				((ImageView)activeView.findViewById(R.id.autoBtn)).setBackgroundResource(0);
				((ImageView)activeView.findViewById(R.id.comfortBtn)).setBackgroundResource(0);
				((ImageView)activeView.findViewById(R.id.standbyBtn)).setBackgroundResource(0);
				((ImageView)activeView.findViewById(R.id.economyBtn)).setBackgroundResource(0);
				((ImageView)activeView.findViewById(R.id.frostBtn)).setBackgroundResource(0);
				
				switch (mode) {
					case Auto:
						((ImageView)activeView.findViewById(R.id.autoBtn)).setBackgroundResource(R.drawable.status_icon_border);		
						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(true);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(true);
						break;
					case Comfort:
						((ImageView)activeView.findViewById(R.id.comfortBtn)).setBackgroundResource(R.drawable.status_icon_border);
						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(true);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(true);
						break;
					case Standby:
						((ImageView)activeView.findViewById(R.id.standbyBtn)).setBackgroundResource(R.drawable.status_icon_border);
						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(false);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(false);
						break;
					case Economy:
						((ImageView)activeView.findViewById(R.id.economyBtn)).setBackgroundResource(R.drawable.status_icon_border);
						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(false);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(false);
						break;
					case Frost:
						((ImageView)activeView.findViewById(R.id.frostBtn)).setBackgroundResource(R.drawable.status_icon_border);
						((ImageView) activeView.findViewById(R.id.lowerBtn)).setEnabled(false);
						((ImageView) activeView.findViewById(R.id.higherBtn)).setEnabled(false);
						break;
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
		
		updateViewBackgroundOnly(ReadModeDpt);
	}
	
	@Override
	public void prepareView(View view) {
		// setView must come first because the code below reads activeView.
		setView(view);
	
		((TextView)activeView.findViewById(R.id.label)).setText(label);
		
		// Assign button click listeners
		View.OnClickListener heatingModeListener = new View.OnClickListener() {
			public void onClick(View v) {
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
		
		// Acts only while the cached mode is Comfort or Auto. Any id other than the lower button
		// steps up.
		View.OnClickListener setPointListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (mode == DPTXlatorHeatingControl.MODE.Comfort || mode == DPTXlatorHeatingControl.MODE.Auto) {
					SetPointChange change = SetPointChange.Up;
					switch(v.getId()) {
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
		 
			// Same address and NullPointerException rule as in updateView, applied once when the
			// view is first prepared.
			try {
				if (dpts.get(SetPointDpt).getDatapoint().getMainAddress().toString().equalsIgnoreCase("31/7/63")) {
					view.findViewById(R.id.setPointLayout).setVisibility(View.GONE);
				}
			} catch (NullPointerException e) {
				view.findViewById(R.id.setPointLayout).setVisibility(View.GONE);	
			}
		 
		 
		ImageView autoButton = (ImageView) view.findViewById(R.id.autoBtn);
		autoButton.setOnClickListener(heatingModeListener);
		// The Auto button gets a listener but is hidden, so it cannot be clicked from this page.
		autoButton.setVisibility(View.GONE);
	
		ImageView comfortButton = (ImageView) view.findViewById(R.id.comfortBtn);
		comfortButton.setOnClickListener(heatingModeListener);

		ImageView standbyButton = (ImageView) view.findViewById(R.id.standbyBtn);
		standbyButton.setOnClickListener(heatingModeListener);

		ImageView economyButton = (ImageView) view.findViewById(R.id.economyBtn);
		economyButton.setOnClickListener(heatingModeListener);

		ImageView frostButton = (ImageView) view.findViewById(R.id.frostBtn);
		frostButton.setOnClickListener(heatingModeListener);

		ImageView lowerButton = (ImageView) view.findViewById(R.id.lowerBtn);
		lowerButton.setOnClickListener(setPointListener);
		
		ImageView higherButton = (ImageView) view.findViewById(R.id.higherBtn);
		higherButton.setOnClickListener(setPointListener);
		
		comfortButton.setHapticFeedbackEnabled(true);

		standbyButton.setHapticFeedbackEnabled(true);

		economyButton.setHapticFeedbackEnabled(true);

		frostButton.setHapticFeedbackEnabled(true);

		comfortButton.setOnCreateContextMenuListener(null);
		standbyButton.setOnCreateContextMenuListener(null);
		economyButton.setOnCreateContextMenuListener(null);
		frostButton.setOnCreateContextMenuListener(null);
		 
		// Requests fresh values from the bus. It then renders from whatever the read-mode
		// datapoint already holds, so the page does not stay blank until a reply arrives.
		readValues();
		datapointUpdated(dpts.get(ReadModeDpt).getDatapoint());
	}

	@Override
	public HeatingControl.NewControlFragment getNewControlFragment(String mDeviceJson,
			Control.OnControlEditedListener mOnControlEditedListener) {
		// The fragment receives the device JSON and listener directly instead of through a Bundle.
		NewControlFragment fragment = new NewControlFragment();
		fragment.mDeviceJson = mDeviceJson;
		fragment.mOnControlEditedListener = mOnControlEditedListener;
		return fragment;
	}

	@Override
	public String getLogLabel() {
		return LOGLABEL;
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public int getIcon() {
		return icon;
	} 

	
	/**
	 * Lets Gson rebuild a HeatingControl. The base fields are deserialized as BasicControl and
	 * cast, and the heating fields are then read from the raw object.
	 */
	public static class HeatingControlGsonAdapter implements JsonDeserializer<HeatingControl> {

		@Override
		public HeatingControl deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			HeatingControl control = context.deserialize(json, BasicControl.class);
			JsonObject jsonObject = json.getAsJsonObject();
			
			try {
				// JSON stores setPointType by enum name, unlike the XML ordinal. Everything is
				// inside one try, so a missing setPointType also skips the translator setup and
				// the increment.
				control.setPointType = SetPointType.valueOf(jsonObject.get("setPointType").getAsString());
				control.setSetPointDPTXlator();
				control.increment = jsonObject.get(ATTR_INCREMENT).getAsInt();
			} catch (Exception e) {e.printStackTrace();Log.e(TYPE, "Error getting switch type from json.");}
			
			return control;
		}
	}
	
	
	/**
	 * Editor for the heating settings. Each spinner writes straight into the edited device, and
	 * each change re-runs refreshTestDevice so the test device uses matching translators.
	 */
	public static class NewControlFragment extends BasicControl.NewControlFragment {
		
		private Spinner spHeatingModeControl;
		private Spinner spSetPointControl;
		private Spinner spIncrement;
		
		public NewControlFragment() {
			super(); 
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			// Returns no view when the base class has not provided a device to edit.
			if (newDevice == null) return null;
			View view = inflater.inflate(R.layout.control_create_heating, container, false);
			doBasicViewSetup(view);
			
			// Set Heating mode control
			spHeatingModeControl = (Spinner)view.findViewById(R.id.heating_mode_type);
			// Spinner positions are taken as enum ordinals, so the entries in the layout must
			// appear in the same order as the enum constants.
			spHeatingModeControl.setSelection(((HeatingControl)newDevice).modeType.ordinal());
			spHeatingModeControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					((HeatingControl)newDevice).modeType = 
							ModeType.values()[position];
					refreshTestDevice(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			// Set setpoint control type
			spSetPointControl = (Spinner)view.findViewById(R.id.heating_setpoint_type);
			spSetPointControl.setSelection(((HeatingControl)newDevice).setPointType.ordinal());
			spSetPointControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					((HeatingControl)newDevice).setPointType = 
							SetPointType.values()[position];
					refreshTestDevice(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			// Set setpoint control increment
			spIncrement = (Spinner)view.findViewById(R.id.increment);
			// Spinner position 0 corresponds to an increment of 1. For example, an increment of 3
			// selects position 2, and picking position 4 stores an increment of 5.
			spIncrement.setSelection(((HeatingControl)newDevice).increment - 1);
			spIncrement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					((HeatingControl)newDevice).increment = position + 1;
					refreshTestDevice(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			// Address fields and the test device are set up after the spinners, so the listeners
			// and the initial selections already exist.
			doAddressFieldSetup();
			doTestDeviceSetup();
			return view;
		}
		
		@Override
		public boolean refreshTestDevice(boolean toastErrors) {
			try {
				switch (((HeatingControl)newDevice).modeType) {
					case Standard:
						((HeatingControl)newDevice).dpts.get(ReadModeDpt).setDPTXlator(
								new DPTXlatorHeatingControl(DPTXlatorHeatingControl.DPT_HEATING_MODE));
						break;
					case Extended:
						((HeatingControl)newDevice).dpts.get(ReadModeDpt).setDPTXlator(
								new DPTXlatorHVACStatus(DPTXlatorHVACStatus.DPT_HVAC_STATUS));
						break;
				}
				switch (((HeatingControl)newDevice).setPointType) {
					case Absolute:
						((HeatingControl)newDevice).dpts.get(SetPointDpt).setDPTXlator(
								new DPTXlator2ByteFloat(DPTXlator2ByteFloat.DPT_TEMPERATURE));
						break;
					case Relative:
						((HeatingControl)newDevice).dpts.get(SetPointDpt).setDPTXlator(
								new DPTXlator8BitSigned(DPTXlator8BitSigned.DPT_VALUE_1_UCOUNT));
						break;
				}
			} catch (KNXException e) {Log.e("Heating Control", "Error setting new DPT");}
			
			return super.refreshTestDevice(toastErrors);
		}
	}
	
	/**
	 * Layout for the control page; prepareView looks up the mode, setpoint and label widgets by id
	 * in the view it is given.
	 */
	@Override
	public int getPageLayout() {
		return R.layout.control_page_heating;
	}

	@Override
	public int getFloorLayout() { return 0; }
}
