package biz.drameza.bluehome.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.XMLUtils;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.ActionSet;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.datapoint.DatapointCollection;
import biz.drameza.bluehome.datapoint.DatapointDescriptor;
import biz.drameza.bluehome.datapoint.JKnxDatapoint;
import biz.drameza.bluehome.datapoint.KNXMessage;
import biz.drameza.bluehome.fragments.DatapointAssistentDialogFragment;
import biz.drameza.log.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tuwien.auto.calimero.dptxlator.DPTXlator;

public abstract class BasicControl extends Control
{	

	/**
	 * <code>dpts</code> is the Map containing all the DatapointDescriptors defined for a particular Control.
	 * It is declared @Expose and is thus serialized.
	 */
	@Expose
	protected HashMap<Integer, DatapointDescriptor> dpts;

	
	public BasicControl(int id){
		super(id);
		dpts = new HashMap<Integer, DatapointDescriptor>();

		// This runs inside the constructor, before any subclass field initializers, so an override
		// may rely only on dpts, which must already exist. Each subclass fills the map here, and
		// the deserializer and doLoad then walk exactly these descriptors.
		initDatapointDescriptors();
	}
	
	/**
	 * <code>initDatapointDescriptors()</code> is where each Control adds the <code>DatapointDescriptor</code>s it needs 
	 * to represent each <code>JKnxDatapoint</code> it controls to the <code>dpts</code> Map. 
	 * 
	 * @see DatapointDescriptor
	 */
	protected abstract void initDatapointDescriptors();
	
	/**
	 * <code>onDeviceCreated()</code> will be called when a new Control is actually created, once 
	 * all <code>JKnxDatapoints</code> have been set up properly. It may be used by subclasses to, for
	 * example, tell the KNX bus to ask each device for its actual status.
	 */
	@Override
	public void onDeviceCreated(){}
	
	@Override
	public DPTXlator getMainDPTXlator(){ return null; }
	
	@Override
	public ActionSet generateActionSet(Context context){ return null; }
	
	@Override
	@SuppressWarnings("javadoc")
	public void setLabel(String label){
		// The label changes even when no view is shown. A missing or mistyped label view is only
		// logged, never rethrown.
		super.setLabel(label);
		try{
			if (activeView != null)
				((TextView)activeView.findViewById(R.id.label)).setText(this.label);
		}catch (Exception e){
			Log.i("control", "Tried to set label for non-existing TextView");
		}
	}
	
	public static class BasicControlGsonAdapter implements JsonDeserializer<BasicControl>{
	  public BasicControl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			  throws JsonParseException{

		final JsonObject jObject = json.getAsJsonObject();
		String iLabel = jObject.get("label").getAsString();
		String iType = jObject.get("type").getAsString();

		try {
			String className = Control.getTypes().get(iType);
			if (className == null){
				Log.e("control", "Unrecognized device type: " + iType + " for device name " + iLabel);
				return null;
			}
			
			Class<?> cl = Class.forName(className);
			// newInstance needs a public no-argument constructor. It runs
			// initDatapointDescriptors, so the loop below walks the descriptors the class
			// declares; JSON entries under other keys are ignored.
			BasicControl control = (BasicControl)cl.newInstance();

			JsonObject dptsJObject = jObject.get("dpts").getAsJsonObject();
			
			Iterator<DatapointDescriptor> dpts_i = control.dpts.values().iterator();
			while (dpts_i.hasNext()){
				DatapointDescriptor dpt = dpts_i.next();
				Integer dptID = dpt.id;
				
				// Keys in the JSON "dpts" object are the descriptor ids as strings. A missing key,
				// a wrong shape or a failed parse all fall back to a fresh datapoint of the
				// descriptor's DPT, so every descriptor leaves here with a datapoint.
				try{
					dpt.setDatapoint(
					(JKnxDatapoint) context.deserialize(
							dptsJObject.get(dptID.toString()).getAsJsonObject().get("datapoint").getAsJsonObject(), JKnxDatapoint.class));
				}catch (Exception e){
					//Failure to deserialize the datapoint: create a new datapoint instead
					dpt.setDatapoint(new JKnxDatapoint(dpt.getDPT().getID()));
				}
				// Registering the control lets the datapoint push value changes to it.
				dpt.getDatapoint().addControl(control);
			}
			
			return control;
		}catch (ClassNotFoundException e) {
			Log.e("control", "Unrecognized device type: " + iType + " for device name " + iLabel);
		}catch (InstantiationException e) {
			e.printStackTrace();
		}catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	  }
	}
	
