/*
 * Controls a KNX light dimmer by absolute level, using a boolean switch datapoint for on/off and
 * an 8-bit scaling datapoint for the level. User input comes from the label click and the seekbar
 * release set up in prepareView, or from executeAction via the ActionSet. Each of these ends in a
 * sendValue on the matching datapoint. Values from the bus come back through datapointUpdated,
 * which decodes them into the shared scale and state fields. updateView and
 * updateViewBackgroundOnly then paint those fields onto activeView.
 */
package biz.drameza.bluehome.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.ActionSet;
import biz.drameza.bluehome.automaton.ui.SeekbarParam;
import biz.drameza.bluehome.datapoint.DatapointDescriptor;
import biz.drameza.bluehome.datapoint.JKnxDatapoint;
import biz.drameza.log.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

import tuwien.auto.calimero.dptxlator.DPTXlator8BitUnsigned;
import tuwien.auto.calimero.dptxlator.DPTXlatorBoolean;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXIllegalArgumentException;

public class DimmerAbsolute extends BasicControl {
	@Expose @SerializedName("type")	public static final String TYPE = "Absolute Dimmer";

	public static final int icon = R.drawable.dimmer_60;
	public static final String LOGLABEL = "AbsDimmer";

	/**
	 * These are keys into dpts and also the ids given to each DatapointDescriptor, so the same
	 * number names a datapoint everywhere in this class.
	 */
	private static final int SwitchDpt 		= 0;
	private static final int ScalingDpt 	= 1;

	/**
	 * This action id carries a level argument and lies outside 0 to 2, so executeAction can tell
	 * it apart from the switch actions.
	 */
	public static final int DIM_ACTION = 100;

	/**
	 * Holds the last level decoded from the scaling datapoint, which is what the seekbar shows; a
	 * level of 0 also forces state off.
	 */
	private int scale = 0;
	/**
	 * Holds the last known on/off state, set from either datapoint; toggle reads it to pick the
	 * opposite command.
	 */
	private boolean state = false;

	public DimmerAbsolute() {
		super(R.string.new_dimmer);
	}

	@Override
	protected void initDatapointDescriptors() {
		try {
			DatapointDescriptor onOffDesc = new DatapointDescriptor( new DPTXlatorBoolean(DPTXlatorBoolean.DPT_SWITCH),
																		"device_switch_dpt",
																		R.string.switching_addresses,
																		SwitchDpt);
			// The switch address is optional, so a dimmer can be set up with a level address
			// alone.
			onOffDesc.setOptional();
			dpts.put(SwitchDpt, onOffDesc);
			DatapointDescriptor scalingDesc = new DatapointDescriptor( new DPTXlator8BitUnsigned(DPTXlator8BitUnsigned.DPT_SCALING),
																		"device_dpt",
																		R.string.dimming_addresses,
																		ScalingDpt);
			// No status address is demanded for the level.
			scalingDesc.statusRequired = false;
			scalingDesc.hideAssist();
			dpts.put(ScalingDpt, scalingDesc);
		} catch (KNXFormatException e) {} // Can't happen
	}

	/**
	 * Sends the level as a decimal string, so 40 becomes "40". Values outside 0 to 100, such as
	 * 120, are dropped without sending, and nothing is sent when the scaling descriptor has no
	 * datapoint.
	 */
	private void dimmerAction(int value) {
		JKnxDatapoint dp = dpts.get(ScalingDpt).getDatapoint();
		if (dp != null) {
			if ((value >= 0) && (value <= 100))
				dp.sendValue(""+value, getLogLabel());
		}
	}

	public void toggle() {
		if (state) switchOff(); else switchOn();		
	}

	public void switchOff() {
		doSwitch(false);
	}

	public void switchOn() {
		doSwitch(true);
	}

	public void doSwitch(boolean onOff) {
		// Does nothing when no switch datapoint is configured.
		JKnxDatapoint dp = dpts.get(SwitchDpt).getDatapoint();
		if (dp != null) {
			if (onOff) 
				dp.sendValue("on", getLogLabel());
			else
				dp.sendValue("off", getLogLabel());
		}
	}

	@Override
	public void executeAction(int actionId, String args) {
		// 0 = toggle, 1 = off, 2 = on
		switch (actionId) {
		case 0 : toggle(); break;
		case 1 : switchOff(); break;
		case 2 : switchOn(); break;
		// args must hold the level as a decimal integer, such as the 0 to 100 seekbar value
		// offered by generateActionSet.
		case DIM_ACTION : dimmerAction(Integer.parseInt(args)); break;
		default : Log.e("Unknown action call received: "+actionId); 
		}
		
	}

	@Override
	public ActionSet generateActionSet(Context context) {
		ActionSet aSet = new ActionSet(context);
		// The ids used here must match the cases in executeAction: 100 takes a 0 to 100 argument
		// and the others take none.
		aSet.addAction(new ActionSet.Action(R.string.dim, DIM_ACTION, new SeekbarParam(0, 100)));
		aSet.addAction(new ActionSet.Action(R.string.turn_on, 2, null));
		aSet.addAction(new ActionSet.Action(R.string.turn_off, 1, null));
		aSet.addAction(new ActionSet.Action(R.string.toggle, 0, null));
		return aSet;
	}

