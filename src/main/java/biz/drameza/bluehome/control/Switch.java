/*
 * Switch drives one boolean KNX datapoint of the switch type and shows its state on a toggle
 * button. A button click goes through switchAction, which calls switchOn, switchOff, toggle or
 * trigger according to the configured SwitchType; automations reach the same methods through
 * executeAction with the action ids that generateActionSet offers. Every send goes through
 * doSwitch to the datapoint. The state field changes only when datapointUpdated decodes a bus
 * value, or when toggle runs on a datapoint without a status address. The switch type is stored as
 * an ordinal in XML and by name in JSON, and NewControlFragment edits it with a spinner.
 */
package biz.drameza.bluehome.control;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import biz.drameza.android.widget.MyToggleButton;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.ActionSet;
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

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tuwien.auto.calimero.dptxlator.DPTXlatorBoolean;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXIllegalArgumentException;

public class Switch extends BasicControl {
	protected static final String ATTR_SWITCH_TYPE = "switch_type";
	public static final String ON = "on";
	public static final String OFF = "off";
	/**
	 * Constant order matters: XML stores mSwitchType.ordinal() and the creation spinner maps
	 * positions to values(), so reordering the constants changes what saved configs and spinner
	 * entries mean.
	 */
	public static enum SwitchType {
		Toggle, Off, On, Trigger
	}
	@Expose @SerializedName("type")
	public static final String TYPE = "Switch";
	
	public static class SwitchGsonAdapter implements JsonDeserializer<Switch> {

		@Override
		public Switch deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			// The result of the BasicControl mapping is cast to Switch, so that mapping must yield
			// a Switch instance for this element.
			Switch control = context.deserialize(json, BasicControl.class);