	/**
	 * This implementation is meant to be overridden by subclasses for tuning
	 * and other additional processing steps.
	 * 
	 * @see biz.drameza.bluehome.control.Control#doLoad(org.w3c.dom.Node)
	 */
	public void doLoad(Node node) throws XPathExpressionException{
		
		Iterator<DatapointDescriptor> dpt_i = dpts.values().iterator();
		while (dpt_i.hasNext()){
			DatapointDescriptor descriptor = dpt_i.next();
			
			// The descriptor's tag is evaluated as an XPath relative to this control's node.
			// doSave writes one child element per descriptor under that tag name with a "uid"
			// attribute, which is what this reads back.
			Node dptNode = (Node) XPathFactory.newInstance().newXPath().evaluate(descriptor.getTag(), node, XPathConstants.NODE);
			
			if (dptNode != null){
				//Datapoint found: read its uid
				String stringuid = dptNode.getAttributes().getNamedItem("uid").getNodeValue();
				
				// Does this datapoint already exists?
				JKnxDatapoint dpt = DatapointCollection.getCollection().getDatapoint(stringuid);
				
				if (dpt == null){
					//Datapoint does not exist: create it
					dpt = new JKnxDatapoint(UUID.fromString(stringuid), descriptor.getDPT().getID());
					DatapointCollection.getCollection().add(dpt);
				}
				descriptor.setDatapoint(dpt);
			}else{
				// A missing tag still gets a fresh datapoint that is added to the collection, so
				// after doLoad every descriptor has one. Only mandatory descriptors log the gap.
				descriptor.setDatapoint(new JKnxDatapoint(descriptor.getDPT().getID()));
				DatapointCollection.getCollection().add(descriptor.getDatapoint());
				if (descriptor.mandatory){
					Log.e(getTypeName(), "Missing datapoint in config file: " + descriptor.getTag());
				}
			}
			descriptor.getDatapoint().addControl(this);
		}
	}
	
	/**
	 * Asks the KNX bus for the values of all datapoints that are not up to date.
	 * 
	 * @return the number of datapoints whose value was requested
	 */
	public int readValues(){
		int returned = 0;
		Iterator<DatapointDescriptor> descriptors = dpts.values().iterator();
		while (descriptors.hasNext()){
			
			DatapointDescriptor descriptor = descriptors.next(); 
			
			JKnxDatapoint dpt = descriptor.getDatapoint();
			
			// Only datapoints that are not up to date count toward the return value. The else
			// branch also runs when the descriptor has no datapoint, and then passes null to
			// datapointUpdated.
			if (dpt != null && ! dpt.isUpToDate()){
				//KNX address exists: ask the KNX bus for the current value
				dpt.readValue(getLogLabel());
				returned ++;
			}else{
				//KNX address already up to date: set frontend label directly
				datapointUpdated(dpt);
			}
		}
		return returned; 
	}
	
	/**
	 * Same split as readValues, but stale datapoints are returned for the caller to read instead
	 * of being read here. Up-to-date ones still update the view immediately.
	 */
	public ArrayList<JKnxDatapoint> getDatapointsToUpdate(){
		ArrayList<JKnxDatapoint> returned = new ArrayList<JKnxDatapoint>();
		Iterator<DatapointDescriptor> descriptors = dpts.values().iterator();
		while (descriptors.hasNext()){
			
			DatapointDescriptor descriptor = descriptors.next(); 
			
			JKnxDatapoint dpt = descriptor.getDatapoint();
			
			if (dpt != null && ! dpt.isUpToDate()){
				//KNX address exists: it needs to be read from the KNX bus
				returned.add(dpt);
			}else{
				//KNX address already up to date: set frontend label directly
				datapointUpdated(dpt);
			}
		}
		return returned; 
	}
	
