/*
 * Runs on the IntentService worker thread each time it is started, which ApWidgetProvider and
 * every AlarmProvider broadcast do. onHandleIntent takes one RemoteViews from buildUpdate and
 * applies it to every instance of the provider at once. buildUpdate reads only the sticky battery
 * broadcast, so no run depends on an earlier one.
 */
package com.rentania.heart_battery_5;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.RemoteViews;

/**
 * Rebuilds the level image, percentage text, tap action and charging icon for every
 * ApWidgetProvider widget, using the sticky battery broadcast.
 */
public class ApService extends IntentService
{

    public ApService()
    {
        super("ApService");
    }


    @Override
    public void onHandleIntent(Intent intent)
    {
        ComponentName me = new ComponentName(this, ApWidgetProvider.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);

        // Applies the same views to every instance of ApWidgetProvider through its ComponentName,
        // rather than to a list of widget ids.
        mgr.updateAppWidget(me, buildUpdate(this));
    }


    private RemoteViews buildUpdate(Context context)
    {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // Passing a null receiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int poziom = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int skala = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Stays -1 when level or scale is missing or scale is zero. The cast then gives -1, which
        // shows obrazek_0 and the text -1.
        double procent = -1;
        if (poziom >= 0 && skala > 0)
        procent = ((double) poziom / (double) skala) * 100;

        // The cast truncates: level 199 of scale 200 gives 99.5, shown as 99.
        int intProcent = (int) procent;


        // Each branch needs a value strictly above its bound, so a value equal to a bound falls to
        // the next lower image. For example, 96 shows obrazek_95, 95 shows obrazek_90, and
        // anything from -1 to 5 shows obrazek_0.
        if(intProcent > 99)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_100);
        else if(intProcent > 95)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_95);
        else if(intProcent > 90)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_90);
        else if(intProcent > 85)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_85);
        else if(intProcent > 80)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_80);
        else if(intProcent > 75)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_75);
        else if(intProcent > 70)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_70);
        else if(intProcent > 65)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_65);
        else if(intProcent > 60)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_60);
        else if(intProcent > 55)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_55);
        else if(intProcent > 50)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_50);
        else if(intProcent > 45)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_45);
        else if(intProcent > 40)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_40);
        else if(intProcent > 35)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_35);
        else if(intProcent > 30)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_30);
        else if(intProcent > 25)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_25);
        else if(intProcent > 20)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_20);
        else if(intProcent > 15)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_15);
        else if(intProcent > 10)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_10);
        else if(intProcent > 5)
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_5);
        else
            updateViews.setImageViewResource(R.id.imageViewObrazek, R.drawable.obrazek_0);

        // Shows the bare number, with no percent sign.
        updateViews.setTextViewText(R.id.textViewProcent, String.valueOf(intProcent));

        Intent i = new Intent(this, WidgetActivity.class);
        // Uses request code 0 and flags 0. Tapping the level image opens WidgetActivity.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);

        updateViews.setOnClickPendingIntent(R.id.imageViewObrazek, pi);

        // The full update replaces all views, so it sets the charging icon as CzyLadujeService does.
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Both CHARGING and FULL show the icon. Any other status, including a missing one (-1),
        // clears it with resource 0.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        updateViews.setImageViewResource(R.id.imageViewLadowanie, isCharging ? R.drawable.ladowanie : 0);


        return(updateViews);
    }
}
