/*
 * Lists control types from Control.getTypeList, and when one is picked it creates a fresh control
 * of that type and opens its editor. On three-pane layouts the editor fragment replaces this one
 * in the config pane as a back-stack entry, and the stored OnControlEditedListener is passed
 * along. On other layouts the control is serialized to JSON and sent to the type's own activity
 * under the controljson extra. Cancel pops the back stack on three panes and dismisses the dialog
 * otherwise.
 */
package biz.drameza.bluehome.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.adapter.ControlTypeListAdapter;
import biz.drameza.bluehome.control.BasicControl;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.Control.OnControlEditedListener;
import biz.drameza.log.Log;

public class CreateControlDialogFragment extends DialogFragment implements OnItemClickListener {
    private ControlTypeListAdapter mListAdapter;
    private OnControlEditedListener mOnControlEditedListener;

    public void setOnControlEditedListener(OnControlEditedListener l) {
        mOnControlEditedListener = l;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListAdapter = new ControlTypeListAdapter(getActivity(), R.layout.new_control_list_item, Control.getTypeList());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("CREATE", "onResume()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_new_control, null);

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

        ListView listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the editor opens, on both layouts.
        dismiss();

        // A new instance is made from the clicked row's type name instead of reusing the row's tag
        // object. A null result opens nothing.
        Control ctrl = Control.getInstance(((Control) view.getTag()).getTypeName());
        if (ctrl != null) {
            ctrl.clearView();

            if (getResources().getBoolean(R.bool.has_three_panes)) {
                BasicControl.NewControlFragment ctnl = ctrl.getNewControlFragment(ctrl.serializeToJson(), mOnControlEditedListener);
                // Removing this fragment and adding the editor in one back-stack entry means
                // popping it restores this list.
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).add(R.id.config_pane, ctnl, "dialog").addToBackStack(null).commit();
            } else {
                Intent creationIntent = ctrl.newIntent(getActivity());
                creationIntent.putExtra("controljson",
                        ctrl.serializeToJson());
                startActivity(creationIntent);
            }
        }
    }
}