	@Override
	public void executeAction(int actionID, String value){}
	
	public void detachDatapoints(){
		Iterator<DatapointDescriptor> dpt_i = dpts.values().iterator();
		while (dpt_i.hasNext()){
			DatapointDescriptor dpt = dpt_i.next();
			// This reverses the addControl made in doLoad or in the deserializer, and expects
			// every descriptor to hold a datapoint.
			dpt.getDatapoint().removeControl(this);
		}
	}
	

	/**
	 * This implementation may be overridden by subclasses for tuning and
	 * possible additional processing steps.
	 * 
	 * @see biz.drameza.bluehome.control.Control#doSave(org.w3c.dom.Element)
	 */
	protected void doSave(Element toElem){
		
		Iterator<DatapointDescriptor> dpt_i = dpts.values().iterator();
		while (dpt_i.hasNext()){
			DatapointDescriptor dpt = dpt_i.next();
			JKnxDatapoint datapoint = dpt.getDatapoint();
		
			// Descriptors without a datapoint write no element, so the next doLoad gives them a
			// fresh one.
			if (datapoint != null){
				Element dptNode = Config.getConfigDocument().createElement(dpt.getTag());
				dptNode.setAttribute("uid", datapoint.getUID().toString());
				toElem.appendChild(dptNode);
				Log.i("BASICCONTROL", XMLUtils.NodeToString(toElem));
				datapoint.saveNode();
			}else{
				if (dpt.mandatory)
					Log.e(getTypeName(), "Save failed: Missing mandatory datapoint: " + dpt.getTag());
			}
		}
	}

	@Override
	public void addPreferences(PreferenceScreen screen, Context context){
	}
	
	public Collection<DatapointDescriptor> getDatapointDescriptors(){
		// HashMap.values() is a live view backed by dpts, so removing through it removes
		// descriptors from the control.
		return dpts.values();
	}
	
	/**
	 * 
	 * @param id key of the {@link DatapointDescriptor} whose {@link JKnxDatapoint} status changed
	 */
	public void updateViewBackgroundOnly(int id){
		if (activeView != null){
			LinearLayout background = (LinearLayout) activeView.findViewById(R.id.background);
			// id must be a key of dpts; get returns null for an unknown id.
			JKnxDatapoint dpt = dpts.get(id).getDatapoint();
			
			// We set background to a wide Corner if a datapoint is missing or still being queried
			// (indicated by the isUpToDate flag being false)
			if (dpt != null && dpt.isUpToDate())
				background.setBackgroundResource(R.drawable.btn_default_normal_holo_dark);
			else
				background.setBackgroundResource(R.drawable.btn_default_normal_holo_dark_corner);
		}
	}
	
	public Intent newIntent(Context packageContext){
		return new Intent(packageContext, NewControlActivity.class);
	}

	/**
	 * An activity class to edit this BasicControl in a new layout
	 */
	public static class NewControlActivity extends FragmentActivity{

		/**
		 * <code>mControl</code> is the control that this <code>Activity</code> was launched to edit.
		 */
		private Control mControl;
		
		@Override
		protected void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);

