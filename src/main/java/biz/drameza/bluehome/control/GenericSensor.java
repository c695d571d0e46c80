/*
 * Shows the value of one KNX datapoint, decoded by a Calimero translator picked from a main type
 * number and a DPT id, and lets the user choose that pair when creating the control. The pair
 * starts as main type 1 with "1.001" and a boolean switch translator. It is saved as XML
 * attributes or JSON fields and rebuilt into a translator by TranslatorTypes.createTranslator when
 * loaded. Bus updates enter through datapointUpdated, which loads the ASDU into the translator,
 * and updateView then writes the translator's text into the bound view.
 */
package biz.drameza.bluehome.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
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
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tuwien.auto.calimero.dptxlator.DPT;
import tuwien.auto.calimero.dptxlator.DPTXlator;
import tuwien.auto.calimero.dptxlator.DPTXlatorBoolean;
import tuwien.auto.calimero.dptxlator.TranslatorTypes;
import tuwien.auto.calimero.dptxlator.TranslatorTypes.MainType;
import tuwien.auto.calimero.exception.KNXException;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXIllegalArgumentException;

public class GenericSensor extends BasicControl {
	@Expose @SerializedName("type")
	public static final String TYPE = "Generic Sensor";
	public static final String LOGLABEL = "Sensor";

	/**
	 * Key of the only datapoint descriptor this control registers in dpts; every lookup below uses
	 * it.
	 */
	private static final int SensorDpt = 0;

	public static final int icon = R.drawable.sensor_60;

	// attribute names used in the xml file
	protected static final String ATTR_MAIN_TYPE = "main_type";
	protected static final String ATTR_DPT_TYPE = "dpt_type";

	@Expose @SerializedName("mainnumber")
	int mainNumber;
	@Expose @SerializedName("dptid")
	String dptId;
	/**
	 * While false, each main-type selection in the creation fragment reselects the sub type whose
	 * id equals dptId, so a stored DPT survives the rebuilt sub-type list.
	 */
	boolean subSet = false;

	public GenericSensor() {
		super(R.string.new_sensor);
	}

	@Override
	protected void initDatapointDescriptors() {
		// Starts from a boolean switch translator, so mainNumber and dptId are set to match it. If
		// the constructor throws, no descriptor is registered and both fields keep their Java
		// defaults.
		DatapointDescriptor dummy;
		try {
			dummy = new DatapointDescriptor(new DPTXlatorBoolean(DPTXlatorBoolean.DPT_SWITCH), "device_dpt",
					R.string.addresses, SensorDpt);
			dummy.hideMainField();
			dummy.hideAssist();
			dpts.put(SensorDpt, dummy);
			mainNumber = 1;
			dptId = "1.001";
		} catch (KNXFormatException e1) {
			// This should never happen
		}
	}

	@Override
	protected void doSave(Element control) {
		// Written as a plain decimal string; doLoad reads it back with Integer.decode, which also
		// accepts hex forms such as "0x9".
		control.setAttribute(ATTR_MAIN_TYPE, "" + mainNumber);
		control.setAttribute(ATTR_DPT_TYPE, dptId);
		super.doSave(control);
	}

	@Override
	public void doLoad(Node control) throws XPathExpressionException {
		try {
			// A missing attribute makes getNamedItem return null, and the resulting exception is
			// caught below like a bad number or unknown DPT. The descriptor then keeps its earlier
			// translator, and super.doLoad still runs.
			mainNumber = Integer.decode(control.getAttributes().getNamedItem(ATTR_MAIN_TYPE).getNodeValue());
			dptId = control.getAttributes().getNamedItem(ATTR_DPT_TYPE).getNodeValue();
			dpts.get(SensorDpt).setDPTXlator(TranslatorTypes.createTranslator(mainNumber, dptId));
		} catch (Exception e) {
			Log.e(TYPE, "Error loading DPT details from XML file.");
		}
		super.doLoad(control);
	}

	/*
	 * Updated Event received from Datapoint
	 * 
	 * @see biz.drameza.bluehome.control.BasicControl#datapointUpdated(biz.drameza.bluehome.datapoint.JKnxDatapoint)
	 */
	@Override
	public void datapointUpdated(JKnxDatapoint dp) {
		// With no datapoint or no ASDU yet, decoding is skipped, but updateView still runs so the
		// view reflects the current state.
		if ((dp != null) && (dp.getCurrentASDU() != null)) {
			DPTXlator dptTranslator = dpts.get(SensorDpt).getDPTXlator();
			try {
				dptTranslator.setData(dp.getCurrentASDU());
			} catch (KNXIllegalArgumentException i) {
				// this should never happen
			}
		}
		updateView();
	}

