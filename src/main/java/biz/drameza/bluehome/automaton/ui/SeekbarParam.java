/*
 * Integer parameter picked with a seek bar between min and max inclusive. A SeekBar counts from 0,
 * so the bar's maximum is max - min and every value is progress + min. setValue accepts only
 * strings that parse as integers; any other value is logged and the old one kept.
 */
package biz.drameza.bluehome.automaton.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.drameza.bluehome.R;
import biz.drameza.log.Log;

public class SeekbarParam extends ActionParam {

    /**
     * Inclusive bounds of the value; the bar is built from them in getView.
     */
    private int min;
    private int max;

    public SeekbarParam(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void setValue(String value) {
        try {
            Integer.parseInt(value);
            super.setValue(value);
        } catch (NumberFormatException ex) {
            Log.e("Given value is not a number: " + value);
        }
    }

    @Override
    public View getView(Context ctx) {
        LayoutInflater li = LayoutInflater.from(ctx);
        View v = li.inflate(R.layout.seekbar_param, null);
        final SeekBar seekbar = (SeekBar) v.findViewById(R.id.seeker);
        final TextView tvValue = (TextView) v.findViewById(R.id.value);
        TextView tvMin = (TextView) v.findViewById(R.id.min);
        TextView tvMax = (TextView) v.findViewById(R.id.max);

        // Example: min 16 and max 30 give a bar maximum of 14, and progress 4 maps to the value
        // "20".
        seekbar.setMax(max - min);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the value; the setProgress call below reports fromUser
                // false, so the stored value is not written again.
                if (fromUser) {
                    String newValue = Integer.toString(progress + min);
                    tvValue.setText(newValue);
                    SeekbarParam.this.setValue(newValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // A missing or non-numeric stored value falls back to min, so the parse below cannot fail.
        try {
            Integer.parseInt(getValue());
        } catch (Exception ex) {
            setValue(Integer.toString(min));
        }

        // Progress is relative to min
        seekbar.setProgress(Integer.parseInt(getValue()) - min);
        tvValue.setText(getValue());
        tvMin.setText(Integer.toString(min));
        tvMax.setText(Integer.toString(max));

        return v;
    }
}
