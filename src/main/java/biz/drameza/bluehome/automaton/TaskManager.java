package biz.drameza.bluehome.automaton;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import biz.drameza.bluehome.service.OnAlarmReceiver;

/*
Class to handle interface towards android event schedule manager to
set a wakeup alarm at a certain time to trigger a certain task. This
task alarm will survive a hibernation of the device.

You can check for set alarms by calling "adb shell dumpsys alarm" from the commandline
 */
public class TaskManager {

    /**
     * Cancels both the alarm and the PendingIntent itself.
     */
    public void cancelAlarm(Context context, String taskLabel) {
        PendingIntent pIntent = getPendingIntent(context, taskLabel);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        pIntent.cancel();
    }

    public void setAlarm(Context context, TaskAction event) {
        // Set alarm to trigger OnAlarmReceiver where the work is done
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. A dateDue already in the
        // past, such as 0, fires right away.
        alarmManager.set(AlarmManager.RTC_WAKEUP, event.getDateDue(), getPendingIntent(context, event.getLabel()));
    }

    /*
    The pendingintent is necessary for the alarm manager to know what intent to set or cancel
     */
    private PendingIntent getPendingIntent(Context context, String taskLabel) {
        Intent intent = new Intent(context, OnAlarmReceiver.class).putExtra("biz.drameza.bluehome.tasklabel", taskLabel);
        // Extras are ignored when matching intents, so the label's hash is the request code: each
        // label gets its own PendingIntent, and setting or cancelling one leaves the others.
        return PendingIntent.getBroadcast(context, taskLabel.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