	@Override
	public void updateView() {
		// Nothing is drawn until a view is bound. The translator text is shown only for an
		// up-to-date datapoint; otherwise "---" is shown.
		if (activeView != null) {
			JKnxDatapoint dp = dpts.get(SensorDpt).getDatapoint();
			if ((dp != null) && dp.isUpToDate()) {
				DPTXlator dptTranslator = dpts.get(SensorDpt).getDPTXlator();
				Log.i(TYPE, "setting sensor value to " + dptTranslator.getValue());
				((TextView) activeView.findViewById(R.id.sensor_output)).setText(dptTranslator.getValue());
			}
			else {
				((TextView) activeView.findViewById(R.id.sensor_output)).setText("---");
			}
			super.updateViewBackgroundOnly(SensorDpt);
		}
	}

	@Override
	public void prepareView(View controlView) {
		// setView must come first because the following lines read activeView. The label's context
		// menu is removed, stored values are read, and the current datapoint is pushed through
		// datapointUpdated to draw the first value.
		setView(controlView);

		((TextView) activeView.findViewById(R.id.label)).setText(getLabel());
		((TextView) activeView.findViewById(R.id.label)).setOnCreateContextMenuListener(null);
		readValues();
		datapointUpdated(dpts.get(SensorDpt).getDatapoint());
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
		return R.layout.control_page_generic_sensor;
	}

	/**
	 * Reads the shared fields through the BasicControl deserializer, then adds the DPT pair. The
	 * generic call result is assigned to GenericSensor, so a different runtime type there fails
	 * with ClassCastException.
	 */
	public static class GenericSensorGsonAdapter implements JsonDeserializer<GenericSensor> {

		@Override
		public GenericSensor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			GenericSensor sensor = context.deserialize(json, BasicControl.class);
			JsonObject obj = json.getAsJsonObject();

			try {
				// A missing field makes obj.get return null, and the exception is logged and
				// swallowed. If only "dptid" is missing, mainNumber is already updated while dptId
				// and the translator are not.
				sensor.mainNumber = obj.get("mainnumber").getAsInt();
				sensor.dptId = obj.get("dptid").getAsString();
				sensor.dpts.get(SensorDpt)
						.setDPTXlator(TranslatorTypes.createTranslator(sensor.mainNumber, sensor.dptId));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TYPE, "Error getting main address or datapoint id from json");
			}

