/*
 * Answers each received broadcast by logging its challenge extra and broadcasting a fixed reply
 * under the biz.drameza.bluehome.response action.
 */
package biz.drameza.bluehome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ChallengeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
         Log.i("Receiver", "received " + intent.getStringExtra("challenge"));
         Intent i = new Intent();
         i.setAction("biz.drameza.bluehome.response");
         i.putExtra("response", "hallo back to you");
         context.sendBroadcast(i);
    }
}
