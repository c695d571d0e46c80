/*
 * Forwards the screen off and screen on broadcasts to the ScreenActionReceiver given at
 * construction; other actions are ignored.
 */
package biz.drameza.bluehome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Intercepts Intent.ACTION_SCREEN_OFF and Intent.ACTION_SCREEN_ON, triggers event handlers
 * 
 *
 */
public class ScreenReceiver extends BroadcastReceiver {

    private ScreenActionReceiver mScreenActionReceiver;
    
    public ScreenReceiver(ScreenActionReceiver receiver) {
        mScreenActionReceiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            mScreenActionReceiver.onScreenOff();
        }
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            mScreenActionReceiver.onScreenOn();
        }
    }

    /**
     * Callback the owner implements to react when the screen turns on or off.
     */
    public interface ScreenActionReceiver {
        public void onScreenOn();
        public void onScreenOff();
    }

}