			return sensor;
		}
	}

	/*********************************************************************************************
	 * Helper classes for creating new device
	 **********************************************************************************************/

	/**
	 * A class used for presenting main address type in a dropdown list
	 */
	public static class MainTypeItem implements Comparable<MainTypeItem> {
		/**
		 * Wraps a Calimero main type for a spinner. Ordering uses the main number, for example
		 * main 1 before main 9, while equality uses the description.
		 */
		MainType myMainType;

		public MainTypeItem(MainType mainType) {
			myMainType = mainType;
		}

		@Override
		public String toString() {
			return myMainType.getDescription();
		}

		@Override
		public int compareTo(MainTypeItem other) {
			if (myMainType.getMainNumber() == other.myMainType.getMainNumber()) {
				return 0;
			}
			return myMainType.getMainNumber() > other.myMainType.getMainNumber() ? 1 : -1;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o instanceof MainTypeItem) {
				return ((MainTypeItem) o).myMainType.getDescription().equals(myMainType.getDescription());
			}
			return false;
		}

		/**
		 * gets a list of all main types to be displayed in a dropdown menu
		 * 
		 * @return a list of all main types sorted by main type number
		 */
		public static List<MainTypeItem> getAllMainTypes() {
			// Collects every main type TranslatorTypes reports and sorts the list ascending by
			// main number.
			List<MainTypeItem> res = new ArrayList<MainTypeItem>();
			for (MainType mt : (Iterable<MainType>) TranslatorTypes.getAllMainTypes().values()) {
				res.add(new MainTypeItem(mt));
			}
			Collections.sort(res);
			return res;
		}
	}

	/**
	 * A class used for presenting sub address types in a dropdown list
	 */
	public static class SubTypeItem implements Comparable<SubTypeItem> {
		/**
		 * Wraps a DPT for a spinner. Items sort and display as "id description", so they are
		 * ordered by the id text first.
		 */
		DPT mySubType;

		public SubTypeItem(DPT subType) {
			mySubType = subType;
		}

		@Override
		public String toString() {
			return mySubType.getID() + " " + mySubType.getDescription();
		}

		@Override
		public int compareTo(SubTypeItem other) {
			return this.toString().compareTo(other.toString());
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o instanceof SubTypeItem) {
				return ((SubTypeItem) o).mySubType.equals(mySubType);
			}
			return false;
		}

		/**
		 * gets a list of all sub types of a main type to be displayed in a dropdown menu
		 * 
		 * @return a list of all sub types sorted by their id and description
		 */
		public static List<SubTypeItem> getAllSubTypes(MainType mainType) {
			// A KNXException while listing sub types is printed, and the list collected so far is
			// returned unsorted, or empty if nothing was collected.
			List<SubTypeItem> res = new ArrayList<SubTypeItem>();
			try {
				for (DPT st : (Iterable<DPT>) mainType.getSubTypes().values()) {
					res.add(new SubTypeItem(st));
				}
				Collections.sort(res);
			} catch (KNXException e) {
				// should never happen
				e.printStackTrace();
			}
			return res;
		}
	}

	public static class NewControlFragment extends BasicControl.NewControlFragment {
		private Spinner spMainType;
		private Spinner spSubType;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			// newDevice comes from the base class setup; when it is null, no view is built.
			if (newDevice == null) return null;

			View v = inflater.inflate(R.layout.control_create_generic_sensor, container, false);
			doBasicViewSetup(v);

			spMainType = (Spinner) v.findViewById(R.id.main);
			spSubType = (Spinner) v.findViewById(R.id.sub);

			ArrayAdapter<MainTypeItem> mainAdapter = new ArrayAdapter<MainTypeItem>(MyApplication.getAppContext(),
					android.R.layout.simple_spinner_item, MainTypeItem.getAllMainTypes());
			mainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spMainType.setAdapter(mainAdapter);
			// Selecting a main type stores its number and replaces the sub-type adapter with that
			// type's DPTs. While subSet is false it then selects the entry matching dptId, or the
			// first entry if none matches. For example, with dptId "1.001", switching to main 9
			// finds no match, selects index 0, and the sub listener overwrites dptId.
			spMainType.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					MainTypeItem item = (MainTypeItem) ((Spinner) parent).getAdapter().getItem(position);
					((GenericSensor) newDevice).mainNumber = item.myMainType.getMainNumber();
					ArrayAdapter<SubTypeItem> subAdapter = new ArrayAdapter<SubTypeItem>(MyApplication.getAppContext(),
							android.R.layout.simple_spinner_item, SubTypeItem.getAllSubTypes(item.myMainType));
					subAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spSubType.setAdapter(subAdapter);
					if (!((GenericSensor) newDevice).subSet) {
						int index = 0;
						for (int i = 0; i < subAdapter.getCount(); i++) {
							if (subAdapter.getItem(i).mySubType.getID().equals(((GenericSensor) newDevice).dptId)) {
								index = i;
								break;
							}
						}
						spSubType.setSelection(index);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Stores the chosen DPT id and rebuilds the test translator without showing error
			// messages.
			spSubType.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					SubTypeItem item = (SubTypeItem) ((Spinner) parent).getAdapter().getItem(position);
					((GenericSensor) newDevice).dptId = item.mySubType.getID();
					refreshTestDevice(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Preselects the main type equal by description to the current mainNumber, falling
			// back to the first entry. The resulting selection event fills the sub-type spinner.
			MainTypeItem item = new MainTypeItem(TranslatorTypes.getMainType(((GenericSensor) newDevice).mainNumber));
			int index = 0;
			for (int i = 0; i < mainAdapter.getCount(); i++) {
				if (mainAdapter.getItem(i).equals(item)) {
					index = i;
					break;
				}
			}
			spMainType.setSelection(index);
			// Address fields and the test device are set up only after both spinners are wired.
			doAddressFieldSetup();
			doTestDeviceSetup();
			return v;
		}

		@Override
		public boolean refreshTestDevice(boolean showErrors) {
			// Rebuilds the translator from the current pair before delegating. If creation fails,
			// the old translator stays and super.refreshTestDevice still runs.
			try {
				((GenericSensor) newDevice).dpts.get(SensorDpt).setDPTXlator(
						TranslatorTypes.createTranslator(((GenericSensor) newDevice).mainNumber,
								((GenericSensor) newDevice).dptId));
			} catch (KNXException e) {
				Log.e(TYPE, "Error setting new DPT");
			}
			return super.refreshTestDevice(showErrors);
		}
	}

	@Override
	public NewControlFragment getNewControlFragment(String deviceJson, Control.OnControlEditedListener onControlEdited) {
		// Passes the device JSON and edit listener to the fragment as fields; the base fragment
		// reads them.
		NewControlFragment f = new NewControlFragment();
		f.mDeviceJson = deviceJson;
		f.mOnControlEditedListener = onControlEdited;
		return f;
	}

	@Override
	public int getFloorLayout() {
		return 0;
	}

	@Override
	public String getLogLabel() {
		return LOGLABEL;
	}

}
