/*
 * Drives the widget provider end to end. Battery state goes in as a sticky ACTION_BATTERY_CHANGED
 * broadcast that later service runs read. placeWidget has the shadow host create a widget and then
 * runs the services its broadcasts start, one at a time, through runNextService, which delivers
 * the broadcasts, takes the next started intent, checks it resolves through the manifest and
 * handles it synchronously. Each test then reads the host's current views for the widget id: the
 * level picture, the percentage text and the charging icon. Other tests run ApService or
 * CzyLadujeService directly after changing the battery. The alarm schedule and the "shar"
 * preferences are checked alongside.
 */
package com.rentania.heart_battery_5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The widget placed, ticked by its alarm, told of the charger, removed. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final SharedPreferences shar = app.getSharedPreferences("shar", Context.MODE_PRIVATE);

    /** A full update replaces the widget's views, as Android's cached copy is replaced. */
    @Before
    public void fullUpdatesReplaceTheViews()
    {
        host.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * Sending a new sticky broadcast replaces the previous one, so each call sets the reading for
     * every later service run. A negative scale leaves EXTRA_SCALE out, which tests a battery
     * without a scale.
     */
    static void battery(int level, int scale, int status)
    {
        Intent sticky = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
        if (scale >= 0)
            sticky.putExtra(BatteryManager.EXTRA_SCALE, scale);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(sticky);
    }

    /** Delivers pending broadcasts, then runs the next service that the host was asked to start. */
    static void runNextService(Class<? extends IntentService> expected)
    {
        Application app = RuntimeEnvironment.getApplication();
        // Broadcasts are delivered on the main looper; without idling, no service would be
        // recorded as started yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        // handleIntent runs the service's work on the test thread, so the views are updated when
        // it returns.
        Robolectric.buildIntentService(expected, started).create().handleIntent();
    }

    /** The host places the widget (enable, then update); the services they start then run. */
    static int placeWidget(int level)
    {
        Application app = RuntimeEnvironment.getApplication();
        battery(level, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ApWidgetProvider.class, R.layout.widget_layout);
        // Each of the two broadcasts, enable and update, starts ApService and then
        // CzyLadujeService, in that order.
        for (int call = 0; call < 2; call++)
        {
            runNextService(ApService.class);
            runNextService(CzyLadujeService.class);
        }
        // Fails if placing the widget starts any service beyond those four.
        assertNull(shadowOf(app).getNextStartedService());
        return id;
    }

    private int levelImage(int id)
    {
        ImageView image = host.getViewFor(id).findViewById(R.id.imageViewObrazek);
        // The drawable records the resource id it was built from, which identifies the level
        // picture.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private String number(int id)
    {
        return ((TextView) host.getViewFor(id).findViewById(R.id.textViewProcent)).getText().toString();
    }

    private ImageView chargingIcon(int id)
    {
        return host.getViewFor(id).findViewById(R.id.imageViewLadowanie);
    }

    @Test
    public void placingTheWidgetSetsTheAlarmStartsBothServicesAndShowsTheLevel()
    {
        int id = placeWidget(73);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every 20,000 ms as an RTC_WAKEUP alarm, and its pending intent targets
        // AlarmProvider.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(20000, alarm.getIntervalMs());
        assertEquals(AlarmProvider.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // 73 lies in the band above 70 and up to 75, so the 70 picture shows.
        assertEquals(R.drawable.obrazek_70, levelImage(id));
        assertEquals("73", number(id));
        // While discharging, the charging icon has no drawable.
        assertNull(chargingIcon(id).getDrawable());

        host.getViewFor(id).findViewById(R.id.imageViewObrazek).performClick();
        assertEquals(WidgetActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The host finds the provider and its widget info through the manifest.
        ActivityInfo provider = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(ApWidgetProvider.class.getName(), provider.name);
        assertEquals(R.xml.widget_info, provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
    }

    @Test
    public void alarmTickRedrawsTheLevel()
    {
        int id = placeWidget(73);
        battery(42, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);

        // Firing the alarm broadcasts to AlarmProvider, which starts ApService; runNextService
        // then checks that and runs it.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runNextService(ApService.class);
        // The wake lock taken for the tick must be released by the time the service returns; the
        // manifest must also grant WAKE_LOCK.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(PackageManager.PERMISSION_GRANTED,
                app.getPackageManager().checkPermission(Manifest.permission.WAKE_LOCK, app.getPackageName()));
        assertEquals(R.drawable.obrazek_40, levelImage(id));
        assertEquals("42", number(id));
    }

    @Test
    public void chargerBroadcastsSetAndClearTheIconAndStoreTheReadingOnBattery()
    {
        int id = placeWidget(73);
        // Clearing first lets the test show that connecting the charger writes nothing to the
        // preferences.
        shar.edit().clear().commit();

        battery(73, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runNextService(CzyLadujeService.class);
        assertEquals(R.drawable.ladowanie, shadowOf(chargingIcon(id).getDrawable()).getCreatedFromResId());
        assertTrue(shar.getAll().isEmpty());
        // The icon update keeps the level, and the alarm's redraw keeps the icon.
        assertEquals("73", number(id));
        // This runs ApService with no intent, as a plain redraw, to show the level update keeps
        // the icon.
        Robolectric.buildIntentService(ApService.class).create().handleIntent();
        assertEquals(R.drawable.ladowanie, shadowOf(chargingIcon(id).getDrawable()).getCreatedFromResId());

        battery(61, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        runNextService(CzyLadujeService.class);
        assertNull(chargingIcon(id).getDrawable());
        // On disconnect, the current level (61) and the time are stored as the reading that later
        // drops are measured from.
        assertEquals(61, shar.getInt("poziom", 0));
        assertTrue(shar.getLong("czas", 0) >= before);
    }

    @Test
    public void removingTheLastWidgetCancelsTheAlarm()
    {
        placeWidget(73);

        // The disabled broadcast is sent straight to the provider, as the host does when its last
        // widget goes.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, ApWidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void levelBandsHaveAnExclusiveLowerEdge()
    {
        int id = placeWidget(73);
        // Each pair is a level and the picture expected. Bands have an exclusive lower edge: 96 to
        // 99 show 95, 95 shows 90, and 5 falls to 0.
        int[][] cases = {{100, R.drawable.obrazek_100}, {99, R.drawable.obrazek_95}, {96, R.drawable.obrazek_95},
                {95, R.drawable.obrazek_90}, {6, R.drawable.obrazek_5}, {5, R.drawable.obrazek_0}};
        for (int[] c : cases)
        {
            battery(c[0], 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
            Robolectric.buildIntentService(ApService.class).create().handleIntent();
            assertEquals("level " + c[0], c[1], levelImage(id));
        }
    }

    @Test
    public void percentageIsTruncatedAndMinusOneWithoutAScale()
    {
        int id = placeWidget(73);
        // 73 of 150 is 48.67, which is shown as 48, so the percentage is truncated rather than
        // rounded.
        battery(73, 150, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Robolectric.buildIntentService(ApService.class).create().handleIntent();
        assertEquals("48", number(id));

        battery(73, -1, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Robolectric.buildIntentService(ApService.class).create().handleIntent();
        // Without EXTRA_SCALE the percentage comes out as -1, and that falls into the lowest
        // picture.
        assertEquals("-1", number(id));
        assertEquals(R.drawable.obrazek_0, levelImage(id));
    }

    @Test
    public void fullCountsAsChargingAndKeepsTheStoredReading()
    {
        int id = placeWidget(73);
        shar.edit().clear().commit();
        // BATTERY_STATUS_FULL shows the charging icon, and like charging it stores no reading.
        battery(100, 100, BatteryManager.BATTERY_STATUS_FULL);
        Robolectric.buildIntentService(CzyLadujeService.class).create().handleIntent();
        assertEquals(R.drawable.ladowanie, shadowOf(chargingIcon(id).getDrawable()).getCreatedFromResId());
        assertTrue(shar.getAll().isEmpty());
    }
}
