package com.rentania.heart_battery_5;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stands in for the home screen's side of AppWidgetManager, which Robolectric 4.18.1 leaves out:
 * updating by ComponentName hands the views to every widget id of that provider, as Android does,
 * and a partial update changes only the views that it names.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager
{
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views)
    {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /** A partial update adds its views' changes to each widget's current views. */
    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views)
    {
        for (int id : appWidgetIds)
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
    }
}
