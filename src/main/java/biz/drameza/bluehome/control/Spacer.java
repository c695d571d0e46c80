/*
 * A Spacer is a label-only row on a page: it has no datapoint, no actions and no saved attributes
 * of its own, and most of its Control overrides return null or do nothing. prepareView binds the
 * row view, writes the label into it and colors the row from the shared "background_color"
 * preference, which addPreferences lets the user pick from the spacer_colors array. A context-menu
 * item opens ChangeLabelDialogFragment. Its Save button calls setLabel and then saveNode, so the
 * new text shows in an attached view and is also written out.
 */
package biz.drameza.bluehome.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.ActionSet;
import biz.drameza.bluehome.datapoint.JKnxDatapoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tuwien.auto.calimero.dptxlator.DPTXlator;

public class Spacer extends Control {
	/**
	 * Shared-preferences key read by both addPreferences and prepareView with "Dark" as the
	 * default, so one setting colors every spacer rather than a single instance.
	 */
	public static final String BACKGROUND_KEY = "background_color";
	/**
	 * Item id that addContextMenuItems adds and handleContextMenuSelection matches; it must stay
	 * distinct from other item ids in the same menu.
	 */
	public static final int MENU_ITEM_CHANGE_LABEL = 778124;
	@Expose @SerializedName("type")
	public static final String TYPE = "Spacer";

	/**
	 * Dialog that edits the spacer label in an EditText prefilled with the current label.
	 */
	public static class ChangeLabelDialogFragment extends DialogFragment {
		/**
		 * The spacer is held in a plain field, and its uid in the fragment arguments, so that a
		 * dialog the system recreates loads the spacer again.
		 */
		public static ChangeLabelDialogFragment getInstance(Spacer spacer) {
			ChangeLabelDialogFragment frag = new ChangeLabelDialogFragment();
			frag.mSpacer = spacer;
			Bundle args = new Bundle();
			args.putString(ATTR_UID, spacer.getName());
			frag.setArguments(args);
			return frag;
		}
		
		private EditText mLabelEditText;
		private Spacer mSpacer;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// mSpacer is null when the system recreated the fragment without getInstance, so the
			// uid kept in the arguments reloads it; on failure the stack trace is printed and
			// mSpacer stays null.
			if (mSpacer == null) {
				try {
					mSpacer = (Spacer) Control.load(getArguments().getString(ATTR_UID));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View customView = inflater.inflate(R.layout.dialog_edit_label, null);
			
			builder.setView(customView)
			.setMessage(R.string.change_label)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// mLabelEditText is assigned further down in onCreateDialog, before the dialog
					// can be shown, so it is set whenever this click runs.
					Editable text = mLabelEditText.getText();
					mSpacer.setLabel(text.toString());
					mSpacer.saveNode();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			// Assigning the field after the builder chain is enough because the Save listener
			// reads it only on click.
			mLabelEditText = (EditText)customView.findViewById(R.id.label);
			mLabelEditText.setText(mSpacer.getLabel());
			AlertDialog d = builder.create();
			// Keeps the soft keyboard open so the label can be edited at once.
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			return d;
		}
	}
	
	@Override
	public void addContextMenuItems(ContextMenu menu) {
		// Added to group page_list_item with order 20 in the menu.
		menu.add(R.id.page_list_item, MENU_ITEM_CHANGE_LABEL, 20, R.string.change_label);
	}
	
	@Override
	public void handleContextMenuSelection(MenuItem item, FragmentManager manager) {
		int iid = item.getItemId();
		if(iid == MENU_ITEM_CHANGE_LABEL) {
			ChangeLabelDialogFragment frag = ChangeLabelDialogFragment.getInstance(this);
			frag.show(manager, "dialog");
		}
	}

	@Override
	public void setLabel(String label) {
		super.setLabel(label);
		// activeView is set by setView in prepareView; until then only the stored label changes.
		if(activeView != null) {
			TextView mLabelView = (TextView)activeView.findViewById(R.id.label);
			mLabelView.setText(this.label);
		}	
	}
	
	@Override
	public void updateView() {
		
	}

	@Override
	public void addPreferences(PreferenceScreen screen, Context context) {
		PreferenceCategory category = new PreferenceCategory(context);
		category.setTitle("Spacer");
		screen.addPreference(category);
		
		ListPreference listPref = new ListPreference(context);
		// The same array serves as entries and values, so the stored string is the visible name,
		// which prepareView compares with "Dark".
		listPref.setEntries(R.array.spacer_colors);
		listPref.setEntryValues(R.array.spacer_colors);
		listPref.setDialogTitle(R.string.background_color);
		listPref.setKey(BACKGROUND_KEY);
		listPref.setTitle(R.string.background_color);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // Same default as prepareView, so the summary matches the color actually drawn when
        // nothing is stored yet.
        final String prefValue = prefs.getString(BACKGROUND_KEY, "Dark");
        listPref.setSummary(prefValue);
		category.addPreference(listPref);
		
		listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true lets the preference store newValue; the summary is updated to
				// show it.
				preference.setSummary(newValue.toString());
				return true;
			}
		});
	}
	
	@Override
	public String getLogLabel() {
		return "Spacer";
	}
	
	@Override
	public DPTXlator getMainDPTXlator() {
		return null;
	}
	
	@Override
	public ActionSet generateActionSet(Context context) {
		return null;
	}

	@Override
	public void executeAction(int id, String argument) {
		
	}
	
	@Override
	public void prepareView(View view) {
		// setView must run first so that setLabel finds activeView and writes into this view.
		setView(view);
		setLabel(getLabel());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		String type = prefs.getString(BACKGROUND_KEY, "Dark");
		// Any stored value other than "Dark" (case ignored) gives the light background; the text
		// color comes from the opposite holo palette so it contrasts with the background.
		if(type.equalsIgnoreCase("Dark")) {
			LinearLayout mBg = (LinearLayout)view.findViewById(R.id.container);
			mBg.setBackgroundResource(R.drawable.cab_background_top_holo_dark);
			TextView txt = (TextView)view.findViewById(R.id.label);
			txt.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.bright_foreground_disabled_holo_light));
		} else {
			LinearLayout mBg = (LinearLayout)view.findViewById(R.id.container);
			mBg.setBackgroundResource(R.drawable.cab_background_top_holo_light);
			TextView txt = (TextView)view.findViewById(R.id.label);
			txt.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.bright_foreground_disabled_holo_dark));
		}
	}

	@Override
	public void datapointUpdated(JKnxDatapoint datapoint) {		
	}
	
	@Override
	public void onDeviceCreated() {
	}

	@Override
	public void detachDatapoints() {}

	@Override
	public void doLoad(Node node) throws XPathExpressionException {}

	@Override
	public Intent newIntent(Context ctx) {
		return null;
	}

	@Override
	protected void doSave(Element node) {}

	@Override
	public int getPageLayout() {
		return R.layout.control_page_spacer;
	}

	@Override
	public int getIcon() {
		return -1;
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
	public BasicControl.NewControlFragment getNewControlFragment(String deviceJson, final OnControlEditedListener listener) {
		return null;
	}
}
