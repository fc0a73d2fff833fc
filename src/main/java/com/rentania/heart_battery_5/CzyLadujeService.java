/*
 * Updates only the charging icon on every widget instance. While the battery is not charging, it
 * also records the current time and whole percentage in the preferences file "shar".
 * WidgetActivity later reads that snapshot to measure how far the level has dropped since then.
 */
package com.rentania.heart_battery_5;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.widget.RemoteViews;

public class CzyLadujeService extends IntentService
{
    public CzyLadujeService()
    {
        super("CzyLadujeService");
    }


    @Override
    public void onHandleIntent(Intent intent)
    {
        ComponentName me = new ComponentName(this, ApWidgetProvider.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);

        // A partial update keeps the level image, percentage text and tap action that ApService set.
        mgr.partiallyUpdateAppWidget(mgr.getAppWidgetIds(me), buildUpdate(this));
    }


    private RemoteViews buildUpdate(Context context)
    {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        Intent currentIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int status = currentIntent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
        // FULL counts as charging, so no snapshot is saved while the battery sits full on the
        // charger.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        if(isCharging)
        {
            updateViews.setImageViewResource(R.id.imageViewLadowanie, R.drawable.ladowanie);
        }
        else
        {
            updateViews.setImageViewResource(R.id.imageViewLadowanie, 0);

            int poziom = currentIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int skala = currentIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // As in ApService, this is -1 when level or scale is unavailable, and that -1 would
            // then be stored as the level.
            double procent = -1;
            if (poziom >= 0 && skala > 0)
                procent = ((double) poziom / (double) skala) * 100;
            int intProcent = (int) procent;

            long czas = System.currentTimeMillis();
            // Uses the same file name and mode that WidgetActivity reads. czas and poziom
            // overwrite the previous snapshot each time the battery is seen not charging.
            SharedPreferences sharedpreferences = context.getSharedPreferences("shar", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            editor.putLong("czas", czas);
            editor.putInt("poziom", intProcent);
            // commit writes synchronously, so the snapshot is stored before onHandleIntent
            // returns.
            editor.commit();

        }


        return(updateViews);
    }
}
