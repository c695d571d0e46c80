/*
 * Waits for group write telegrams on the bus and takes the first one that fits the main datapoint
 * type, then one that fits the status type, ticking a checkbox for each. mState moves from
 * WAITING_ON_MAIN to WAITING_ON_STATUS to READY. disableMain starts at the status step and
 * disableStatus skips it; both must be called before the view is built for their checkbox to be
 * hidden. Checkbox changes are posted to a Handler made in onCreate. Done passes the captured
 * messages and the assist id to the listener.
 */
package biz.drameza.bluehome.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.datapoint.KNXMessage;
import biz.drameza.bluehome.network.ConnectionListener;
import biz.drameza.bluehome.network.ConnectorProvider;
import biz.drameza.bluehome.network.NetworkMessage;
import biz.drameza.log.Log;

import tuwien.auto.calimero.dptxlator.DPTXlator;
import tuwien.auto.calimero.dptxlator.TranslatorTypes;

public class DatapointAssistentDialogFragment extends DialogFragment implements ConnectionListener {

	// listener notified when the user is done with the assistant
	public interface DatapointAssistentDialogListener {
		void onDoneClick(KNXMessage mainMsg, KNXMessage statusMsg, int assistId);
	}

	enum state {
		WAITING_ON_MAIN, WAITING_ON_STATUS, READY
	}

	CheckBox cbMain;
	CheckBox cbStatus;

	DPTXlator mMainDatapointType;
	DPTXlator mStatusDatapointType;
	int mAssistId;

	DatapointAssistentDialogListener mListener;
	private Handler handler;
	/**
	 * Stays -1 until setMinimumValue is called, and is only checked for types that are a byte or
	 * wider.
	 */
	int minValue = -1;

	boolean getMain = true;
	boolean getStatus = true;
	state mState = state.WAITING_ON_MAIN;

	KNXMessage mainMsg = null;
	KNXMessage statusMsg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		ConnectorProvider.getConnector().addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_assist_datapoint, null);
		this.cbMain = (CheckBox) v.findViewById(R.id.checkBox_main);
		this.cbStatus = (CheckBox) v.findViewById(R.id.checkBox_status);
		this.cbMain.setClickable(false);
		this.cbStatus.setClickable(false);
		if (!getMain)
			cbMain.setVisibility(View.GONE);
		if (!getStatus)
			cbStatus.setVisibility(View.GONE);

		Button doneBtn = (Button) v.findViewById(R.id.btn_done);
		doneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// notify listener
				mListener.onDoneClick(mainMsg, statusMsg, mAssistId);
				dismiss();
			}
		});

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	public void setDatapointAssistentDialogListener(DatapointAssistentDialogListener l, int assistId) {
		mListener = l;
		mAssistId = assistId;
	}

	public void setDatapointTypes(DPTXlator main, DPTXlator status) {
		mMainDatapointType = main;
		mStatusDatapointType = status;
	}

	public void setMinimumValue(int value) {
		this.minValue = value;
	}

	public void disableStatus() {
		this.getStatus = false;
	}

	public void disableMain() {
		this.getMain = false;
		// Starting in WAITING_ON_STATUS skips the main step.
		mState = state.WAITING_ON_STATUS;
	}

	@Override
	public void handleMessage(NetworkMessage msg) {

		int eventId = msg.getId();

		switch (eventId) {
		// Only KNX_IP_GRP_WRT is handled, and every other id is ignored.
		case NetworkMessage.CONNECTED:
			break;
		case NetworkMessage.KNX_IP_GRP_WRT: // message carrying a process event
			KNXMessage jMsg = new KNXMessage(msg.getProcessEvent());
			switch (mState) {
			case WAITING_ON_MAIN:
				// A match records the message and moves to WAITING_ON_STATUS, or straight to READY
				// when status is disabled.
				if (possibleMatch(mMainDatapointType, jMsg)) {
					mainMsg = jMsg;
					if (getStatus)
						mState = state.WAITING_ON_STATUS;
					else
						mState = state.READY;
					handler.post(new Runnable() {
						public void run() {
							cbMain.setChecked(true);
						}
					});
				}
				break;
			case WAITING_ON_STATUS:
				// need to make sure that main and status don't have same address!
				if (possibleMatch(mStatusDatapointType, jMsg)
						&& !(getMain && mainMsg.getDestination().equals(jMsg.getDestination()))) {
					statusMsg = jMsg;
					mState = state.READY;
					handler.post(new Runnable() {
						public void run() {
							cbStatus.setChecked(true);
						}
					});
				}
				break;
			// Once READY, all further telegrams are ignored.
			case READY:
				break;
			}

			break;
		}
	}

	private boolean possibleMatch(DPTXlator datapointType, KNXMessage jMsg) {
		// A message with a known type must have the same DPT ID, ignoring case. A message of
		// unknown type goes on to the value test.
		if (jMsg.knownDatapointType() && !datapointType.getType().getID().equalsIgnoreCase(jMsg.getDatapointType().toString()))
			return false;

		Log.i("ASSIST", "type size: " + datapointType.getTypeSize());
		Log.i("ASSIST", "msg value: " + jMsg.getNumberValue());
		Log.i("ASSIST", "dpt max size: " + maxValue(datapointType));

		// Types with a nonzero type size match any value at or above minValue. Size-0 types, which
		// fit in less than a byte, match values no larger than their encoded upper value. For
		// example, with minValue 5, a value of 3 fails a one-byte type.
		return (datapointType.getTypeSize() > 0 && jMsg.getNumberValue() >= minValue)
				|| (datapointType.getTypeSize() == 0 && jMsg.getNumberValue() <= maxValue(datapointType));
	}

	/**
	 * The largest value a type narrower than a byte carries: its DPT's upper value, encoded.
	 */
	private static int maxValue(DPTXlator type) {
		try {
			final DPTXlator t = TranslatorTypes.createTranslator(type.getType());
			t.setValue(type.getType().getUpperValue());
			// Encodes the upper value with a new translator and returns its first data byte. Any
			// failure gives -1.
			return t.getData()[0];
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters by the id that getListenerId returns, undoing the addListener call in
		// onCreate.
		ConnectorProvider.getConnector().removeListener(getListenerId());
	}

	@Override
	public String getListenerId() {
		return "DatapointAssistentDialogFragment";
	}

}
