/*
 * Test screen that resets and initializes Config, adds the view of an on/off spinner parameter
 * preset to off to a linear layout, and opens an ActionDialogFragment through the platform
 * fragment manager.
 */
package biz.drameza.bluehome;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import biz.drameza.bluehome.automaton.ui.ActionDialogFragment;
import biz.drameza.bluehome.automaton.ui.SpinnerParam;
import biz.drameza.bluehome.config.Config;

import java.util.ArrayList;

public class TestActivity extends FragmentActivity {

	private LinearLayout mLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Config is marked uninitialized before init runs.
    	Config.setInitialized(false);
    	Config.init();
		setContentView(R.layout.linear_layout);
		mLayout = (LinearLayout) findViewById(R.id.layout);
		ArrayList<String> offOn = new ArrayList<String>();
		offOn.add("on");
		offOn.add("off");
		SpinnerParam model =  new SpinnerParam(offOn);
		model.setValue("off");
		mLayout.addView( model.getView(this));
		
		ActionDialogFragment dialog = ActionDialogFragment.newInstance(1, 5, null);
		dialog.show(getFragmentManager(), "dialog");
	}

}
