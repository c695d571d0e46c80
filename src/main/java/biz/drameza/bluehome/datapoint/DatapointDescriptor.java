/*
 * Describes one datapoint slot of a control: its DPT translator, the bound datapoint, a tag, a
 * caption resource and an id. Flags control which address fields the creation form shows, requires
 * and offers assist for. The constructor starts with every field shown, required and assisted, and
 * the hide and setOptional methods turn flags off. Only datapoint and tag are marked for Gson.
 */
package biz.drameza.bluehome.datapoint;

import android.widget.EditText;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import tuwien.auto.calimero.dptxlator.DPT;
import tuwien.auto.calimero.dptxlator.DPTXlator;

public class DatapointDescriptor {

	public JKnxDatapoint getDatapoint() {
		return datapoint;
	}

	public DPTXlator getDPTXlator() {
		return dptXlator;
	}

	public String getTag() {
		return tag;
	}

	public int getCaptionResId() {
		return captionResId;
	}

	public DPT getDPT() {
		// The DPT comes from the translator's type, so it changes with setDPTXlator.
		return dptXlator.getType();
	}

	@Expose @SerializedName("datapoint")
	private JKnxDatapoint datapoint;
	
	private DPTXlator dptXlator;
	
	public boolean mandatory;

	public boolean mainRequired;

	public boolean statusRequired;
	
	public boolean mainAssist;

	public boolean statusAssist;
	
	public boolean hideMainField;

	public boolean hideStatusField;
	
	@Expose @SerializedName("tag")
	private String tag;
	
	public int captionResId;
	
	public int id;
	
	public boolean assistRequired() {
		// True when either field offers assist.
		return mainAssist || statusAssist;
	}
	
	/**
	 * Form edit fields kept until clearEditTexts drops them.
	 */
	public EditText etMain;
    public EditText etStatus;

    public int minValue;
	
	public DatapointDescriptor(DPTXlator aDptXlator, String aTag, int aCaptionResId, int aId) {
		dptXlator = aDptXlator;
		mandatory = true;
		mainRequired = true; 
		statusRequired = true;
		mainAssist = true;
		statusAssist = true;
		hideMainField = false;
		hideStatusField = false;
		tag = aTag;
		captionResId = aCaptionResId;
		id = aId; 
		
		// Starts at -1 until setMinValue is called.
		minValue =-1;
	}

	public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void hideAssist() {
		mainAssist = false;
		statusAssist = false;
	}
	
	/**
	 * Hiding a field also makes it not required and turns off its assist.
	 */
	public void hideStatusField() {
		hideStatusField = true;
		statusRequired = false;
		statusAssist = false;
	}

	public void hideMainField() {
		hideMainField = true;
		mainRequired = false;
		mainAssist = false;
	}
	
	/**
	 * Turns off only the required flags; the visibility and assist flags are left as they are.
	 */
	public void setOptional() {
		mandatory = false;
		mainRequired = false;
		statusRequired = false;
	}

	/**
	 * @param dp the datapoint to set
	 */
	public void setDatapoint(JKnxDatapoint dp) {
		this.datapoint = dp;
	}

	public void setDPTXlator(DPTXlator x) {
		this.dptXlator = x;		
	}

	public void clearEditTexts() {
		this.etMain = null;
		this.etStatus = null;
		
	}

	
}