			// On three-pane layouts the editor runs as a fragment inside the main layout (Cancel
			// and Create pop the back stack there), so this activity closes itself.
			if (getResources().getBoolean(R.bool.has_three_panes)){
				finish();
				return;
			}
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			String controlJSON = null;
			if (savedInstanceState != null && savedInstanceState.getString("controljson") != null)
				controlJSON = savedInstanceState.getString("controljson");
			else if (getIntent().getExtras() != null && getIntent().getExtras().getString("controljson") != null)
				controlJSON = new String(getIntent().getExtras().getString("controljson"));
			else{
				Log.e("basiccontrol", "NewControlActivity created without access to json representation of object to edit");
				Toast.makeText(this, "Error retrieving device details. Quitting editor.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			mControl = Control.deserializeFromJson(controlJSON);

			if (mControl == null){
				Toast.makeText(this, "Error retrieving device details. Quitting editor.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// After recreation the fragment manager restores the fragment under TAG, so a second
			// one is only added when none is found.
			NewControlFragment newControlFragment = (NewControlFragment)
		            getSupportFragmentManager().findFragmentByTag(NewControlFragment.TAG);
			
			if (newControlFragment == null){
		        // Create a new Fragment to be placed in the activity layout
				newControlFragment = mControl.getNewControlFragment(controlJSON, null);

				// Add the fragment to the activity's content view
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, newControlFragment, NewControlFragment.TAG).commit();
			}
		}
		
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState){
			super.onSaveInstanceState(savedInstanceState);
		}
	}
	
	/**
	 * A fragment that represents the view and customization options 
	 * when creating a new device of this type. 
	 */
	public static class NewControlFragment extends Fragment implements DatapointAssistentDialogFragment.DatapointAssistentDialogListener{

		/**
		 * <code>TAG</code> is a <code>public static String</code> used as
		 * the <code>Fragment</code>'s handler in the calling <code>Activity</code>
		 * or <code>Fragment</code>.
		 */
		public static final String TAG = "NewControlFragment";
		
		/**
		 * <code>newDevice</code> is the device being edited.
		 */
		protected BasicControl newDevice;

		/**
		 * <code>etLabel</code> is the <code>EditText</code> used to set the device label.
		 */
		protected EditText etLabel;

		/**
		 * <code>addressesPlaceholder</code> is the <code>LinearLayout</code> in
		 * which each custom <code>DatapointDescriptor</code>'s <code>EditText</code>s
		 * are placed.
		 */
		protected LinearLayout addressesPlaceholder;

		/**
		 * <code>testPlaceholder</code> is the <code>LinearLayout</code> in
		 * which this instance's <code>newDevice</code> view is placed.
		 */
		protected LinearLayout testPlaceholder;

		protected Control.OnControlEditedListener mOnControlEditedListener;
		
		/**
		 * When recreating the <code>Fragment</code>, we give 
		 * it a serialized JSON representation of the edited <code>Control</code>.
		 * after deserialization, the resulting object will be saved into the 
		 * {@link biz.drameza.bluehome.control.BasicControl.NewControlFragment#newDevice newDevice} variable.
		 */
		public String mDeviceJson;
		
