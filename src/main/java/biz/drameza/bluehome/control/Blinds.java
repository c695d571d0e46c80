/*
 * Drives a KNX blinds actuator with three commands: up, down and stop. initDatapointDescriptors
 * registers an up/down descriptor and an optional stop descriptor in dpts. Every command goes
 * through blindsAction, which looks up the configured datapoint and sends a text value to it.
 * Commands come either from executeAction, using the automaton ids that generateActionSet
 * advertises, or from the three buttons that prepareView wires. Nothing is read back:
 * datapointUpdated and updateView do nothing.
 */
package biz.drameza.bluehome.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

import tuwien.auto.calimero.dptxlator.DPTXlatorBoolean;
import tuwien.auto.calimero.exception.KNXFormatException;

/* Controller for simple blinds with up, down and stop functionality.
 */
public class Blinds extends BasicControl {

	/**
	 * Internal command set used only by blindsAction; the automaton stores the public int ids
	 * below, not these enum values.
	 */
	private enum Action { UP, DOWN, STOP };
	
	/**
	 * Ids 0, 1 and 2 are shared by executeAction and generateActionSet. BlindsAbsolute reuses
	 * STOP_ACTION (2) for its own stop, so renumbering these affects that class too.
	 */
	public static final int UP_ACTION = 0;
	public static final int DOWN_ACTION = UP_ACTION+1;
	public static final int STOP_ACTION = DOWN_ACTION+1;
		
	/**
	 * The type string is marked for JSON under the name "type" and is also what getTypeName
	 * returns.
	 */
	@Expose @SerializedName("type")
	public static final String TYPE = "Blinds";
	public static final int icon = R.drawable.blinds_60;
	
	/**
	 * Keys into dpts. The up/down descriptor is stored under 0 and the stop descriptor under 1.
	 */
	private static final int UpDownDpt = 0;
	private static final int StopDpt = UpDownDpt+1; //optional
	
	/**
	 * Text values passed to sendValue. They match the textual forms of Calimero's boolean up/down
	 * and start/stop DPTs; BlindsAbsolute also sends STOP.
	 */
	public static final String UP = "up";
	public static final String DOWN = "down";
	public static final String STOP = "stop";

	public Blinds() {
		super(R.string.new_blinds);
	}
	
	@Override
	protected void initDatapointDescriptors() {
		// Both descriptors hide their status field. Only stop is marked optional, so a blind can
		// be set up with just an up/down address.
		try {
			DatapointDescriptor up_down = new DatapointDescriptor(new DPTXlatorBoolean(DPTXlatorBoolean.DPT_UPDOWN), 
				"device_up_down_dpt", R.string.up_down_address, UpDownDpt);
			up_down.hideStatusField();
			dpts.put(UpDownDpt,  up_down);						
			DatapointDescriptor stop = new DatapointDescriptor(new DPTXlatorBoolean(DPTXlatorBoolean.DPT_START), 
					"device_stop_dpt", R.string.stop_address, StopDpt);
			stop.hideStatusField();
			stop.setOptional();
			dpts.put(StopDpt, stop);
		} catch (KNXFormatException e) {

		} 		
	}
	
	/**
	 * Both datapoints are fetched before the switch. A null one makes its command do nothing
	 * instead of failing. This relies on initDatapointDescriptors having put both keys into dpts.
	 */
	private void blindsAction(Action action) {
		JKnxDatapoint up_downAddr = dpts.get(UpDownDpt).getDatapoint();
		JKnxDatapoint stopAddr = dpts.get(StopDpt).getDatapoint();
		switch(action) {
		case UP: if (up_downAddr != null) up_downAddr.sendValue(UP, getLogLabel()); break;
		case DOWN: if (up_downAddr != null) up_downAddr.sendValue(DOWN, getLogLabel()); break;
		case STOP: if (stopAddr != null) stopAddr.sendValue(STOP, getLogLabel()); break;
		}
	}
	
	@Override
	public void executeAction(int methodId, String param) {
		// An unknown id is only logged. Nothing is sent and no exception reaches the caller.
		switch(methodId) {
		case UP_ACTION: blindsAction(Action.UP);break;
		case DOWN_ACTION: blindsAction(Action.DOWN);break;
		case STOP_ACTION: blindsAction(Action.STOP);break;
		default:
			Log.e("Unknown action call received: "+methodId);
		}		
	}

	@Override
	public ActionSet generateActionSet(Context ctx) {
		// The null third argument means these actions take no parameter. Their ids must match the
		// cases in executeAction.
		ActionSet set = new ActionSet(ctx);
		set.addAction(new ActionSet.Action(R.string.blinds_up, UP_ACTION, null));
		set.addAction(new ActionSet.Action(R.string.blinds_down, DOWN_ACTION, null));
		set.addAction(new ActionSet.Action(R.string.stop, STOP_ACTION, null));
		return set;
	}
	
	public static class NewControlFragment extends BasicControl.NewControlFragment {
				
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			// The creation view is built only if the base setup produced a device. Otherwise the
			// fragment shows no view.
			if (newDevice == null) return null;
			View v = inflater.inflate(R.layout.control_create_basic, container, false);
			doBasicViewSetup(v);
			doAddressFieldSetup();
			doTestDeviceSetup();		
			return v;
		}		
	}
	
	@Override
	public NewControlFragment getNewControlFragment(String deviceJson, Control.OnControlEditedListener onControlEdited) {
		// The device JSON and the listener are handed over as fields on the fragment, not as
		// fragment arguments.
		NewControlFragment f = new NewControlFragment();
		f.mDeviceJson = deviceJson;
		f.mOnControlEditedListener = onControlEdited;
		return f;
	}

	public void updateView() {
		
	}

	public static class BlindsGsonAdapter implements JsonDeserializer<Blinds> {

		@Override
		public Blinds deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			// This throws ClassCastException if the BasicControl deserialization yields some
			// other subclass for this JSON.
			return context.deserialize(json, BasicControl.class);
		}
		
	}

	@Override
	public void datapointUpdated(JKnxDatapoint datapoint) {		
	}

	@Override
	public String getLogLabel() {
		return "Blinds";
	}

	@Override
	public int getIcon() {
		return icon;
	}

	@Override
	public int getFloorLayout() {
		return 0;
	}
	
	@Override
	public String getTypeName() {
		return TYPE;
	}
	
	@Override
	public int getPageLayout() {
		return R.layout.control_page_blinds;
	}
	
	/**
	 * The buttons call blindsAction directly, not executeAction, so a tap skips the unknown-id
	 * logging. The label's context menu listener is cleared at the end.
	 */
	@Override
	public void prepareView(View v) {
		setView(v);
		TextView tLabel = (TextView)(activeView.findViewById(R.id.label));
		tLabel.setText(getLabel());
		((ImageView)v.findViewById(R.id.upBtn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				blindsAction(Action.UP);
			}
		});
		((ImageView)v.findViewById(R.id.downBtn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				blindsAction(Action.DOWN);
			}
		});
		((ImageView)v.findViewById(R.id.stopBtn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				blindsAction(Action.STOP);
			}
		});
		((TextView)(activeView.findViewById(R.id.label))).setOnCreateContextMenuListener(null);
	}
	
}
