/*
 * Forwards every broadcast it receives to CzyLadujeService, which refreshes the charging icon and,
 * when the battery is not charging, saves a battery snapshot.
 */
package com.rentania.heart_battery_5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CzyLadujeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(context,CzyLadujeService.class));

    }
}
