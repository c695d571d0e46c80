package biz.drameza.bluehome.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnStartTaskReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Same pattern as the alarm receiver, but the extras go to TaskButlerService.
        WakefulIntentService.acquireStaticLock(context);
        Intent i = new Intent(context, TaskButlerService.class);
        i.putExtras(intent.getExtras());
        context.startService(i);
    }

}
