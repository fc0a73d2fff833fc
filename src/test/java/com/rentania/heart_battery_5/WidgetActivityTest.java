/*
 * Checks the screen that a widget tap opens: which drawable, percentage and time-left text it
 * shows, and how it reads and rewrites the stored drop reading and averages in the "shar"
 * preferences. Each test sets that file up, builds the activity through open(), and reads the
 * texts by child position. The battery is 50 of 100 and discharging before every test.
 */
package com.rentania.heart_battery_5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The level screen that tapping the widget opens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences shar = app.getSharedPreferences("shar", Context.MODE_PRIVATE);

    @Before
    public void setUp()
    {
        WidgetTest.battery(50, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    /**
     * setup() runs the activity through create, start and resume, so the layout is filled before
     * its root is returned.
     */
    private RelativeLayout open(ActivityController<WidgetActivity> screen)
    {
        return screen.setup().get().findViewById(R.id.rLayout);
    }

    /**
     * Children are read by position (0 image, 1 percentage, 2 time left), so reordering the layout
     * breaks these tests.
     */
    private String timeLeft(RelativeLayout screen)
    {
        return ((TextView) screen.getChildAt(2)).getText().toString();
    }

    @Test
    public void tappingTheWidgetOpensTheLevelScreenAndLeavingItEndsIt()
    {
        int id = WidgetTest.placeWidget(50);
        // Clicking fires the widget image's pending intent; the shadow application records the
        // activity it starts.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.imageViewObrazek).performClick();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertNotNull(app.getPackageManager().resolveActivity(tapped, 0));

        ActivityController<WidgetActivity> screen = Robolectric.buildActivity(WidgetActivity.class, tapped);
        RelativeLayout views = open(screen);
        // Level 50 shows the 45 picture because each band's lower edge is exclusive, as WidgetTest
        // checks.
        assertEquals(R.drawable.obrazek_45, shadowOf(((ImageView) views.getChildAt(0)).getBackground()).getCreatedFromResId());
        assertEquals("50 %", ((TextView) views.getChildAt(1)).getText().toString());
        // With no stored reading the fixed rate applies: 50 points at 1,716,000 ms each is
        // 85,800,000 ms, which is 23 hrs 50 min.
        assertEquals("About 23 hrs 50 min  left", timeLeft(views));

        // Pausing the screen finishes it.
        screen.pause();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withoutANewDropTheSavedOrFixedRateIsUsed()
    {
        shar.edit().clear().putLong("srednio", 3600000).commit();
        // 50 points times the saved 3,600,000 ms is 180,000,000 ms, which is 50 hours and reads as
        // 2 days 2 hrs.
        assertEquals("About 2 days 2 hrs  left", timeLeft(open(Robolectric.buildActivity(WidgetActivity.class))));

        // Stored 2 points above: not yet a drop that counts.
        long czas = System.currentTimeMillis() - 3600000;
        shar.edit().putLong("czas", czas).putInt("poziom", 52).commit();
        assertEquals("About 2 days 2 hrs  left", timeLeft(open(Robolectric.buildActivity(WidgetActivity.class))));

        // Stored below the level now, with no saved average.
        shar.edit().remove("srednio").putInt("poziom", 40).commit();
        // A stored level above the current one is required. Here 40 is below 50, so there is no
        // drop and no saved average, and the fixed rate gives the same text as the first test.
        assertEquals("About 23 hrs 50 min  left", timeLeft(open(Robolectric.buildActivity(WidgetActivity.class))));
        assertFalse(shar.contains("srednio_1"));
    }

    @Test
    public void aDropOfMoreThanTwoPointsAveragesTheNewRateWithTheStoredOnesAndShiftsThem()
    {
        // The reading is 53 points 90 minutes ago, so at level 50 it is 3 points in 5,400,000 ms,
        // or 1,800,000 ms a point. Slots 2, 4 and 5 are empty.
        shar.edit().clear()
                .putLong("czas", System.currentTimeMillis() - 5400000).putInt("poziom", 53)
                .putLong("srednio_1", 1200000).putLong("srednio_3", 600000).commit();

        // (1,800,000 + 1,200,000 + 600,000) / 3 ms a point, times 50.
        assertEquals("About 16 hrs 40 min  left", timeLeft(open(Robolectric.buildActivity(WidgetActivity.class))));
        // The 1000 ms tolerance covers clock time passing between writing "czas" and the activity
        // reading it.
        assertEquals(1200000, shar.getLong("srednio", 0), 1000);
        assertEquals(1800000, shar.getLong("srednio_1", 0), 1000);
        // Each slot moves up one: the new rate goes to 1, old 1 goes to 2, old 2 (absent) becomes
        // 0 in 3, and old 3 goes to 4.
        assertEquals(1200000, shar.getLong("srednio_2", 0));
        assertEquals(0, shar.getLong("srednio_3", -1));
        assertEquals(600000, shar.getLong("srednio_4", 0));
        assertEquals(0, shar.getLong("srednio_5", -1));
    }

    @Test
    public void timeLeftDropsSecondsAndZeroUnits()
    {
        WidgetActivity screen = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        // 90,061,000 ms is 86,400,000 (1 day), 3,600,000 (1 hr), 60,000 (1 min) and 1,000 ms, and
        // the leftover second is dropped.
        assertEquals("About 1 days 1 hrs 1 min  left", screen.podaj_pozostaly_czas(90061000));
        // 86,460,000 ms is a day and a minute; the zero hours are left out of the text.
        assertEquals("About 1 days 1 min  left", screen.podaj_pozostaly_czas(86460000));
        // Under one minute every unit is zero, so only the frame words remain.
        assertEquals("About  left", screen.podaj_pozostaly_czas(59999));
    }
}
