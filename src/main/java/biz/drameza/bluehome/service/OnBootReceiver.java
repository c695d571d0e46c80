/*
 * Takes WakefulIntentService's static lock, then starts TaskButlerService without extras.
 */
package biz.drameza.bluehome.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WakefulIntentService.acquireStaticLock(context);

        // From O on, the service is started with startForegroundService; older levels use plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, TaskButlerService.class));
        } else {
            context.startService(new Intent(context, TaskButlerService.class));
        }
    }

}
