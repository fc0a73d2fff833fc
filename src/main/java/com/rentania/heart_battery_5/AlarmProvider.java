/*
 * Drives periodic widget refreshes. SetAlarm schedules a repeating wake-up broadcast to this
 * receiver, each broadcast starts ApService, and CancelAlarm removes the schedule.
 */
package com.rentania.heart_battery_5;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AlarmProvider extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The partial wake lock covers only handing off the service start. It is released as soon
        // as startService returns.
        PowerManager.WakeLock wl = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"");
        wl.acquire();

        Intent myIntent = new Intent(context.getApplicationContext(), ApService.class);
        context.startService(myIntent);

        wl.release();
    }


    public static void SetAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmProvider.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // Fires at once, then every 20000 ms, and wakes the device each time.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20000, pi);
    }


    public static void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, AlarmProvider.class);
        // Uses the same receiver class and request code 0 as SetAlarm, so this matches the
        // scheduled alarm and cancels it.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
