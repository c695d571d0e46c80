/*
 * Shows a KNX temperature reading on a control page. initDatapointDescriptors registers one
 * descriptor under the key ThermoDpt, with a 2-byte float temperature translator and with the main
 * field and assist hidden. prepareView binds the view and sets the label, then pushes the current
 * datapoint through datapointUpdated. datapointUpdated decodes the datapoint's ASDU into the
 * shared field temp and then calls updateView. updateView prints temp only while the datapoint is
 * up to date, and "---" otherwise.
 */
package biz.drameza.bluehome.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.drameza.bluehome.R;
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

import tuwien.auto.calimero.dptxlator.DPTXlator2ByteFloat;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXIllegalArgumentException;

public class Thermometer extends BasicControl {

	@Expose
	@SerializedName("type")
	public final static String TYPE = "Thermometer";
	
	public final static String LOGLABEL="Thermo";

	/**
	 * Last decoded temperature. It keeps its old value when the datapoint goes stale, but
	 * updateView then shows "---" instead.
	 */
	float temp;
	
	public final static int icon = R.drawable.thermometer_60; 
	
	/**
	 * Key of the single descriptor in dpts, also passed to the descriptor as its id.
	 */
	private final static int ThermoDpt = 0;
	
	public Thermometer() {
		super(R.string.new_thermometer);
	}
	
	@Override
	public int getIcon() {
		return icon;
	}


	@Override
	protected void initDatapointDescriptors() {
		try {
			// DPT_TEMPERATURE makes the translator decode the 2-byte KNX float; "device_dpt" is
			// the descriptor's tag.
			DatapointDescriptor ttemp = new DatapointDescriptor(new DPTXlator2ByteFloat(DPTXlator2ByteFloat.DPT_TEMPERATURE), "device_dpt", R.string.addresses, ThermoDpt);
			// With the main field hidden and both assists off, only the status field stays shown
			// and required on the creation form.
			ttemp.hideMainField();
			ttemp.hideAssist();
			dpts.put(ThermoDpt, ttemp);
		} catch (KNXFormatException e) {
		    
		}
	}
	
	@Override
	public void updateView() {
		// datapointUpdated can call this before prepareView has bound a view; in that case nothing
		// is drawn.
		if ( activeView == null )
			return;
		
		JKnxDatapoint dp = dpts.get(ThermoDpt).getDatapoint();
		// A missing or stale datapoint shows "---" even though temp still holds an older value.
		if ( dp != null && dp.isUpToDate() ) {
			Log.i(TYPE, "setting temperature to "+temp);
			TextView tv = (TextView)activeView.findViewById(R.id.temp);
			// For example, temp 21.5 is shown as "21.5°C", using Java's float-to-string
			// conversion.
			tv.setText(temp+"\u00b0C");
		} else {
			TextView tv = (TextView)activeView.findViewById(R.id.temp);
			tv.setText("---");
		}
		
		// The base class colours the background from the same datapoint key.
		super.updateViewBackgroundOnly(ThermoDpt);
		
	}


	@Override
	public void prepareView(View view) {
		setView(view);
		
		TextView label = (TextView)activeView.findViewById(R.id.label);
		label.setText(getLabel());
		// Removes the label's context menu on the page.
		label.setOnCreateContextMenuListener(null);
		
		// readValues runs before the datapoint is decoded; datapointUpdated needs activeView,
		// which setView has already set.
		readValues();
		datapointUpdated(dpts.get(ThermoDpt).getDatapoint());
	}


	@Override
	public void datapointUpdated(JKnxDatapoint datapoint ) {
		// Without a datapoint or payload nothing is decoded, but the view is still refreshed
		// below.
		if ( datapoint != null && datapoint.getCurrentASDU() != null) {
			// Reuses the descriptor's translator; the cast holds because initDatapointDescriptors
			// creates a DPTXlator2ByteFloat.
			DPTXlator2ByteFloat dpx = (DPTXlator2ByteFloat)dpts.get(ThermoDpt).getDPTXlator();
			try {
				dpx.setData(datapoint.getCurrentASDU());
				temp = dpx.getValueFloat();
			} catch (KNXIllegalArgumentException e) {
				// An unreadable payload leaves no current temperature, so "---" is shown.
				datapoint.clearUpToDateFlag();
			};
		}
		
		updateView();
	}


	public static class ThermometerGsonAdapter implements JsonDeserializer<Thermometer> {

		@Override public Thermometer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Delegates to whatever deserialization the context has for BasicControl.
			return context.deserialize(json, BasicControl.class );
		}
	}

	public static class NewControlFragment extends BasicControl.NewControlFragment
	{

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            super.onCreateView(inflater, container, savedInstanceState);
            // The base call sets newDevice; without one, no form view is returned.
            if (newDevice == null) return null;

	    	// The basic setup runs first, then the address fields, then the device test setup, all
	    	// on the inflated view.
	    	View v = inflater.inflate(R.layout.control_create_basic, container, false);
            
            doBasicViewSetup(v);
            
            doAddressFieldSetup();
        
            doTestDeviceSetup();
        
            return v;
        }


    }


	@Override
	public int getFloorLayout() {
	    return 0;
	}


	@Override
	public int getPageLayout() {
	    return R.layout.control_page_thermometer;
	}


	@Override
	public String getTypeName() {
		return TYPE;
	}


    @Override
    public NewControlFragment getNewControlFragment(String json, OnControlEditedListener listener) {
        // The JSON and the listener are handed over through fields rather than fragment arguments.
        Thermometer.NewControlFragment f = new Thermometer.NewControlFragment();
        f.mDeviceJson = json;
        f.mOnControlEditedListener = listener;
        return f;
    }


	@Override
	public String getLogLabel() {
		return LOGLABEL;
	}

	
	
}
