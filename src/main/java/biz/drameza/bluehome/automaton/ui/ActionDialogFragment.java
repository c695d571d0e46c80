/*
 * Edits one task action in a dialog, either loading a stored action by id or creating a new one
 * for the control given by uid. onCreate resolves the control and the action, builds the control's
 * action set and preselects the action in it. onCreateView binds the label field, the action
 * spinner and the parameter area to that set. Save copies the set's current selection back into
 * the action and stores it. When no control can be found, a toast is shown and the dialog
 * dismisses itself.
 */
package biz.drameza.bluehome.automaton.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.ActionSet;
import biz.drameza.bluehome.automaton.TaskAction;
import biz.drameza.bluehome.control.BasicControl;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.exception.JKnxXmlException;
import biz.drameza.log.Log;

import javax.xml.xpath.XPathExpressionException;

public class ActionDialogFragment extends DialogFragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String TASKID = "taskId";
    public static final String ACTIONID = "actionId";
    public static final String CONTROLUID = "actionControl";
    EditText etLabel;
    private TaskAction actionTask;
    private BasicControl device;
    private ActionSet actionSet;

    /**
     * Either use controlUid or actionId. Sending in -1 for the actionId indicates a new action
     */
    public static ActionDialogFragment newInstance(int taskId, int actionId, String controlUid) {
        // The framework keeps the arguments Bundle when it re-creates the fragment, so onCreate
        // can always read the three values from it.
        ActionDialogFragment instance = new ActionDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TASKID, taskId);
        args.putInt(ACTIONID, actionId);
        args.putString(CONTROLUID, controlUid);

        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int taskId = getArguments().getInt(TASKID);
        int actionId = getArguments().getInt(ACTIONID);
        String controlUid = getArguments().getString(CONTROLUID);

        // Any id of 0 or more loads a stored action, and its control comes from that action, so
        // controlUid is ignored; a negative id builds a new action from controlUid.
        if (actionId > -1) {
            // Load action if possible
            actionTask = TaskAction.load(actionId);
            device = (BasicControl) getControl(actionTask.getControlUID());
        } else {
            // Create new action
            device = (BasicControl) getControl(controlUid);
            if (device != null) {
                // The new action gets a default label from the control, e.g. a control labelled
                // "Hall" gives "Hall Action". Nothing is stored until Save is pressed.
                actionTask = new TaskAction(taskId, device.getLabel() + " Action", controlUid);

            }
        }

        // Reached by both branches: either the control failed to load or the uid was unknown.
        if (device == null) {
            Toast.makeText(getActivity(), "Error retrieving device details. Quitting editor.", Toast.LENGTH_SHORT).show();
            Log.e("Error retrieving device details. Bundle must have been null");
            ActionDialogFragment.this.dismiss();
            // Returning here skips generateActionSet, which would need a non-null device.
            return;
        }

        // actionSet holds the choices shown by the spinner and parameter views; selectAction sets
        // it to the action being edited.
        actionSet = device.generateActionSet(getActivity());
        actionSet.selectAction(actionTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The framework still gets here after onCreate found no control and asked to be
        // dismissed; there is nothing to show then.
        if (device == null) return null;
        View v = inflater.inflate(R.layout.dialog_action, null);

        getDialog().setTitle(device.getTypeName() + " Action");

        // Prepare the label EditText
        etLabel = (EditText) v.findViewById(R.id.label);
        etLabel.setText(actionTask.getLabel());

        // Prepare the Spinner that contains all the actions
        Spinner spnAction = (Spinner) v.findViewById(R.id.action);
        actionSet.attachActionSpinner(spnAction);
        LinearLayout paramLayout = (LinearLayout) v.findViewById(R.id.param);
        actionSet.attachParamPlaceholder(paramLayout);

        // Cancel Button
        Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionDialogFragment.this.dismiss();
            }
        });

        // Save Button
        Button btnSave = (Button) v.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field is read from whatever the action set has selected at the moment of
                // the click, then stored, and only then is the dialog closed.
                actionTask.setLabel(etLabel.getText().toString());
                actionTask.setAction(actionSet.getSelectedAction().getActionID());
                actionTask.setParam(actionSet.getSelectedAction().getActionParamValue());
                actionTask.setNeedsUpdate(actionSet.getSelectedAction().getNeedsUpdate());
                actionTask.setDescription(actionSet.getSelectedAction().toString());

                actionTask.store();
                ActionDialogFragment.this.dismiss();
            }
        });
        return v;
    }

    /**
     * Returns null when Control.load throws either of the two caught exceptions; the result is
     * cast to BasicControl, which the callers also rely on.
     */
    private Control getControl(String controlUid) {
        BasicControl resultControl;
        try {
            resultControl = (BasicControl) Control.load(controlUid);
        } catch (XPathExpressionException e) {
            resultControl = null;
        } catch (JKnxXmlException e) {
            resultControl = null;
        }
        return resultControl;
    }
}
