/*
 * Takes WakefulIntentService's static lock, then starts TaskButlerService with this broadcast's
 * extras, which carry the task label the service reads.
 */
package biz.drameza.bluehome.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WakefulIntentService.acquireStaticLock(context);
        Intent i = new Intent(context, TaskButlerService.class);
        i.putExtras(intent.getExtras());
        context.startService(i);
    }

}
