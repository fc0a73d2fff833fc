/*
 * Ties the widget lifecycle to the refresh machinery. The first instance starts the repeating
 * alarm, each system update starts both services, and removing the last instance cancels the
 * alarm.
 */
package com.rentania.heart_battery_5;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class ApWidgetProvider extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.i("WidgetTemplate", "Updating widgets " + Arrays.asList(appWidgetIds));

        // Each service runs on its own. ApService rebuilds the whole widget, while
        // CzyLadujeService patches only the charging icon and may record a level snapshot.
        context.startService(new Intent(context, ApService.class));
        context.startService(new Intent(context, CzyLadujeService.class));

    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);

        Log.i("WidgetTemplate", "widget wystartowal ");

        AlarmProvider.SetAlarm(context);

        context.startService(new Intent(context, ApService.class));
        context.startService(new Intent(context, CzyLadujeService.class));

    }


    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);

        Log.i("WidgetTemplate", "widget zatrzymany ");

        AlarmProvider.CancelAlarm(context);
    }
}
