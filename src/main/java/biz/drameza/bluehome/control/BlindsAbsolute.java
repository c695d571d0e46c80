/*
 * Positions KNX blinds to an absolute percentage and offers an optional stop command. Positions
 * 0–100 go out through an 8-bit scaling DPT. Incoming telegrams on the position datapoint are
 * decoded into the position field, which updateView copies to the seek bar and the percent text.
 * The automaton drives it with BLINDS_ACTION, whose parameter is a decimal string, and with
 * Blinds.STOP_ACTION. prepareView wires a label tap to stop and a seek-bar release to a position
 * send, then shows the datapoint's current value.
 */
package biz.drameza.bluehome.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

/* Controller for simple blinds with absolute position control and one stop address.
 */
public class BlindsAbsolute extends BasicControl {
   
	@Expose @SerializedName("type")
	public static final String TYPE = "Absolute Blinds";
	public static final int icon = R.drawable.blinds_absolute_60;
	
	/**
	 * Keys into dpts. The position descriptor is stored under 0 and the stop descriptor under 1.
	 */
	private static final int PositionDpt = 0;
	private static final int StopDpt = PositionDpt+1;

	/**
	 * 0xa8 is 168, which is apart from Blinds.STOP_ACTION (2), so the two cases in executeAction
	 * stay distinct.
	 */
	public static final int BLINDS_ACTION = 0xa8;

	public static final String LOGLABEL = "AbsBlinds";
	
	/**
	 * The last position decoded from the bus, on the 0–100 scale. It stays 0 until the first valid
	 * update.
	 */
	private int position = 0;
	
	public BlindsAbsolute() {
		super(R.string.new_blinds);
	}
	
	@Override
	protected void initDatapointDescriptors() {
		// Stop is optional and shows no status field. Position needs no status address and hides
		// its assist.
		try {
			//STOP
			DatapointDescriptor stop = new DatapointDescriptor(new DPTXlatorBoolean(DPTXlatorBoolean.DPT_START),
					"device_stop_dpt", R.string.stop_address, StopDpt);
			stop.hideStatusField();
			stop.setOptional();
			dpts.put(StopDpt, stop);
			//BLINDS POSITION
			DatapointDescriptor blinds = new DatapointDescriptor(new DPTXlator8BitUnsigned(
					DPTXlator8BitUnsigned.DPT_SCALING), "device_dpt", R.string.blinds_addresses, PositionDpt);
			blinds.statusRequired = false;
			blinds.hideAssist();
			dpts.put(PositionDpt, blinds);
		} catch (KNXFormatException e) {

		} 		
	}
	
	private void stopAction() {
		JKnxDatapoint stopAddr = dpts.get(StopDpt).getDatapoint();
		// Sends the same "stop" text as Blinds. Nothing is sent when no stop address is
		// configured.
		if (stopAddr != null) stopAddr.sendValue(Blinds.STOP, getLogLabel());
	}
	
	private void positionAction(int position) {
		JKnxDatapoint blindsAddr = dpts.get(PositionDpt).getDatapoint();
		// Values outside 0–100 are dropped without notice. For example, 40 sends "40" and 120
		// sends nothing.
		if (blindsAddr != null && position >= 0 && position <= 100) 
			blindsAddr.sendValue(""+position, getLogLabel());
	}
	
	@Override
	public void executeAction(int methodId, String param) {
		switch(methodId) {
		// param must be a decimal integer string such as "60", because parseInt throws on anything
		// else. A parsed value outside 0–100 is then ignored by positionAction.
		case BLINDS_ACTION: positionAction(Integer.parseInt(param));break;
		case Blinds.STOP_ACTION: stopAction();break;
		default:
			Log.e("Unknown action call received: "+methodId);
		}		
	}

	@Override
	public ActionSet generateActionSet(Context ctx) {
		ActionSet set = new ActionSet(ctx);
		set.addAction(new ActionSet.Action(R.string.stop, Blinds.STOP_ACTION, null));
		// The seek bar parameter range 0–100 matches the range that positionAction accepts.
		set.addAction(new ActionSet.Action(R.string.set_position, BLINDS_ACTION, new SeekbarParam(0, 100)));
		return set;
	}
	
