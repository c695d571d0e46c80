/*
 * Controls a KNX dimmer by relative steps, using a boolean switch datapoint, a 3-bit controlled
 * dimming datapoint for up and down, and an optional 8-bit scaling datapoint that reports the
 * level. Holding the up or down button past 500 ms starts a dim that runs until release sends a
 * stop, while a shorter press switches on or off. Both paths live in the touch listeners set up in
 * prepareView. Values from the bus reach datapointUpdated, which keeps the shared scale and state
 * fields and repaints the percentage label through updateView. executeAction offers the automaton
 * only on, off and toggle.
 */
package biz.drameza.bluehome.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.ActionSet;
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
import java.util.Timer;
import java.util.TimerTask;

import tuwien.auto.calimero.dptxlator.DPTXlator3BitControlled;
import tuwien.auto.calimero.dptxlator.DPTXlator8BitUnsigned;
import tuwien.auto.calimero.dptxlator.DPTXlatorBoolean;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXIllegalArgumentException;

public class DimmerRelative extends BasicControl {

	@Expose @SerializedName("type")	public static final String TYPE = "Relative Dimmer";

	public static final int icon = R.drawable.dimmer_relative_60;
	public static final String LOGLABEL = "RelDimmer";

	/**
	 * These are keys into dpts and also the ids given to each DatapointDescriptor.
	 */
	private static final int SwitchDpt 		= 0;
	private static final int DimmingDpt 	= 1;
	private static final int StatusDpt 		= 2;

	/**
	 * Holds the last level from the status datapoint; it is only displayed and never sent.
	 */
	private int scale = 0;
	/**
	 * Holds the on/off state used by toggle and by updateView to choose between a percentage and
	 * "off".
	 */
	private boolean state = false;

	public DimmerRelative() {
		super(R.string.new_dimmer);
	}

	@Override
	protected void initDatapointDescriptors() {
		try {
			DatapointDescriptor onOffDesc = new DatapointDescriptor( new DPTXlatorBoolean(DPTXlatorBoolean.DPT_SWITCH),
																		"device_dpt",
																		R.string.switching_addresses,
																		SwitchDpt);
			onOffDesc.setOptional();
			dpts.put(SwitchDpt, onOffDesc);
			DatapointDescriptor dimmingDesc = new DatapointDescriptor( new DPTXlator3BitControlled(DPTXlator3BitControlled.DPT_CONTROL_DIMMING),
																		"device_dimmer_dpt",
																		R.string.dimming_addresses,
																		DimmingDpt);
			// The dimming address only carries commands, so its status field is hidden; the level
			// comes back on the separate status descriptor, which shows only its status field.
			dimmingDesc.hideStatusField();
			dpts.put(DimmingDpt, dimmingDesc);
			DatapointDescriptor statusDesc = new DatapointDescriptor( new DPTXlator8BitUnsigned(DPTXlator8BitUnsigned.DPT_SCALING),
																		"device_status_dpt",
																		-1,
																		StatusDpt);
			statusDesc.hideMainField();
			statusDesc.setOptional();
			statusDesc.minValue = 10;
			dpts.put(StatusDpt, statusDesc);
		} catch (KNXFormatException e) {} // Can't happen

	}

	/**
	 * The translator is shared through the descriptor, so both fields are set on every call; this
	 * stops a call from inheriting the direction of the previous decrease. A control bit of true
	 * means increase, and step code 1 asks for the full range in one step, so the light keeps
	 * rising until stop() sends the break.
	 */
	private void increaseLight() {
		JKnxDatapoint dp = dpts.get(DimmingDpt).getDatapoint();
		if (dp != null) {
			DPTXlator3BitControlled trl = (DPTXlator3BitControlled) dpts.get(DimmingDpt).getDPTXlator();
			trl.setControlBit(true);
			trl.setStepCode(1);
			dp.sendValue(trl.getValue(), getLogLabel());
		}
	}

	/**
	 * This mirrors increaseLight with the control bit false, so the light keeps dimming down until
	 * stop().
	 */
	private void decreaseLight() {
		JKnxDatapoint dp = dpts.get(DimmingDpt).getDatapoint();
		if (dp != null) {
			DPTXlator3BitControlled trl = (DPTXlator3BitControlled) dpts.get(DimmingDpt).getDPTXlator();
			trl.setControlBit(false);
			trl.setStepCode(1);
			dp.sendValue(trl.getValue(), getLogLabel());
		}
	}

