/*
 * Startup gate run on each resume: it trims the log database, then shows the EULA until it is
 * accepted. Once accepted, lite mode shows a demo warning whose button opens BlueHomeActivity,
 * while full mode migrates the lite configuration and opens BlueHomeActivity directly. Accepting
 * the EULA restarts this activity, so onResume runs again and reaches the accepted branch.
 */
package biz.drameza.bluehome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.db.LogDatabaseConnector;
import biz.drameza.log.Log;

public class SplashActivity extends Activity {
	private Intent myIntent;
    private static final boolean ENABLE_DEBUGGING = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.large_screen)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	    
	    setContentView(R.layout.splash);
	}
	
	@Override
	protected void onResume(){
	    super.onResume();
        Log.i("SPLASH", "onResume");
        
    	// The log size limit is applied on every resume, before the EULA check.
    	LogDatabaseConnector.limitSize();
        
        if (!Eula.wasAccepted(this)) {
        	
	    	Eula.showEula(this);
        } else {
    	 	Config.setInitialized(true);
    	 	// A last mode of LITE gets the standard warning and has its configuration sanitized;
    	 	// any other last mode gets the unlocked warning. The mode is recorded only after this
    	 	// choice.
    	 	if (Config.checkLiteMode()) {
	        	if (Config.getLastMode()== Config.mode.LITE) {
	                showDemoWarning(R.string.demo_warning_standard);
	        		Config.sanitizeLiteConfig();
	        	} else {
	                showDemoWarning(R.string.demo_warning_unlocked);
	        	}
        		Config.setLastMode();
        	} else {
        		// moving from lite to full
        		Config.copyLiteConfig();
        		Config.setLastMode();
        		Config.upgradeConfig();
        		startMainActivity();
        	}
    	 	
		}
	}
	
	@Override
	public void onPause(){
		super.onPause(); 
	}
	
	
    /**
     * The dialog cannot be cancelled, so its single button, which starts the main activity, is the
     * only way past it.
     */
    public void showDemoWarning(int resourceId) {
    	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	  builder.setMessage(resourceId)
    	  		.setTitle(R.string.bluehome_demo_mode)
    	  		.setIcon(R.drawable.icon_small)
    	         .setCancelable(false)
    	         .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                startMainActivity();
    	           }
    	         });
    	  builder.show();
    }

	private void startMainActivity() {
		myIntent = new Intent(getApplicationContext(), BlueHomeActivity.class);
        startActivity(myIntent);
        // Finishing removes the splash screen from the back stack, so Back from the main activity
        // does not return here.
        finish(); 		
	}
}
