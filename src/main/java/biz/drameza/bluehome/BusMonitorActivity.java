package biz.drameza.bluehome;

import android.os.Bundle;

import biz.drameza.bluehome.fragments.BusMonitorFragment;

public class BusMonitorActivity extends BasicConnectionActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// three pane devices show the bus monitor inside the main activity
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			finish();
			// Return so no fragment is added to an activity that is finishing.
			return;
		}
		// A recreated activity gets its monitor fragment back from the framework.
		if (savedInstanceState == null) {
			BusMonitorFragment busFrag = new BusMonitorFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, busFrag).commit();
		}
	}
}