	/**
	 * A step code of 0 is the break command of the dimming format, and it ends a running dim in
	 * either direction.
	 */
	private void stop() {
		JKnxDatapoint dp = dpts.get(DimmingDpt).getDatapoint();
		if (dp != null) {
			dp.sendValue("decrease 0 steps", getLogLabel());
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
		JKnxDatapoint dp = dpts.get(SwitchDpt).getDatapoint();
		if (dp != null) {
			if (onOff) 
				dp.sendValue("on", getLogLabel());
			else
				dp.sendValue("off", getLogLabel());
		}
	}

	/**
	 * Ids other than 0, 1 and 2 match no case and are ignored, which agrees with the actions
	 * offered by generateActionSet.
	 */
	@Override
	public void executeAction(int actionId, String args) {
		// 0 = toggle, 1 = off, 2 = on
		switch (actionId) {
		case 0 : toggle(); break;
		case 1 : switchOff(); break;
		case 2 : switchOn(); break;
		}
	}

	@Override
	public ActionSet generateActionSet(Context context) {
		ActionSet aSet = new ActionSet(context);
		aSet.addAction(new ActionSet.Action(R.string.turn_on, 2, null));
		aSet.addAction(new ActionSet.Action(R.string.turn_off, 1, null));
		aSet.addAction(new ActionSet.Action(R.string.toggle, 0, null));
		return aSet;
	}

	@Override
	public void datapointUpdated(JKnxDatapoint dp) {
		// A status update turns state on only when scale is above 0; a scale of 0 leaves state as
		// it was, so off is learned from the switch datapoint. For example, status 35 gives scale
		// 35 with state on, while status 0 gives scale 0 with state unchanged. A
		// KNXIllegalArgumentException is swallowed, and every call ends in updateView.
		if ((dp != null) && (dp.getCurrentASDU() != null)) {
			try {
				if (dp.equals(dpts.get(StatusDpt).getDatapoint())) {
					// DIMMER SCALE
					if ((dp != null) && (dp.getCurrentASDU() != null)) {
						((DPTXlator8BitUnsigned)dpts.get(StatusDpt).getDPTXlator()).setData(dp.getCurrentASDU());
						scale = ((DPTXlator8BitUnsigned) dpts.get(StatusDpt).getDPTXlator()).getValueUnsigned();
						if (scale > 0) state = true;
					}
				} else if (dp.equals(dpts.get(SwitchDpt).getDatapoint())) {
					// ON OFF
					((DPTXlatorBoolean) dpts.get(SwitchDpt).getDPTXlator()).setData(dp.getCurrentASDU());
					state = ((DPTXlatorBoolean) dpts.get(SwitchDpt).getDPTXlator()).getValueBoolean();
				}
			} catch (KNXIllegalArgumentException e) {}
		}
		updateView();
	}
	
	@Override
	public void updateView() {
		// The label shows "N%" in orange when on, grey "off" when off, and "---" when the status
		// datapoint is missing or not up to date. For example, scale 35 with state on shows 35%.
		// If the switch reports on while scale is still 0, the label shows 0%.
		if (activeView != null) {
			TextView label = (TextView) activeView.findViewById(R.id.scale);
			JKnxDatapoint dp = dpts.get(StatusDpt).getDatapoint();
			if ((dp != null) && (dp.isUpToDate())) {
				Log.i(TYPE, "setting dimmer scale to "+scale);
				if (state) {
					label.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.holo_orange_light));
					label.setText(scale+"%");
				} else {
					label.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.bright_foreground_disabled_holo_light));
					label.setText("off");
				}
			} else {
				label.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.holo_orange_light));
				label.setText("---");
			}
			updateViewBackgroundOnly(StatusDpt);
		}
	}

	@Override
	public void prepareView(final View view) {
		setView(view);
		((TextView) activeView.findViewById(R.id.label)).setText(getLabel());

		final ImageView up = ((ImageView)view.findViewById(R.id.upBtn));
		// Each press creates a new Timer whose task runs on the timer's thread and clears
		// timerRunning after sending the increase. For example, a release at 300 ms finds
		// timerRunning still true and switches on. A release at 800 ms finds it false, because the
		// increase was sent at 500 ms, so it sends stop.
		up.setOnTouchListener(new View.OnTouchListener() {
			private final int longPressTimeDownBegin = 500;
			private Timer longPressTimer;
			private boolean timerRunning = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					up.setPressed(true);
					longPressTimer = new Timer();
					timerRunning = true;
					longPressTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							increaseLight();
							timerRunning = false;
						}
					}, longPressTimeDownBegin);
					// Consuming ACTION_DOWN keeps the following UP or CANCEL events coming to this
					// listener.
					return true;
				} else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					up.setPressed(false);
					// The timer is cancelled either way, which also ends its thread. A still
					// pending timer means the press was short: switch on. Otherwise a dim is
					// running and needs the break.
					longPressTimer.cancel();
					if (timerRunning) {
						switchOn();
					} else
						stop();
					return true;
				} else
					return false;		
			}				
		});
		
		final ImageView down = ((ImageView)view.findViewById(R.id.downBtn));
		// This works the same as the up button: a press under 500 ms switches off, and a longer
		// hold dims down until release sends stop.
		down.setOnTouchListener(new View.OnTouchListener() {
			private final int longPressTimeDownBegin = 500;
			private Timer longPressTimer;
			private boolean timerRunning = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					down.setPressed(true);
					longPressTimer = new Timer();
					timerRunning = true;
					longPressTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							decreaseLight();
							timerRunning = false;
						}
					}, longPressTimeDownBegin);
					return true;
				} else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					down.setPressed(false);
					longPressTimer.cancel();
					if (timerRunning) {
						switchOff();
					} else stop();
					return true;
				} else
					return false;				
			}
		});
		
		((TextView) activeView.findViewById(R.id.label)).setOnCreateContextMenuListener(null);
		readValues();
		// The dimming datapoint is passed here, so datapointUpdated normally matches no branch and
		// just runs updateView with the values held so far.
		datapointUpdated(dpts.get(DimmingDpt).getDatapoint());		
	}	

	public static class DimmerRelativeGsonAdapter implements JsonDeserializer<DimmerRelative> {
		@Override
		public DimmerRelative deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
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
	public DimmerRelative.NewControlFragment getNewControlFragment(String deviceJson, Control.OnControlEditedListener oceListener) {
		// The device JSON and the listener are handed over through fields, not constructor
		// arguments.
		DimmerRelative.NewControlFragment f = new DimmerRelative.NewControlFragment();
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
		return R.layout.control_page_dimmer_relative;
	}

}
