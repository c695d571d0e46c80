/*
 * Lets the user pick controls from ControlCollection, sorted by name, in a checkable list, and
 * hands the picked ones to a SelectControlsListener. The selection lives in the adapter's
 * selectedItems list: onItemClick toggles it and clearSelection empties it. On three-pane layouts
 * the fragment sits in the back stack, so cancel pops it and add keeps it open with the selection
 * cleared. On other layouts both buttons dismiss the dialog. Destroying the fragment clears
 * ControlCollection.
 */
package biz.drameza.bluehome.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.adapter.ControlListAdapter;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.bluehome.control.ControlCollection.ControlNameComparator;
import biz.drameza.bluehome.model.Page;

import java.util.List;

public class AddControlsDialogFragment extends DialogFragment implements OnItemClickListener {
	public interface SelectControlsListener {
		void processControls(List<Control> items);
	}

	ControlListAdapter mListAdapter;
	SelectControlsListener mListener;
	Button addBtn;
	Button cancelBtn;
	Page mPage;

	/**
	 * Built once in onCreate and reused by every view that onCreateView builds.
	 */
	private TextView placeHolder = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mListAdapter = new ControlListAdapter(getActivity(), R.layout.add_control_list_item,
				ControlCollection.getControls(new ControlNameComparator()));

		// create placeholder to show when list is empty
		placeHolder = new TextView(getActivity());
		placeHolder.setText(R.string.the_list_of_controls_is_empty);
		placeHolder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		placeHolder.setPadding(20, 60, 20, 20);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_add_controls, null);

		Button cancelBtn = (Button) v.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getResources().getBoolean(R.bool.has_three_panes))
					getFragmentManager().popBackStack();
				else
					dismiss();
			}
		});

		Button addBtn = (Button) v.findViewById(R.id.btn_add);
		addBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// getSelectedItems returns the adapter's own list, so on three panes
					// clearSelection empties the very list the listener was given, unless the
					// listener copied it first.
					mListener.processControls(getSelectedItems());
					if (getResources().getBoolean(R.bool.has_three_panes))
						clearSelection();
					else
						dismiss();
				} else { // in case we forgot to set the listener
					if (getResources().getBoolean(R.bool.has_three_panes))
						getFragmentManager().popBackStack();
					else
						dismiss();
				}
			}
		});

		ListView listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);

		// An empty list shows the placeholder at the top of top_view and hides the add button.
		if (mListAdapter.isEmpty()) {
			LinearLayout topView = (LinearLayout) v.findViewById(R.id.top_view);
			// A view made again from the back stack takes the placeholder from the old one.
			if (placeHolder.getParent() != null)
				((ViewGroup) placeHolder.getParent()).removeView(placeHolder);
			topView.addView(placeHolder, 0);
			Button btn_add = (Button) v.findViewById(R.id.btn_add);
			btn_add.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	public void setSelectControlListener(SelectControlsListener listener) {
		mListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.bcheck);
		Control item = (Control) view.getTag();
		// The clicked row's tag holds its Control. Each click toggles both the list membership and
		// the checkbox, so clicks never add the same control twice.
		if (!mListAdapter.selectedItems.contains(item)) {
			mListAdapter.selectedItems.add(item);
			checkBox.setChecked(true);
		} else {
			mListAdapter.selectedItems.remove(item);
			checkBox.setChecked(false);
		}
	}

	public void clearSelection() {
		mListAdapter.selectedItems.clear();
		// Redraws the rows after the selection has been emptied.
		mListAdapter.notifyDataSetChanged();
	}

	public List<Control> getSelectedItems() {
		return mListAdapter.selectedItems;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ControlCollection.clear();
	}
}
