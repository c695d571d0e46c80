/*
 * Sends a scene number to one KNX datapoint, using the scene-number DPT, when its button is
 * pressed or when SCENE_ACTION arrives through executeAction. The stored number mScene counts from
 * 1 and defaults to -1 for unset. It is saved as an XML attribute or JSON field and edited in the
 * creation fragment. That fragment can also capture a scene from a received bus message and
 * convert it to the 1-based count. Incoming datapoint updates are ignored, so the control only
 * transmits.
 */
package biz.drameza.bluehome.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.ActionSet;
import biz.drameza.bluehome.datapoint.DatapointDescriptor;
import biz.drameza.bluehome.datapoint.JKnxDatapoint;
import biz.drameza.bluehome.datapoint.KNXMessage;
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

import tuwien.auto.calimero.dptxlator.DPTXlatorSceneNumber;
import tuwien.auto.calimero.exception.KNXFormatException;

/**
 * 
 * This class maps a scene control to a datapoint. The datapoint dpt is
 * hardcoded to the scene number DPT.
 * When a scene is activated, the configured scene number minus 1 is send to the configured
 * datapoint (scene button 1 will send scene 0)
 *
 */
public class Scene extends BasicControl {

	@Expose @SerializedName("type")
	public static final String TYPE = "Scene";

	public static final int icon = R.drawable.scene_60;
	private static final int SceneDpt = 0;
	private static final String ATTR_SCENE_NR = "scene_nr"; // do not change!
	
	/**
	 * Action code both registered by generateActionSet and dispatched by executeAction.
	 */
	public static final int SCENE_ACTION = 600;

	/**
	 * Counts from 1 in the UI; -1 means no number has been entered, and the creation field stays
	 * blank for negative values.
	 */
	@Expose @SerializedName("scenenr")
	private short mScene = -1;

	public Scene() {
		super(R.string.new_scene);
	}

	@Override
	protected void initDatapointDescriptors() {
		DatapointDescriptor sceneDesc;
		try {
			// The control only sends, so the status field is hidden. If the constructor throws, no
			// descriptor is registered and sceneAction finds nothing to send to.
			sceneDesc = new DatapointDescriptor(new DPTXlatorSceneNumber(DPTXlatorSceneNumber.DPT_SCENE_NUMBER),
					"device_dpt", R.string.addresses, SceneDpt);
			sceneDesc.hideStatusField();
			dpts.put(SceneDpt, sceneDesc);
		} catch (KNXFormatException e1) {
			// This should never happen
		}
	}

	@Override
	protected void doSave(Element control) {
		control.setAttribute(ATTR_SCENE_NR, ""+mScene);
		super.doSave(control);
	}

	@Override
	public void doLoad(Node control) throws XPathExpressionException {
		try {
			// A missing attribute or unparsable text is silently ignored, leaving mScene
			// unchanged; super.doLoad runs either way.
			mScene = Short.decode(control.getAttributes().getNamedItem(ATTR_SCENE_NR).getNodeValue());
		} catch (Exception e) {
		}
		super.doLoad(control);
	}
	
	public short getSceneNumber() {
		return mScene;
	}

	public void setSceneNumber(short sceneNbr) {
		mScene = sceneNbr;
	}
	
	/**
	 * Sends the scene as DPT to the configured datapoint. 
	 */
	private void sceneAction() {
		// Without a bound datapoint nothing is sent. Otherwise the value is sent as text, for
		// example mScene 5 goes out as "4".
		JKnxDatapoint dp = dpts.get(SceneDpt).getDatapoint();
		if (dp != null) {
			dp.sendValue("" + (mScene-1), getLogLabel());
		}
	}
	
	@Override
	public void datapointUpdated(JKnxDatapoint dp) {
		// nothing to do here
	}

	@Override
	public void updateView() {
		// nothing to do here
	}
	
	@Override
	public void executeAction(int action, String param) {
		// The param argument is unused; unknown codes are only logged.
		switch(action) {
		case SCENE_ACTION:
			sceneAction();
			break;
		default:
			Log.e("Unknown action call received: "+action);
		}
	}

	@Override
	public ActionSet generateActionSet(Context c) {
		// Offers exactly one action, triggering the scene.
		ActionSet as = new ActionSet(c);
		as.addAction(new ActionSet.Action(R.string.set_scene, SCENE_ACTION, null));
		return as;
	}
	
