/*
 * Posts one auto-cancelling "Executed" notification titled by the caller that opens
 * BlueHomeActivity when tapped, and cancels notifications by any id.
 */
package biz.drameza.bluehome.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import biz.drameza.bluehome.BlueHomeActivity;
import biz.drameza.bluehome.R;

public class NotificationHelper {
    /**
     * A fixed id makes each new notification replace the previous one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 4874;

    public void sendBasicNotification(Context context, String title) {

        // The title doubles as the ticker text; tapping launches the activity through
        // getPendingIntent and dismisses the notification.
        Notification notification = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentIntent(getPendingIntent(context))
                .setContentTitle(title)
                .setContentText("Executed")
                .setSmallIcon(R.drawable.icon_green_small)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .build();
        getNotificationManager(context).notify(NOTIFICATION_ID, notification);
    }

    PendingIntent getPendingIntent(Context context) {
        return (PendingIntent.getActivity(
                context,
                0,
                new Intent(context, BlueHomeActivity.class),
                0));
    }

    NotificationManager getNotificationManager(Context context) {
        return ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Accepts any id, not only NOTIFICATION_ID.
     */
    public void cancelNotification(Context context, int id) {
        getNotificationManager(context).cancel(id);
    }
}
