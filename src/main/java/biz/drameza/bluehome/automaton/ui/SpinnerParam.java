/*
 * Parameter chosen from a fixed list of strings shown in a spinner. setValue accepts only strings
 * found in the list; any other string is logged and dropped. getView builds a new spinner each
 * time, preselects the current value or the first entry when it is not found, and writes each
 * selection back through setValue.
 */
package biz.drameza.bluehome.automaton.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import biz.drameza.log.Log;

import java.util.ArrayList;

public class SpinnerParam extends ActionParam implements AdapterView.OnItemSelectedListener {

    private ArrayList<String> spinnerArray;

    public SpinnerParam(ArrayList<String> spinnerArray) {
        this.spinnerArray = spinnerArray;
        // A null list is replaced by an empty one, so contains and the adapter still work; the
        // spinner then shows nothing.
        if (this.spinnerArray == null)
            this.spinnerArray = new ArrayList<String>();
    }

    @Override
    public void setValue(String value) {
        if (spinnerArray.contains(value))
            super.setValue(value);
        else
            Log.e("Given value not in array: " + value);
    }

    @Override
    public View getView(Context ctx) {
        Spinner spnValues = new Spinner(ctx);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnValues.setMinimumWidth(10000);
        spnValues.setAdapter(adapter);
        // Example: list [Off, On] with value "On" selects position 1; a value not in the list
        // leaves position 0.
        int position = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(getValue())) {
                position = i;
                break;
            }
        }
        spnValues.setSelection(position);
        // The spinner also reports its initial selection once laid out, so with no matching value
        // the first entry becomes the stored value.
        spnValues.setOnItemSelectedListener(this);

        return spnValues;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        setValue(adapterView.getItemAtPosition(i).toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
