/*
 * Landscape three-pane editor for devices: the list fragment from the layout reports selection,
 * removal and add clicks to this activity, which places the matching editor fragment in
 * R.id.config_pane. Only one editor is kept at a time, since the back stack is popped before each
 * replace. mControl records which device the current editor belongs to, so a removal can close its
 * editor.
 */
package biz.drameza.bluehome;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import biz.drameza.bluehome.adapter.LogListAdapter;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.BasicControl;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.bluehome.db.LogDatabaseConnector;
import biz.drameza.bluehome.fragments.CreateControlDialogFragment;
import biz.drameza.bluehome.fragments.MultiPaneEditControlsFragment;
import biz.drameza.log.Log;

/**
 * Displays edit interface for devices on tablet/landscape
 * 
 *
 */

public class MultiPaneEditActivity extends BasicConnectionActivity
    implements MultiPaneEditControlsFragment.OnControlSelectedListener, 
    MultiPaneEditControlsFragment.OnControlRemovalListener,
    MultiPaneEditControlsFragment.OnAddClickListener{

	private static final String LOGTAG = "BlueHome Edit";
	MultiPaneEditControlsFragment mMultiPaneEditControlsFragment;
	/**
	 * Device whose editor is in config_pane; it is null when no editor is open or when the add
	 * editor is shown.
	 */
	Control mControl = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state means fragments from an earlier instance are not
		// restored, so the pane starts empty and the list fragment is the one from the layout.
		super.onCreate(null);
		setContentView(R.layout.threepanes_edit);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// The list fragment comes from the layout; registering this activity for all three
		// callbacks is what lets it drive the editor pane.
		mMultiPaneEditControlsFragment = (MultiPaneEditControlsFragment) getSupportFragmentManager().findFragmentById(R.id.controls);
		mMultiPaneEditControlsFragment.setOnControlSelectedListener(this);
		mMultiPaneEditControlsFragment.setOnControlRemovalListener(this);
		mMultiPaneEditControlsFragment.setOnAddClickListener(this);
	}

    @Override
    public void onPause(){
    	super.onPause(); 
    	Log.i(LOGTAG, "onPause");
    }

    
    @Override
    public void onResume(){
    	super.onResume();
    	Log.i(LOGTAG, "onResume");
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.i(LOGTAG, "onDestroy");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.configure, menu);
		return true;
	}


	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			switch (item.getItemId()) {
			// Shows the stored log entries in a dialog; any other item goes to the superclass.
			case R.id.debug_log:
				LogDatabaseConnector connector = new LogDatabaseConnector();
				LogListAdapter logList = new LogListAdapter(this, R.layout.log_list_item, connector.getLogs() );
				logList.showInAlertDialog(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}
	
	@Override
	public void onControlRemoved(Control control) {
		// Removing a device other than the one being edited, or any device while none is edited,
		// leaves the pane as it is.
		if (mControl == null || !mControl.equals(control)) {
			return;
		}
		// the removed device is being edited, so its editor is closed
		getSupportFragmentManager().popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
		mControl = null;
	}

	@Override
	public void onControlSelected(Control control) {
		// The editor is built from a JSON snapshot of the device plus the list adapter; a null
		// result means this device has no editor and the pane is left unchanged.
		BasicControl.NewControlFragment fragment = control.getNewControlFragment(control.serializeToJson(), mMultiPaneEditControlsFragment.getAdapter());
		if (fragment == null) {
			Toast.makeText(this, "Device cannot be edited.", Toast.LENGTH_SHORT).show();
		} else {
			// we replace the parameter editor with the new fragment
			// any changes that were not committed previously are lost
			FragmentManager manager = getSupportFragmentManager();
			// Popping the whole back stack first drops the previous editor and its uncommitted
			// changes, so the stack holds at most the new one.
			manager.popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
	        FragmentTransaction transaction = manager.beginTransaction();
	        transaction.replace(R.id.config_pane, fragment, "edit_control" );
	        transaction.addToBackStack(null);
	        transaction.commit();
	        // mControl is updated only when an editor was actually shown.
	        mControl = control;
        }
	}

	@Override
	public void onAddClick() {
		if (Config.inLiteMode()) {
			// for demo, 3 controls is what is allowed
			if (ControlCollection.getControlCount() >= 3) {
				Toast.makeText(this, R.string.device_limit_for_demo_mode_reached, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		CreateControlDialogFragment fragment = new CreateControlDialogFragment();
		// The list adapter receives the callback for the device created in this dialog.
		fragment.setOnControlEditedListener(mMultiPaneEditControlsFragment.getAdapter());
		
        FragmentManager manager = getSupportFragmentManager();
		manager.popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE );	// because we replace
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.config_pane, fragment, "add_control" );
        transaction.addToBackStack(null);
        transaction.commit();
        // The add editor replaces the device editor, so no device is being edited now.
        mControl = null;
		
	}


}