	@Override
	public void datapointUpdated(JKnxDatapoint dp) {
		// The incoming datapoint is matched by equals against the two descriptors. A scaling
		// update sets scale, derives state and repaints the seekbar, while a switch update only
		// changes state. For example, a scaling value of 0 sets state off and 57 sets it on. A
		// KNXIllegalArgumentException from decoding is swallowed, leaving scale and state as they
		// were.
		if ((dp != null) && (dp.getCurrentASDU() != null)) {
			try {
				if (dp.equals(dpts.get(ScalingDpt).getDatapoint())) {
					// DIMMER GROUPADDRESS
					if ((dp != null) && (dp.getCurrentASDU() != null)) {
						dpts.get(ScalingDpt).getDPTXlator().setData(dp.getCurrentASDU());
						scale = ((DPTXlator8BitUnsigned) dpts.get(ScalingDpt).getDPTXlator()).getValueUnsigned();
						if (scale == 0) state = false; else state = true;
						updateView();				
					}
				} else if (dp.equals(dpts.get(SwitchDpt).getDatapoint())) {
					dpts.get(SwitchDpt).getDPTXlator().setData(dp.getCurrentASDU());
					state = ((DPTXlatorBoolean) dpts.get(SwitchDpt).getDPTXlator()).getValueBoolean();
				}
			} catch (KNXIllegalArgumentException e) {}
		}
		// This runs for every call, including a null datapoint or one with no ASDU, so the
		// background keeps following state and how current the scaling datapoint is.
		updateViewBackgroundOnly(ScalingDpt);
	}
	
	@Override
	public void updateView() {
		// Does nothing until prepareView has attached a view.
		if (activeView != null) {
			Log.i(TYPE, "setting dimmer scale to "+scale);
			SeekBar seek = ((SeekBar)activeView.findViewById(R.id.dimmerSeeker));
			seek.setProgress(scale);
			updateViewBackgroundOnly(ScalingDpt);
		}
	}
	
	@Override
	public void updateViewBackgroundOnly(int dptNumber) {
		// There are four backgrounds: on or off follows state, and the _corner variants are used
		// whenever the chosen datapoint is missing or not up to date.
		if (activeView != null) {
			LinearLayout background = ((LinearLayout)activeView.findViewById(R.id.background));
			JKnxDatapoint dp = dpts.get(dptNumber).getDatapoint();
			if ((dp != null) && (dp.isUpToDate())) {
				if (state)
					background.setBackgroundResource(R.drawable.btn_toggle_on_normal_holo_dark);
				else
					background.setBackgroundResource(R.drawable.btn_toggle_off_normal_holo_dark);
			} else {
				if (state)
					background.setBackgroundResource(R.drawable.btn_toggle_on_normal_holo_dark_corner);
				else
					background.setBackgroundResource(R.drawable.btn_toggle_off_normal_holo_dark_corner);
			}
		}
	}
	

	@Override
	public void prepareView(View view) {
		setView(view);
		final TextView lamp = ((TextView)activeView.findViewById(R.id.label));
		lamp.setText(getLabel());
		lamp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggle();				
			}
		});
		// Only recolours the label while it is pressed.
		lamp.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lamp.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.holo_orange_light));
				} else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)){
					lamp.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.white));
				}
				// Returning false leaves the event to the view, so the click listener still fires
				// toggle.
				return false;
			}
		});
		SeekBar dimmerSeeker = ((SeekBar)activeView.findViewById(R.id.dimmerSeeker));
		dimmerSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {				
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Send dimming value when the user finishes touching the slider
				dimmerAction(seekBar.getProgress());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}				
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
		
		((TextView) activeView.findViewById(R.id.label)).setOnCreateContextMenuListener(null);
		// Afterwards the scaling datapoint is passed through datapointUpdated, so the seekbar and
		// background start from the last value held.
		readValues();
		datapointUpdated(dpts.get(ScalingDpt).getDatapoint());
	}	

	public static class DimmerAbsoluteGsonAdapter implements JsonDeserializer<DimmerAbsolute> {
		@Override
		public DimmerAbsolute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Deserialization is delegated to the context as a BasicControl.
			return context.deserialize(json, BasicControl.class);
		}
	}

	// Create a new control
	//------------------------------------------------------------
	public static class NewControlFragment extends BasicControl.NewControlFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);							// Create fragment base
			// If the base setup leaves newDevice null, the fragment returns no view.
			if (newDevice == null) return null;
			View view = inflater.inflate(R.layout.control_create_basic, container, false);	// Inflate fragment view
			doBasicViewSetup(view);
			doAddressFieldSetup();
			doTestDeviceSetup();
			return view;
		}
	}


	@Override
	public DimmerAbsolute.NewControlFragment getNewControlFragment(String deviceJson, Control.OnControlEditedListener oceListener) {
		// The device JSON and the listener are handed over through fields, not constructor
		// arguments.
		DimmerAbsolute.NewControlFragment f = new DimmerAbsolute.NewControlFragment();
		f.mDeviceJson = deviceJson;
		f.mOnControlEditedListener = oceListener;
		return f;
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
	public int getFloorLayout() {
		return 0;
	}

	@Override
	public int getIcon() {
		return icon;
	}

	@Override
	public int getPageLayout() {
		return R.layout.control_page_dimmer_absolute;
	}

}
