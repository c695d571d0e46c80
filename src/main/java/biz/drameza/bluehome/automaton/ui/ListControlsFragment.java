/*
 * Shows every known control in a list, either embedded in a pane or as a dialog. The adapter is
 * built once in onCreate from the controls sorted by name and redrawn on each resume. On a tap,
 * the control's action set is generated to check that it has actions; only then is the registered
 * listener told, and in dialog mode the fragment dismisses itself. Controls without actions only
 * produce a toast.
 */
package biz.drameza.bluehome.automaton.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.adapter.ListControlsListAdapter;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.log.Log;

/**
 * A fragment that shows a list of known {@link biz.drameza.bluehome.control.Control}s as a dialog or
 * in a Panel. if the {@link biz.drameza.bluehome.control.Control}s does not have any actions, the
 * user will be informed
 * 
 */
public class ListControlsFragment extends DialogFragment implements
        AdapterView.OnItemClickListener {

    ListControlsListAdapter mListAdapter;
    OnControlSelectedListener mOnControlSelectedListener;
    /**
     * Becomes true only in onCreateDialog, which runs only when the fragment is shown as a dialog;
     * it decides whether a selection dismisses the fragment.
     */
    boolean isDialog = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getActivity();
        mListAdapter =
                new ListControlsListAdapter(ctx, R.layout.list_controls_list_item,
                        ControlCollection.getControls(new ControlCollection.ControlNameComparator()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is attached, which
        // happens after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        isDialog = true;
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the list from the adapter's data each time the fragment returns to the
        // foreground.
        mListAdapter.notifyDataSetChanged();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_controls, null);
        ListView lv = (ListView) v.findViewById(R.id.list);
        lv.setAdapter(mListAdapter);
        lv.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked position is used as an index into the collection returned by
        // getControls(null).
        Control control = ControlCollection.getControls(null).get(i);
        if (control == null) {
            Log.e("ShouldNotHappen: User selected control, but null was returned.");
            return;
        } else {
            // A null action set means the control offers no actions; the user gets a toast and the
            // fragment stays open.
            if (control.generateActionSet(getActivity()) == null) {
                Toast.makeText(getActivity(), R.string.no_actions_available, Toast.LENGTH_SHORT)
                        .show();
                return;
            } else {
                // The listener is optional; without one a valid selection only closes the dialog,
                // and in a pane it does nothing.
                if (mOnControlSelectedListener != null)
                    mOnControlSelectedListener.onControlSelected(control);
                if (isDialog)
                    ListControlsFragment.this.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The listener is held only in this field, so it must be set again on each new instance before
     * a click can be reported.
     */
    public void setOnControlSelectedListener(OnControlSelectedListener mOnControlSelectedListener) {
        this.mOnControlSelectedListener = mOnControlSelectedListener;
    }

    /**
     * Implemented by the activity or fragment that receives notifications when a
     * {@link biz.drameza.bluehome.control.Control} is selected.
     * 
     */
    public interface OnControlSelectedListener {
        /**
         * Will be called when user selects a specific control
         * 
         * @param control The {@link biz.drameza.bluehome.control.Control} that was selected
         */
        public void onControlSelected(Control control);
    }
}