		protected TextWatcher textWatcher = new TextWatcher() { 
			@Override
			public void  afterTextChanged(Editable s){
				// Every keystroke in the label or an address field reapplies everything without
				// toasts. This also rebuilds the datapoints and issues a bus read for each one.
				refreshTestDevice(false);
			}
			@Override
			public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void  onTextChanged(CharSequence s, int start, int before, int count){}
		}; 
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState){
			
			super.onCreateView(inflater, container, savedInstanceState);
			
			if (mDeviceJson == null){
				if (savedInstanceState != null && savedInstanceState.getString("controljson") != null)
					mDeviceJson = savedInstanceState.getString("controljson");
			}
			
			// newDevice is rebuilt from JSON on every view creation, so edits apply to this copy
			// until Create stores it through ControlCollection.updateControl.
			newDevice = (BasicControl) Control.deserializeFromJson(mDeviceJson);

			if (newDevice == null){
				Toast.makeText(getActivity(), "Error retrieving device details. Quitting editor.", Toast.LENGTH_SHORT).show();
				getActivity().finish();
				return null;
			}
			// This base implementation returns no view; subclasses inflate their own layout and
			// call the setup helpers.
			return null;
		}
		
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState){
			// The edited state is serialized so label and address changes survive recreation,
			// which reads "controljson" back in onCreateView.
			if (newDevice != null)
				savedInstanceState.putString("controljson", newDevice.serializeToJson());
			
			super.onSaveInstanceState(savedInstanceState);
		}

		/**
		 * Set the {@link biz.drameza.bluehome.control.Control.OnControlEditedListener} this
		 * <code>NewControlFragment</code> will notify when edits are completed.
		 * @param ocel the <code>Control.OnControlEditedListener</code> to register
		 */
		public void setOnControlEditedListener(Control.OnControlEditedListener ocel){
			mOnControlEditedListener = ocel;
	    }
		
		/**
		 * A utility method
		 * @param container the <code>ViewGroup</code> in which to hide the status <code>EditText</code> 
		 */
		public void hideStatusField(View container){
			EditText etStatus;
			etStatus = (EditText) container.findViewById(R.id.status_address);
			if (etStatus != null)
				etStatus.setVisibility(View.GONE);
		}
		
		/**
		 * A utility method
		 * @param container the <code>ViewGroup</code> in which to hide the main address <code>EditText</code> 
		 */
		public void hideMainField(View container){
			EditText etMain;
			etMain = (EditText) container.findViewById(R.id.main_address);
			if (etMain != null)
				etMain.setVisibility(View.GONE);
		}

		/**
		 * A utility method
		 * @param container the <code>ViewGroup</code> in which to hide the main assistant button
		 */
		public void hideAssistButton(View container){
			ImageView assist;
			assist = (ImageView) container.findViewById(R.id.btn_assist);
			if (assist != null)
				assist.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Set up the basic <code>EditText</code> setup
		 * @param basicView the <code>View</code> used for the basic setup <code>LinearLayout</code>
		 */
		public void doBasicViewSetup(View basicView){
			testPlaceholder = (LinearLayout) basicView.findViewById(R.id.test_device);
			addressesPlaceholder = (LinearLayout) basicView.findViewById(R.id.addresses);
			
			//Title
			etLabel = (EditText) basicView.findViewById(R.id.label);
			((TextView)basicView.findViewById(R.id.title)).setText(newDevice.getTypeName());
			
			//Set label
			etLabel.setText(newDevice.getLabel());
			// The listener is attached after setText, so filling in the current label does not
			// trigger a refresh before the address fields exist.
			etLabel.addTextChangedListener(textWatcher);

			//Set click listener for "Cancel" button
			((Button)basicView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					newDevice.clearView();

					if (getResources().getBoolean(R.bool.has_three_panes))
						getActivity().getSupportFragmentManager().popBackStack();
					else
						getActivity().finish();
				}
			});
			
			//Set click listener for "Create" button
			((Button)basicView.findViewById(R.id.btn_create)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Only a refresh in which every datapoint could be created saves the device. A
					// blank label alone does not block it.
					if (refreshTestDevice(true)){
						newDevice.saveNode();

						//Also add the new datapoints to the global datapoint collection, before
						//updateControl may load the device back from the config and look them up
						Iterator<DatapointDescriptor> i = newDevice.dpts.values().iterator();
						while (i.hasNext()){
							DatapointDescriptor d = i.next();
							
							DatapointCollection.getCollection().add(d.getDatapoint());
							d.clearEditTexts();
						}
						ControlCollection.updateControl(newDevice, 
								new ControlCollection.ControlNameComparator());
						
						newDevice.clearView();
						
						newDevice.onDeviceCreated();

						// This block determines whether we should go back
						// to a 3-pane layout (for tablets in landscape mode),
						// or whether we should resume the previous activity
						if (getResources().getBoolean(R.bool.has_three_panes)){
							if (mOnControlEditedListener != null)
								mOnControlEditedListener.onControlEdited(newDevice);

							// We return to the 3-pane layout
							getActivity().getSupportFragmentManager().popBackStack();
						}else{
							if (mOnControlEditedListener != null)
								mOnControlEditedListener.onControlEdited(newDevice);

							// Else, we return to the main activity
							getActivity().finish();
						}
					}
				}
			});
		}
		
		/**
		 * Handle the addition of custom <code>EditText</code>s to the
		 * addresses placeholder for each
		 * {@link DatapointDescriptor DatapointDescriptor}
		 * declared for this Control's {@link biz.drameza.bluehome.control.BasicControl#dpts Control}.
		 */
		public void doAddressFieldSetup(){
			// Fields appear in HashMap iteration order of the descriptor ids, not in the order
			// initDatapointDescriptors added them.
			Iterator<DatapointDescriptor> i = newDevice.dpts.values().iterator();
			while(i.hasNext()){
				final DatapointDescriptor d = i.next();
				
				final View addressView = getActivity().getLayoutInflater().inflate(R.layout.control_create_addresses, addressesPlaceholder, false);
				
				final TextView caption = (TextView) addressView.findViewById(R.id.caption);
				// A negative caption resource id means the descriptor has no caption.
				if (d.getCaptionResId() < 0)
					caption.setVisibility(View.GONE);
				else
					caption.setText(d.getCaptionResId());
				
				// etMain and etStatus are assigned only for shown fields. Every later use is
				// guarded by the same hide flags, and onDoneClick relies on mainAssist and
				// statusAssist implying a shown field.
				if (d.hideMainField)
					hideMainField(addressView);
				else
					d.etMain = (EditText) addressView.findViewById(R.id.main_address);
				
				if (d.hideStatusField)
					hideStatusField(addressView);
				else
					d.etStatus = (EditText) addressView.findViewById(R.id.status_address);
				
				//If a KNX bus needs to be listened to for group address assistance...
				if (d.assistRequired())
					((ImageView) addressView.findViewById(R.id.btn_assist)).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							DatapointAssistentDialogFragment fragment = new DatapointAssistentDialogFragment();

							// The descriptor id travels through the dialog and comes back as
							// dialogId in onDoneClick, where it is the key into dpts.
							fragment.setDatapointAssistentDialogListener(NewControlFragment.this, d.id);

							fragment.setDatapointTypes(d.getDPTXlator(), d.getDPTXlator());
							fragment.setMinimumValue(d.minValue);

							if (! d.statusAssist)
								fragment.disableStatus();

							if (! d.mainAssist)
								fragment.disableMain();

							fragment.show(getFragmentManager(), "dialog");
						}
					});
				else
					hideAssistButton(addressView);
				
				JKnxDatapoint datapoint = d.getDatapoint();

				if (! d.hideMainField){
					if (datapoint != null)
						d.etMain.setText(datapoint.isStatusReceiver() ? "" : datapoint.getMainAddress().toString());

					d.etMain.addTextChangedListener(textWatcher);
				}
				if (! d.hideStatusField){

					if (datapoint != null)
						d.etStatus.setText(datapoint.getStatusAddress() == null ? "" : datapoint.getStatusAddress().toString());

					d.etStatus.addTextChangedListener(textWatcher);
				}
				addressesPlaceholder.addView(addressView);
			}
		}
		
		/**
		 * Places either a new or a pre-existing <code>View</code> in the
		 * {@link biz.drameza.bluehome.control.BasicControl.NewControlFragment#testPlaceholder testPlaceholder} <code>LinearLayout</code>
		 */
		public void doTestDeviceSetup(){
			// A reused view is removed from its old parent first, because Android throws
			// IllegalStateException when a view that already has a parent is added elsewhere.
			if (newDevice.getView() == null){
				Log.i("NewControlFragment", newDevice.getLabel() + " created new view");
				View testView = getActivity().getLayoutInflater().inflate(newDevice.getPageLayout(), testPlaceholder, false);
				newDevice.prepareView(testView);
				testPlaceholder.addView(testView);
			}else{
				Log.i("NewControlFragment", newDevice.getLabel() + " recycled old view, parent " + newDevice.getView().getParent());
				((ViewGroup)newDevice.getView().getParent()).removeView(newDevice.getView());
				testPlaceholder.addView(newDevice.getView());
			}
			refreshTestDevice(false);
		}
		
		/**
		 * Refreshes the test device view and applies the entered label and
		 * addresses to the edited device.
		 * 
		 * @param toastErrors set to <code>true</code> to show a <code>Toast</code> if label or datapoints could not be updated.
		 * @return <code>true</code> if all datapoints could be created
		 */
		public boolean refreshTestDevice(boolean toastErrors){
			newDevice.updateView();
			
			String enteredLabel = etLabel.getText().toString().trim();
			// A blank label shows the create_control string in the preview. It toasts only when
			// asked and does not change the return value.
			if (enteredLabel.equalsIgnoreCase("")){
				if (toastErrors)
					Toast.makeText(MyApplication.getAppContext(), R.string.label_should_not_be_empty, Toast.LENGTH_SHORT).show();
				
				enteredLabel = MyApplication.getAppContext().getString(R.string.create_control);
			}
			newDevice.setLabel(enteredLabel);
			
			return updateDatapoints(toastErrors);
		}
		
		/**
		 * Implementation for DatapointAssistentDialogFragment.DatapointAssistentDialogListener.onDoneClick
		 * @see biz.drameza.bluehome.fragments.DatapointAssistentDialogFragment.DatapointAssistentDialogListener#onDoneClick(biz.drameza.bluehome.datapoint.KNXMessage, biz.drameza.bluehome.datapoint.KNXMessage, int)
		 */
		@Override
		public void onDoneClick(KNXMessage mes, KNXMessage mes2, int dialogId){
			String mainName = "";
			String statusName = "";
			
			if (mes != null)
				mainName = mes.getDestination().toString();
			if (mes2 != null)
				statusName = mes2.getDestination().toString();
			
			DatapointDescriptor d = newDevice.dpts.get(dialogId);
			
			// An empty destination never overwrites a field, and only fields whose assist flag is
			// set are filled.
			if (d.mainAssist && ! mainName.equals("") )
				d.etMain.setText(mainName);
			
			if (d.statusAssist && ! statusName.equals(""))
				d.etStatus.setText(statusName);
			
			refreshTestDevice(false);
		}
		
		protected boolean updateDatapoints(boolean toastErrors){
			Log.i("NewControlFragment", "dpts size: " + newDevice.dpts.size());
			Iterator<DatapointDescriptor> i = newDevice.dpts.values().iterator();
			while(i.hasNext()){
				final DatapointDescriptor d = i.next();
				
				String mainName = "";
				String statusName = "";
				
				if (! d.hideMainField)
					mainName = d.etMain.getText().toString().trim();
				
				if (! d.hideStatusField)
					statusName = d.etStatus.getText().toString().trim();
				
				try {
					JKnxDatapoint dp;
					
					// An optional descriptor with both addresses empty passes true for both flags.
					// Otherwise each flag is the negation of that address's required setting.
					if (statusName.equals("") && mainName.equals("") && ! d.mandatory)
						dp = JKnxDatapoint.createDatapoint(mainName, statusName, d.getDPT(), true, true);
					else
						dp = JKnxDatapoint.createDatapoint(mainName, statusName, d.getDPT(), ! d.mainRequired, ! d.statusRequired);

					dp.addControl(newDevice);
					d.setDatapoint(dp);
				
					// New datapoints go only to the temp collection until the Create button copies
					// them into the global one.
					DatapointCollection.getTempCollection().add(dp);
					
					Log.e("NewControlFragment", "reading dpt value");
					dp.readValue(newDevice.getLogLabel());
				
				} catch (JKnxDatapoint.DatapointCreationException e) {
					if (toastErrors)
						Toast.makeText(MyApplication.getAppContext(), e.getStringId(), Toast.LENGTH_SHORT).show();
					
					// This stops at the first failing descriptor. Descriptors handled before it
					// already hold new datapoints, and those after it keep their previous ones.
					return false;
				}
			}
			
			return true;
		}

		@Override
		public void onDestroy(){
			// The view is cleared here as well as in Cancel and Create, so leaving by any other
			// path also detaches the device's view.
			if (newDevice != null)
				newDevice.clearView();
			super.onDestroy();
		}
	}
}
