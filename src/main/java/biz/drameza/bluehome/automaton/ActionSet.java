package biz.drameza.bluehome.automaton;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.automaton.ui.ActionParam;
import biz.drameza.log.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/*
This class collects one or more sets of Action(s), which can be attached to
widgets to set them up for presentation in the UI
 */
public class ActionSet {

    /**
     * Insertion order is kept, so the spinner lists actions in the order they were added. The key
     * is the action ID.
     */
    private LinkedHashMap<Integer, Action>actions = new LinkedHashMap<>();

    private Action selectedAction = null;
    private LinearLayout placeholder;
    private Context context;

    public ActionSet(Context context) {
        this.context = context;
    }

    public void addAction(Action action) {
        // The first action added with a given ID wins; later ones with the same ID are ignored.
        if (!actions.containsKey(action.actionID))
            actions.put(action.actionID, action);
    }

    public int size() {
        return actions.size();
    }

    public Action getSelectedAction() {
        return selectedAction;
    }

    /**
     * The task's stored param is written into the matched action's ActionParam. An unknown ID only
     * logs and leaves the previous selection in place.
     */
    public void selectAction(TaskAction action) {
        if (actions.containsKey(action.getActionID())) {
            selectedAction = actions.get(action.getActionID());
            if (selectedAction.getActionParam() != null)
                selectedAction.getActionParam().setValue(action.getParam());
        } else Log.e("Given action not in array: " + action.getActionID());
    }

    /*
    Use a Spinner to present a list of Actions pulled through an ActionSet
     */
    public void attachActionSpinner(Spinner spinner) {
        // Create an ArrayAdapter using the actions and a default spinner layout
        ArrayAdapter<Action> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                new ArrayList<>(actions.values()));
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        // Init selection by comparing selected item to adapter items
        int pos = 0;
        // Action does not override equals, so this matches by reference. With no match, including
        // a null selection, position 0 is used.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(selectedAction)) {
                pos = i;
                break;
            }
        }
        spinner.setSelection(pos);

        // The listener dereferences the placeholder, so attachParamPlaceholder must be called
        // before any selection event fires.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // If an action is selected, attach its action parameter presentation to
                // the parameter placeholder
                selectedAction = (Action)parent.getItemAtPosition(pos);
                updateParamView();
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }


    public void attachParamPlaceholder(LinearLayout layout) {
        placeholder = layout;
    }

    /**
     * Clearing first keeps exactly one parameter view in the placeholder after each selection.
     */
    private void updateParamView() {
        placeholder.removeAllViews();
        if (selectedAction.getActionParam() != null)
            placeholder.addView(selectedAction.getActionParam().getView(context));
        else {
            TextView textParam = new TextView(context);
            textParam.setText("  (No parameter needed)");
            placeholder.addView(textParam);
        }
    }

    public static class Action {

        private String label;
        private int actionID;
        private ActionParam actionParam;
        private boolean needsUpdate = false;

        public Action(int resid, int actionID, ActionParam actionParam, boolean needsUpdate) {
            // The label is resolved once, from application resources, when the action is built.
            this.label = MyApplication.getAppContext().getResources().getString(resid);
            this.actionID = actionID;
            this.actionParam = actionParam;
            this.needsUpdate = needsUpdate;
        }

        public Action(int resid, int actionID, ActionParam actionParam) {
            this(resid, actionID, actionParam, false);
        }

        public int getActionID() {
            return actionID;
        }

        public String getActionParamValue() {
            return actionParam == null ? null : actionParam.getValue();
        }

        public ActionParam getActionParam() {
            return actionParam;
        }

        /**
         * Returns 1 or -1, never 0. TaskAction.needsUpdate treats only values above 0 as true.
         */
        public int getNeedsUpdate() {
            return needsUpdate ? 1 : -1;
        }

        public String toString() {
            // The spinner shows this text, with the parameter value appended when one is set, e.g.
            // "label (value)".
            return (getActionParamValue() == null) ? label : (label + " (" + getActionParamValue() + ")");
        }
    }
}