	@Override
	public void prepareView(View controlView) {
		setView(controlView);
		// Clicks on the scene button send immediately, and its context menu listener is cleared.
		LinearLayout btn = (LinearLayout) controlView.findViewById(R.id.sceneBtn);
		setLabel(getLabel());
		btn.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v) {
		    	sceneAction();
		    }
		});
		// reset context menu listener
		btn.setOnCreateContextMenuListener(null);
	}

	@Override
	public int getIcon() {
		return icon;
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public int getPageLayout() {
		return R.layout.control_page_scene;
	}

	/**
	 * Adapts java scene type to json
	 * 
	 */
	public static class SceneGsonAdapter implements JsonDeserializer<Scene> {

		@Override
		public Scene deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			// Shared fields come from the BasicControl deserializer. A non-Scene result fails on
			// the implicit cast to Scene.
			Scene scene = context.deserialize(json, BasicControl.class);
			JsonObject obj = json.getAsJsonObject();
			
			try {
				// A missing "scenenr" makes obj.get return null; the exception is logged and the
				// scene keeps whatever the base deserialization produced.
				scene.mScene = obj.get("scenenr").getAsShort();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Error obtaining scene nr from json.");
			}
			
			return scene;
		}
	}
	
	@Override
	public Scene.NewControlFragment getNewControlFragment(String jsonDevice, OnControlEditedListener listener) {
		NewControlFragment f = new Scene.NewControlFragment();
    	f.mDeviceJson = jsonDevice;
    	f.mOnControlEditedListener = listener;
    	return f;
	}

	public static class NewControlFragment extends BasicControl.NewControlFragment {
		protected EditText etSceneNr;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			if (newDevice == null) return null;
			
			View v = inflater.inflate(R.layout.control_create_scene, container, false);
			doBasicViewSetup(v);

	        // The base fragment's textWatcher reacts to edits of the scene number.
	        etSceneNr = (EditText)v.findViewById(R.id.sceneNr);
	        if (((Scene)newDevice).getSceneNumber() >= 0)
	        	etSceneNr.setText(""+((Scene)newDevice).getSceneNumber());
	        etSceneNr.addTextChangedListener(textWatcher);
	        
	        doAddressFieldSetup();
	        doTestDeviceSetup();
			return v;
		}

		@Override
		public void onDoneClick(KNXMessage inputMessage1, KNXMessage inputMessage2, int messageNr) {
			DatapointDescriptor dpt;

			// Find out, if devices are different
			String device1 = "";
			String device2 = "";
			if (inputMessage1 != null) {
				device1 = inputMessage1.getDestination().toString();
			}
			if (inputMessage2 != null) {
				device2 = inputMessage2.getDestination().toString();
			}

			// messageNr selects which descriptor receives the captured addresses; only SceneDpt is
			// registered by this control.
			dpt = newDevice.dpts.get(messageNr);
			if (dpt.mainAssist && !device1.equals("")) {
				dpt.etMain.setText(device1);
				// The received ASDU is loaded first so getSceneNumber returns the captured scene,
				// counted from 0 on the bus and from 1 in the field. refreshTestDevice then parses
				// that text.
				dpt.getDPTXlator().setData(inputMessage1.getASDU());
				etSceneNr.setText("" + (((DPTXlatorSceneNumber) dpt.getDPTXlator()).getSceneNumber() + 1));
			}
			if (dpt.statusAssist && !device2.equals("")) {
				dpt.etStatus.setText(device2);
			}
			// Validates with messages shown, so a captured or typed number that cannot be parsed
			// is reported.
			refreshTestDevice(true);
		}

	    @Override
	    public boolean refreshTestDevice(boolean showFault) {
	    	// Empty text fails with a message. Otherwise Short.decode parses it, accepting decimal
	    	// or hex such as "0x0C" giving 12. The value is stored on the device before
	    	// super.refreshTestDevice runs, and text outside the short range is rejected as
	    	// invalid.
	    	String strval = etSceneNr.getText().toString().trim();
	    	short sceneNr = -1;
	    	if (strval.equalsIgnoreCase("")) {
	    		if (showFault)
	    			Toast.makeText(MyApplication.getAppContext(), R.string.scene_number_should_not_be_empty, Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    	try {
	    		sceneNr = Short.decode(strval);
	    		((Scene)newDevice).setSceneNumber(sceneNr);
	    	} catch (NumberFormatException e) {
	    		if (showFault)
	    			Toast.makeText(MyApplication.getAppContext(), R.string.invalid_scene_number, Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    	// scene number is good, continue
	    	return super.refreshTestDevice(showFault);
	    }
	}

	@Override
	public int getFloorLayout() {
		return 0;
	}

	@Override
	public String getLogLabel() {
		return "Scene";
	}

}