	public static class NewControlFragment extends BasicControl.NewControlFragment {
				
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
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
		NewControlFragment f = new NewControlFragment();
		f.mDeviceJson = deviceJson;
		f.mOnControlEditedListener = onControlEdited;
		return f;
	}

	public void updateView() {
		// Without an attached view, position is kept but nothing is drawn. The text shows the
		// value with a percent sign, for example "30%".
		if (activeView != null) {
			Log.i(TYPE, "setting blinds position to "+position);
			((SeekBar)(activeView.findViewById(R.id.positionSeeker))).setProgress(position);
			((TextView)(activeView.findViewById(R.id.position))).setText(""+position+"%");
			super.updateViewBackgroundOnly(PositionDpt); //TODO add color code for progress
		}
	}

	public static class BlindsAbsoluteGsonAdapter implements JsonDeserializer<BlindsAbsolute> {

		@Override
		public BlindsAbsolute deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			// Deserialization is delegated to BasicControl, and the result is cast to
			// BlindsAbsolute by the return type.
			return context.deserialize(json, BasicControl.class);
		}
		
	}

	@Override
	public void datapointUpdated(JKnxDatapoint datapoint) {
		// Only a non-null update that carries data and is the position datapoint changes position.
		// Other updates still refresh the background below.
		if (datapoint != null && datapoint.getCurrentASDU() != null) {
			try {
				if (datapoint.equals(dpts.get(PositionDpt).getDatapoint()) && datapoint != null && datapoint.getCurrentASDU() != null) {
					// The raw ASDU is loaded into the descriptor's translator, and
					// getValueUnsigned reads it back on the scaling DPT's 0–100 percent scale. If
					// the translator rejects the data, the exception is caught and position keeps
					// its old value.
					dpts.get(PositionDpt).getDPTXlator().setData(datapoint.getCurrentASDU());
					position = ((DPTXlator8BitUnsigned)dpts.get(PositionDpt).getDPTXlator()).getValueUnsigned();
					updateView();		
				}		
			} catch (KNXIllegalArgumentException e) {
			
			}
		}
		super.updateViewBackgroundOnly(PositionDpt);
	}

	@Override
	public String getLogLabel() {
		return LOGLABEL;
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
		return R.layout.control_page_blinds_absolute;
	}
	
	@Override
	public void prepareView(View v) {
		// Sets up the label and the seek bar. Because of the calls at the end, the view shows the
		// stored position as soon as it is prepared.
		setView(v);
		TextView tLabel = (TextView)(activeView.findViewById(R.id.label));
		tLabel.setText(getLabel());
		//clicking the label stops the blinds
		tLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopAction();
			}
		});
		//highlight the label while it is pressed
		tLabel.setOnTouchListener(new View.OnTouchListener() {
			// Returning false leaves the event unconsumed, so the click listener above still fires
			// and the label still sends stop.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Orange while pressed; white again on release or on a cancelled gesture.
					tLabel.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.holo_orange_light));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					tLabel.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.white));
				}
				return false;
			}
		});
		final SeekBar mySeeker = ((SeekBar)activeView.findViewById(R.id.positionSeeker));
		mySeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// A position is sent only when the finger lifts, so a whole drag produces one telegram
			// with the final value.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				positionAction(seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are snapped. The programmatic setProgress call reports fromUser
				// as false, so it does not re-enter this branch.
				if (fromUser) {
					// Integer division rounds down to a multiple of ten. For example, 47 becomes
					// 40 and 99 becomes 90; only 100 itself gives 100.
					int snapToValue = (progress/10)*10;
					seekBar.setProgress(snapToValue);
					((TextView)activeView.findViewById(R.id.position)).setText(""+snapToValue+"%");
				}
				
			}
		});
		((TextView)(activeView.findViewById(R.id.label))).setOnCreateContextMenuListener(null);
		// After reading values, the datapoint's current content is pushed through datapointUpdated
		// so the bar and text reflect it without waiting for a new telegram.
		readValues();
		datapointUpdated(dpts.get(PositionDpt).getDatapoint());
	}
	
}
