/*
 * Lists the user's controls sorted by name, opens a control's own editor when it is tapped, and
 * deletes it after a yes/no dialog when it is long pressed. The static ControlCollection is
 * cleared when the fragment is created and again when it is destroyed. The list position links the
 * parts: a long press stores it in the dialog's bundle, and onPositiveClick reads it back to pick
 * the control to delete. The nested EditControlsActivity hosts this fragment alone on layouts
 * without three panes.
 */
package biz.drameza.bluehome.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.adapter.EditControlsListAdapter;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.log.Log;

/**
 * 
 * Fragment that provides a list of all devices configured by the user
 * on the knx installation. Allows editing and removing them.
 *
 */
public class EditControlsFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, YesNoDialogFragment.YesNoDialogListener {

	/**
	 * Built in onCreate over the name-sorted controls; onResume and onPositiveClick tell it to
	 * redraw.
	 */
	EditControlsListAdapter mListAdapter;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The collection is cleared before the sorted list is fetched for the adapter, and
		// onDestroy clears it again.
		ControlCollection.clear();
		mListAdapter = new EditControlsListAdapter(getActivity(), R.layout.edit_controls_list_item,
				ControlCollection.getControls(new ControlCollection.ControlNameComparator()));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// refreshing here shows changes made to the controls while editing them
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so no parent layout params are applied to the root view.
		View vw = inflater.inflate(R.layout.fragment_edit_controls, null);
		Button btn = (Button) vw.findViewById(R.id.btn_done);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On three-pane layouts the done button pops the fragment back stack; elsewhere
				// the screen is EditControlsActivity, so finishing it closes the list.
				if (getResources().getBoolean(R.bool.has_three_panes)) {
					getFragmentManager().popBackStack();
				} else {
					getActivity().finish();
				}
			}
		});
		ListView listView = (ListView) vw.findViewById(R.id.list);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		return vw;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View arg1, int position,
			long arg3) {
		// The ListView position indexes the list from getControls(null), so that list must be in
		// the same order as the adapter's list.
		Control control = ControlCollection.getControls(null).get(position);
		if (control != null) {
			// In three-pane mode clicks go to MultiPaneEditControlsFragment, so here a click is
			// only logged.
			if (getResources().getBoolean(R.bool.has_three_panes)) {
				Log.e("EditControlsFragment click while in 'three pane mode'");
			} else {
				// Each control supplies its own editing intent; null means it has no editor, and a
				// toast says so.
				Intent intent = control.newIntent(getActivity());
				if (intent != null) {
					// The editor gets the control as JSON under the key "controljson".
					intent.putExtra("controljson", control.serializeToJson());
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), "Device cannot be edited.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View arg1, int position,
			long arg3) {
		Control control = ControlCollection.getControls(null).get(position);
		if (control != null) {
			FragmentManager fm = getFragmentManager();
			Bundle bundle = new Bundle();
			// onPositiveClick reads "position" back from this bundle, and the dialog shows "title"
			// and "message", for example "Delete Kitchen light?".
			bundle.putInt("position", position);
			bundle.putString("title", getActivity().getResources().getString(R.string.delete_control));
			bundle.putString("message", getActivity().getResources().getString(R.string.delete) + " " + control.getLabel() + "?");
			YesNoDialogFragment dialog = YesNoDialogFragment.getInstance(bundle);
			dialog.setYesNoDialogListener(this);
			dialog.show(fm, "dialog");
		}
		// The long press is consumed, so no item click follows it.
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ControlCollection.clear();
	}
	
	/**
	 * Hosts EditControlsFragment full screen on layouts that are not three-pane.
	 */
	public static class EditControlsActivity extends FragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getResources().getBoolean(R.bool.has_three_panes)) {
				// three pane layouts don't use this activity
				finish();
				return;
			}
			// A recreated activity gets its list fragment back from the framework.
			if (savedInstanceState == null) {
				EditControlsFragment editFragment = new EditControlsFragment();
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, editFragment).commit();
			}
		}
	}

	/**
	 * Runs when the user confirms the delete dialog. With a long press at position 2, the bundle
	 * carries 2. The control at index 2 removes its node, and its list entry is dropped, so later
	 * controls move down one index. Only then is the adapter redrawn.
	 */
	@Override
	public void onPositiveClick(Bundle bundle) {
		int position = bundle.getInt("position");
		Control control = ControlCollection.getControls(null).get(position);
		control.removeNode(true);
		ControlCollection.getControls(null).remove(position);
		mListAdapter.notifyDataSetChanged();
	}

}
