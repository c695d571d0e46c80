/*
 * Writes the phone's current local time and date to KNX datapoints. Two optional descriptors hold
 * the time and date addresses. timeAction and dateAction each take the current Calendar, encode it
 * with the descriptor's translator and send the text form, skipping any address that is not
 * configured. Sends are triggered by automaton ids, by tapping the clock button (both values) and
 * by a fixed-rate task scheduled on device creation. That task's interval comes from the shared
 * preference clock_interval, which addPreferences lets the user pick.
 */
package biz.drameza.bluehome.control;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.ActionSet;
import biz.drameza.bluehome.automaton.TimerService;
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
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tuwien.auto.calimero.dptxlator.DPTXlatorDate;
import tuwien.auto.calimero.dptxlator.DPTXlatorTime;
import tuwien.auto.calimero.exception.KNXFormatException;

/* Send time and date on device click and periodically at the configured interval */
public class Clock extends BasicControl {     

	/**
	 * Ids 0, 1 and 2. TIMEDATE_ACTION sends the time first and then the date.
	 */
	public static final int TIME_ACTION = 0;
	public static final int DATE_ACTION = TIME_ACTION+1;
	public static final int TIMEDATE_ACTION = DATE_ACTION+1;
	
	@Expose @SerializedName("type")
	public static final String TYPE = "Clock";
	public static final int icon = R.drawable.clock_60;
	
	/**
	 * Keys into dpts. The date descriptor is stored under 0 and the time descriptor under 1.
	 */
	private static final int DateDpt = 0;
	private static final int TimeDpt = DateDpt+1;
	
	
	public Clock() {
		super(R.string.new_clock);		
	}
	
	@Override
	protected void initDatapointDescriptors() {
		// Both descriptors are optional and hide their status field and assist, so a clock may be
		// configured with only one of the two addresses.
		try {
			DatapointDescriptor date = new DatapointDescriptor(new DPTXlatorDate(DPTXlatorDate.DPT_DATE), 
				"date_dpt", R.string.date, DateDpt);
			date.hideStatusField();
			date.hideAssist();
			date.setOptional();
			dpts.put(DateDpt,  date);						
			DatapointDescriptor time = new DatapointDescriptor(new DPTXlatorTime(DPTXlatorTime.DPT_TIMEOFDAY), 
					"time_dpt", R.string.time, TimeDpt);
			time.hideStatusField();
			time.hideAssist();
			time.setOptional();			
			dpts.put(TimeDpt, time);
		} catch (KNXFormatException e) {

		} 		
	}
	
	/**
	 * Saving and loading just delegate to BasicControl, so Clock persists no fields of its own.
	 */
	@Override
	protected void doSave(Element root) {
		super.doSave(root);		
	}
	
	@Override
	public void doLoad(Node parentNode) throws XPathExpressionException {
		super.doLoad(parentNode);
	}
		