			JsonObject j = json.getAsJsonObject();
			try {
				// A missing or unknown "switchtype" is only logged, and the deserialized object
				// keeps whatever type it already holds.
				control.mSwitchType = SwitchType.valueOf(j.get("switchtype").getAsString());
			} catch(Exception e) {
				e.printStackTrace();
				Log.e("Switch", "Error getting switch type from json.");
			}
			return control;
		}

	}

	//Keys for the datapoint descriptor hash
	private static final int SwitchDpt = 0;

	//Actions
	public static final int TOGGLE_ACTION = 0;
	/**
	 * The action ids equal the ordinals of the matching SwitchType constants: Toggle 0, Off 1, On
	 * 2, Trigger 3.
	 */
	public static final int OFF_ACTION = 1;
	public static final int ON_ACTION = 2;
	public static final int TRIGGER_ACTION = 3;

	//Icon
	public static final int icon = R.drawable.light_60;
	
	//Actual switch type
	@Expose @SerializedName("switchtype")
	private SwitchType mSwitchType;

	/**
	 * Last known on/off value; false until the bus reports otherwise or toggle flips it.
	 */
	private boolean state;

	public Switch() {
		super(R.string.new_switch);
		state = false;
		mSwitchType = SwitchType.Toggle;
	}

	@Override
	protected void initDatapointDescriptors() {
		try {
			DPTXlatorBoolean dptSwitch = new DPTXlatorBoolean(DPTXlatorBoolean.DPT_SWITCH);
			DatapointDescriptor d = new DatapointDescriptor(dptSwitch, "device_dpt", R.string.switching_addresses, SwitchDpt);
			// A status address is optional, which is why toggle has to handle datapoints that
			// never report back.
			d.statusRequired = false;
			dpts.put(SwitchDpt, d);
		} catch (KNXFormatException e) {

		}
	}

	@Override
	public String getLogLabel() {
		return "Switch "+this.label;
	}

	@Override
	public void setLabel(String label) {
		super.setLabel(label);
		if(activeView != null) {
			MyToggleButton mLabelView = (MyToggleButton)activeView.findViewById(R.id.switchBtn);
			mLabelView.setText(this.label);
		}
	}

	@Override
	protected void doSave(Element node) {
		// The type is written as an ordinal before the base attributes; doLoad reads it back with
		// Integer.decode.
		node.setAttribute(ATTR_SWITCH_TYPE, ""+mSwitchType.ordinal());
		super.doSave(node);
	}


	@Override
	public void doLoad(Node node) throws XPathExpressionException {
        try {
        	// A missing attribute or an out-of-range index is caught and logged, keeping the
        	// current type (Toggle for a new instance); the base load still runs afterwards.
        	int n = Integer.decode(node.getAttributes().getNamedItem(ATTR_SWITCH_TYPE).getNodeValue());
        	mSwitchType = SwitchType.values()[n];
        } catch(Exception e) {
        	Log.e("Error getting switch type from XML file.");
        }
		super.doLoad(node);
	}

	public void toggle() {
		if(state) {
			switchOff();
		} else {
			switchOn();
		}
		// With a status address, the bus reply updates state through datapointUpdated. Without one
		// no reply comes, so the state is flipped locally. Example: state false, so switchOn sends
		// ON, then state becomes true and the button is redrawn.
		JKnxDatapoint datapoint = dpts.get(SwitchDpt).getDatapoint();		
		if(datapoint != null && datapoint.getStatusAddress() == null) {
			state = !state;
			updateView();
		}
	}
	public void trigger() {
		// Runs on a background thread because the pulse sleeps between sends.
		TriggerTask tt = new TriggerTask();
		tt.execute();
	}
	
	public void switchOff() {
		doSwitch(false);
	}

	public void switchOn() {
		doSwitch(true);
	}

	public void doSwitch(boolean onOff) {
		// Without a bound datapoint the call sends nothing; state is never changed here.
		JKnxDatapoint datapoint = dpts.get(SwitchDpt).getDatapoint();
		if(datapoint != null) {
			if(onOff) {
				datapoint.sendValue(ON, getLogLabel());
			} else {
				datapoint.sendValue(OFF, getLogLabel());
			}
		}
	}


	private void switchAction() {
		switch(mSwitchType) {
		case On:
			switchOn();
			break;
		case Off:
			switchOff();
			break;
		case Toggle:
			toggle();
			break;
		case Trigger:
			trigger();
			break;
		}
	}

	@Override
	public void executeAction(int id, String argument) {
		switch(id) {
		case TOGGLE_ACTION:
			toggle();
			return;
		case OFF_ACTION:
			switchOff();
			return;
		case ON_ACTION:
			switchOn();
			return;
		case TRIGGER_ACTION:
			trigger();
			return;
		}
		// Reached only for ids that match none of the cases above.
		Log.e("Unknown action call received: "+id);
	}

	@Override
	public ActionSet generateActionSet(Context context) {
		ActionSet set = new ActionSet(context);
		set.addAction(new ActionSet.Action(R.string.turn_on, ON_ACTION, null));
		set.addAction(new ActionSet.Action(R.string.turn_off, OFF_ACTION, null));
		set.addAction(new ActionSet.Action(R.string.toggle, TOGGLE_ACTION, null, true));
		set.addAction(new ActionSet.Action(R.string.trigger, TRIGGER_ACTION, null, true));
		return set;
	}

	@Override
	public void datapointUpdated(JKnxDatapoint datapoint) {
		if(datapoint != null) {
			// A null ASDU (no value yet) leaves state unchanged, but the view is still refreshed
			// below.
			byte[] b = datapoint.getCurrentASDU();
			if(b != null) {
				// The descriptor's translator decodes the raw bytes; a KNXIllegalArgumentException
				// from bad data is ignored and the previous state is kept.
				DPTXlatorBoolean dpt = (DPTXlatorBoolean)dpts.get(SwitchDpt).getDPTXlator();
				try {
					dpt.setData(datapoint.getCurrentASDU());
					state = dpt.getValueBoolean();
				} catch (KNXIllegalArgumentException e) {

				}
			}
		}
		updateView();
		Log.i("Switch updated: "+this.toString());
	}

	@Override
	public void updateView() {
		if(activeView != null) {
			Log.i("Switch "+label, "updating view; setting button state to "+state);
			MyToggleButton btn = (MyToggleButton)activeView.findViewById(R.id.switchBtn);
			btn.setState(state);

			JKnxDatapoint datapoint = dpts.get(SwitchDpt).getDatapoint();	
			if(datapoint != null) {
				// Only Toggle depends on knowing the current value, so other types always show as
				// up to date, while a Toggle shows stale until the datapoint holds a current
				// value.
				if(datapoint.isUpToDate() || mSwitchType != SwitchType.Toggle) {
					btn.setUpToDate(true);
				} else {
					btn.setUpToDate(false);
				}	
			}
		}
	}

	@Override
	public void prepareView(View pageView) {
		setView(pageView);
		MyToggleButton mBtn = (MyToggleButton) pageView.findViewById(R.id.switchBtn);
		mBtn.setText(getLabel());
		mBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Switch.this.switchAction();
			}
		});
		mBtn.setOnCreateContextMenuListener(null);
		
		// readValues from the base class runs first, and then the button is drawn from whatever
		// value the datapoint currently holds.
		this.readValues();

		datapointUpdated(dpts.get(SwitchDpt).getDatapoint());
	}

	@Override
	public Switch.NewControlFragment getNewControlFragment(String deviceJson, Control.OnControlEditedListener listener) {
		Switch.NewControlFragment frag = new Switch.NewControlFragment();
		frag.mDeviceJson = deviceJson;
		frag.mOnControlEditedListener = listener;
		return frag;
	}

	@Override
	public int getPageLayout() {
		return R.layout.control_page_switch;
	}

	@Override
	public int getIcon() {
		return Switch.icon;
	}

	@Override
	public int getFloorLayout() {
		return 0;
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}
	
	public static class NewControlFragment extends BasicControl.NewControlFragment {
		private Spinner spOperation;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			// newDevice is prepared by the base onCreateView; without it no form is built.
			if (newDevice == null) return null;
			View v = inflater.inflate(R.layout.control_create_switch, container, false);
			
			doBasicViewSetup(v);
			
			spOperation = (Spinner)v.findViewById(R.id.operation);
			// The spinner position equals the SwitchType ordinal; the listener writes the choice
			// back and refreshes the test device.
			spOperation.setSelection(((Switch)newDevice).mSwitchType.ordinal());
			spOperation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Switch sce = (Switch)newDevice; 
					sce.mSwitchType = SwitchType.values()[position];
					refreshTestDevice(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
				
			});
			doAddressFieldSetup();
			
			doTestDeviceSetup();
				
			return v;
		}
	}
	
	private class TriggerTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Pulse sequence: if the last known state is on, send off first, then on, wait 200
				// ms, then off again. state is only read here, never updated.
				if(state) {
					switchOff();
				}
				Thread.sleep(200);
				switchOn();
				Thread.sleep(200);
				switchOff();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
}
