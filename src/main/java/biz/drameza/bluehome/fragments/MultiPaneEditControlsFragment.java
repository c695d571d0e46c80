/*
 * The three-pane version of the controls list. Like EditControlsFragment, it clears the static
 * ControlCollection on create and destroy and deletes after a yes/no dialog keyed by list
 * position. Instead of launching an editor, it reports tapped controls, removals and add-button
 * presses to listeners that the host sets through the setters.
 */
package biz.drameza.bluehome.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.adapter.EditControlsListAdapter;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.log.Log;

/**
 * 
 * Fragment that provides a list of all devices configured by the user
 * on the knx installation. Allows editing and removing them. Has an
 * add and a done button next to the list.
 * 
 * Used in three pane mode.
 * 
 */
public class MultiPaneEditControlsFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, YesNoDialogFragment.YesNoDialogListener {

	/**
	 * Built in onCreate over the name-sorted controls and exposed to the host through getAdapter.
	 */
	EditControlsListAdapter mListAdapter;

	public interface OnControlSelectedListener {
		void onControlSelected(Control control);
	}

	public interface OnControlRemovalListener {
		void onControlRemoved(Control control);
	}
	
	public interface OnAddClickListener {
		void onAddClick();
	}

	/**
	 * The add and removal listeners are null-checked before use; the selection listener is not, so
	 * it must be set before the first item click in three-pane mode.
	 */
	OnControlSelectedListener mControlSelectedListener;
	OnControlRemovalListener  mControlRemovalListener;
	OnAddClickListener mOnAddClickListener;
	ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ControlCollection.clear();
		mListAdapter = new EditControlsListAdapter(getActivity(), R.layout.edit_controls_list_item,
				ControlCollection.getControls(new ControlCollection.ControlNameComparator()));
	}
	
	/**
	 * Unlike EditControlsFragment, this does not redraw the adapter on resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vw = inflater.inflate(R.layout.fragment_edit_controls_multipane, null);
		Button btn = (Button) vw.findViewById(R.id.btn_done);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In three-pane mode this list is part of the hosting activity, so done finishes
				// that activity.
				getActivity().finish();
			}
		});
		btn = (Button) vw.findViewById(R.id.btn_add);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if (mOnAddClickListener != null) {
		        	mOnAddClickListener.onAddClick();
		        }
			}
		});
		// Kept in a field, unlike in EditControlsFragment.
		mList = (ListView) vw.findViewById(R.id.list);
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		// Single choice mode lets the selector highlight the selected control.
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mList.setSelector(R.drawable.room_list_selector);
		return vw;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View arg1, int position,
			long arg3) {
		// Positions index the list from getControls(null), which must match the adapter's order.
		Control control = ControlCollection.getControls(null).get(position);
		if (control != null) {
			// Only three-pane layouts forward a tap to the selection listener; otherwise the click
			// is just logged.
			if (getResources().getBoolean(R.bool.has_three_panes)) {
		        mControlSelectedListener.onControlSelected(control);
			} else {
				Log.e("MultiPaneEditControlsFragment click while not in 'three pane mode'");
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
			// and "message".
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
	
	/**
	 * Lets the host reach the list adapter, for example to call notifyDataSetChanged.
	 */
	public EditControlsListAdapter getAdapter() {
		return mListAdapter;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ControlCollection.clear();
	}

	/**
	 * Removes the control's node, drops its list entry and redraws the list. Then the removal
	 * listener gets the removed Control object, which it can still read.
	 */
	@Override
	public void onPositiveClick(Bundle bundle) {
		int position = bundle.getInt("position");
		Control control = ControlCollection.getControls(null).get(position);
		control.removeNode(true);
		ControlCollection.getControls(null).remove(position);
		mListAdapter.notifyDataSetChanged();
	    if (mControlRemovalListener != null) {
	    	mControlRemovalListener.onControlRemoved(control);
	    }
	}

    public void setOnControlSelectedListener(OnControlSelectedListener listener) {
        mControlSelectedListener = listener;
    }

    public void setOnControlRemovalListener(OnControlRemovalListener listener) {
    	mControlRemovalListener = listener;
    }

    public void setOnAddClickListener(OnAddClickListener listener) {
    	mOnAddClickListener = listener;
    }


}