	private void timeAction() {
			JKnxDatapoint timeAddr = dpts.get(TimeDpt).getDatapoint();			
			if (timeAddr != null) {
				// The descriptor's own translator is reused, so each send overwrites the value it
				// holds.
				DPTXlatorTime xlator = (DPTXlatorTime)dpts.get(TimeDpt).getDPTXlator();
				Calendar cal = Calendar.getInstance();
				int dow = cal.get(Calendar.DAY_OF_WEEK); //week starts on sunday (1) to saturday (7)
				//-> subtract 1 for dow, for sunday: 1-1 = 0 !-> 7
				if (dow == Calendar.SUNDAY) dow = 7; else dow -= 1;
				xlator.setValue(dow, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
				// Sends the translator's text form of the day and time that were just set.
				timeAddr.sendValue(xlator.getValue(), getLogLabel());
			}
	}
	
	private void dateAction() {
		JKnxDatapoint dateAddr = dpts.get(DateDpt).getDatapoint();
		if (dateAddr != null) {
			DPTXlatorDate xlator = (DPTXlatorDate)dpts.get(DateDpt).getDPTXlator();
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so January (0) is sent as 1. Year and day of month are
			// used as they are.
			xlator.setValue(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
			dateAddr.sendValue(xlator.getValue(), getLogLabel());
		}
	}
		
	@Override
	public void executeAction(int methodId, String param) {
		switch(methodId) {
		case TIME_ACTION: timeAction(); break;
		case DATE_ACTION: dateAction(); break;
		// The two sends are independent; a missing time address does not prevent the date from
		// being sent.
		case TIMEDATE_ACTION: timeAction();dateAction(); break;
		default:
			Log.e("Unknown action call received: "+methodId);
		}		
	}

	@Override
	public ActionSet generateActionSet(Context ctx) {
		ActionSet set = new ActionSet(ctx);
		set.addAction(new ActionSet.Action(R.string.send_time, TIME_ACTION, null));
		set.addAction(new ActionSet.Action(R.string.send_date, DATE_ACTION, null));
		set.addAction(new ActionSet.Action(R.string.send_both, TIMEDATE_ACTION, null));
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
		
		@Override
		public boolean refreshTestDevice(boolean forceRefresh) {
			return super.refreshTestDevice(forceRefresh);
		}
	}
	
	@Override
	public NewControlFragment getNewControlFragment(String deviceJson, Control.OnControlEditedListener onControlEdited) {
		NewControlFragment f = new NewControlFragment();
		f.mDeviceJson = deviceJson;
		f.mOnControlEditedListener = onControlEdited;
		return f;
	}
	
	public void datapointUpdated(JKnxDatapoint datapoint) {
	}
	
	@Override
	public void updateView() {		
	}
	
	public static class ClockGsonAdapter implements JsonDeserializer<Clock> {

		@Override
		public Clock deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			return context.deserialize(json, BasicControl.class);
		}
		
	}

	@Override
	public String getLogLabel() {
		return "Clock";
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
		return R.layout.control_page_clock;
	}
	
	@Override
	public void prepareView(View v) {
		setView(v);
		LinearLayout clockBtn = ((LinearLayout)v.findViewById(R.id.clockBtn));
		
		setLabel(getLabel());
		// A tap does the same as TIMEDATE_ACTION: time first, then date.
		clockBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				timeAction();
				dateAction();
			}
		});
		clockBtn.setOnCreateContextMenuListener(null);
	}
	
	/**
	 * A ListPreference stores strings, so the value is parsed here on each call. When nothing is
	 * stored, the default "5" gives 5 minutes. The entry values in clock_intervals_values must
	 * therefore be integer strings.
	 */
	public static int getUpdateInterval() {
		return Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(MyApplication.getAppContext())
				.getString(INTERVAL_KEY, "5"));
	}
	
	@Override
	public void onDeviceCreated() {
		// Each newly created clock starts its periodic task at once.
		scheduleTask();
	}
	
	/**
	 * Key shared by the ListPreference in addPreferences and by getUpdateInterval.
	 */
	public static final String INTERVAL_KEY = "clock_interval";
	
	@Override
	public void addPreferences(PreferenceScreen rootPrefScreen, Context context) {
		PreferenceCategory category = new PreferenceCategory(context);
		category.setTitle("Clock");
		rootPrefScreen.addPreference(category);
    	
    	ListPreference clockInterval = new ListPreference(context);
    	clockInterval.setEntries(R.array.clock_intervals);
    	clockInterval.setEntryValues(R.array.clock_intervals_values);
    	clockInterval.setDialogTitle(R.string.clock_interval);
    	clockInterval.setKey(Clock.INTERVAL_KEY);
    	clockInterval.setTitle(R.string.clock_interval);
    	// The summary starts from the stored value, for example "Update every 5 minutes" when
    	// unset.
    	clockInterval.setSummary("Update every "+getUpdateInterval()+" minutes");
    	category.addPreference(clockInterval);
    	clockInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary is rewritten from the new value before it is stored. Returning true
				// lets the preference keep the new value.
				preference.setSummary("Update every "+newValue.toString()+" minutes");
				return true;
			}
		});
	} 	
   
	public void scheduleTask() {
		// The task is keyed by this device's mUID string. The initial delay equals the period, so
		// with 5 minutes the first send happens 5 minutes after scheduling and then every 5
		// minutes. The interval is read once here, and a later preference change does not
		// reschedule it.
		TimerService.getInstance().scheduleAtFixedRate(mUID.toString(), new Runnable() {

			@Override
			public void run() {
				timeAction();
				dateAction();				
			}
		}, getUpdateInterval(), getUpdateInterval(), TimeUnit.MINUTES);
		Log.i("Scheduled task for Clock "+getLabel());
	}
	
}
