/*
 * Opened from the widget's level image, it shows the level image, the whole percentage and an
 * estimate of the remaining time, all built in onCreate. The estimate is a rate in milliseconds
 * per percentage point, multiplied by the current level. A new rate is measured only after a large
 * enough drop since the snapshot that CzyLadujeService stored, and it is averaged with up to five
 * earlier rates. Otherwise the last saved average or a fixed rate is used. onPause finishes the
 * activity.
 */
package com.rentania.heart_battery_5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WidgetActivity extends Activity
{
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;
    int xx,yy,textsize;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);

        sharedPreferences = getSharedPreferences("shar", Context.MODE_MULTI_PROCESS);

        int wczytany_poziom;
        long  wczytany_czas;
        // A czas of 0 means no snapshot has been stored yet, which sends onCreate to the final
        // else branch below.
        wczytany_poziom = sharedPreferences.getInt("poziom",0);
        wczytany_czas = sharedPreferences.getLong("czas",0);
        long aktualny_czas = System.currentTimeMillis();


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rLayout);
        yy       = metrics.heightPixels;
        xx        = metrics.widthPixels;

        // Height bands set the base size; for example, 800 px gives 22. A height above 1200 px
        // matches no branch and leaves textsize at its default of 0.
        if(yy <= 320)
            textsize = 16;
        else if(yy <= 420)
            textsize = 17;
        else if(yy <= 480)
            textsize = 18;
        else if(yy <= 650)
            textsize = 19;
        else if(yy <= 860)
            textsize = 22;
        else if(yy <= 1200)
            textsize = 23;



        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        double battery = -1;
        if (level >= 0 && scale > 0)
            battery = ((double) level / (double) scale) * 100;

        int intBattery = (int)battery;

        ImageView obrazekPoziom = new ImageView(this);
        // Fixed ids let the RelativeLayout BELOW rules refer to the image and the percentage text.
        // The time text needs no id because nothing is placed below it.
        obrazekPoziom.setId(101);
        int rozmiary;
        // Takes two-thirds of the shorter side, dividing first: 1080 px gives 1080/3*2 = 720 px,
        // and the top margin is then 720/20 = 36 px.
        if(xx < yy)
            rozmiary = xx/3*2;
        else
            rozmiary = yy/3*2;

        RelativeLayout.LayoutParams paramkiObrazka = new RelativeLayout.LayoutParams(rozmiary, rozmiary);
        paramkiObrazka.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramkiObrazka.topMargin = rozmiary/20;
        rl.addView(obrazekPoziom, paramkiObrazka);


        TextView poziomText = new TextView(this);
        poziomText.setTextColor(Color.rgb(0,0,0));
        poziomText.setGravity(Gravity.CENTER);
        poziomText.setTypeface(null, Typeface.BOLD);
        // setTextSize(float) uses sp, so with a base of 22 the percentage is 62 sp and the time
        // line is 27 sp.
        poziomText.setTextSize(textsize+40);
        poziomText.setId(102);
        RelativeLayout.LayoutParams paramkiTitle = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramkiTitle.addRule(RelativeLayout.BELOW,obrazekPoziom.getId());
        paramkiTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(poziomText, paramkiTitle);

        TextView czasText = new TextView(this);
        czasText.setTextColor(Color.rgb(0,0,0));
        czasText.setGravity(Gravity.CENTER);
        czasText.setTypeface(null, Typeface.BOLD);
        czasText.setTextSize(textsize+5);
        RelativeLayout.LayoutParams paramkiTitle2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramkiTitle2.addRule(RelativeLayout.BELOW,poziomText.getId());
        paramkiTitle2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(czasText, paramkiTitle2);






        // Uses the same thresholds as ApService, but sets the image as the view background: a
        // value above a bound picks that image, so 96 shows obrazek_95.
        if(intBattery > 99)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_100);
        else if(intBattery > 95)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_95);
        else if(intBattery > 90)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_90);
        else if(intBattery > 85)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_85);
        else if(intBattery > 80)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_80);
        else if(intBattery > 75)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_75);
        else if(intBattery > 70)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_70);
        else if(intBattery > 65)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_65);
        else if(intBattery > 60)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_60);
        else if(intBattery > 55)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_55);
        else if(intBattery > 50)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_50);
        else if(intBattery > 45)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_45);
        else if(intBattery > 40)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_40);
        else if(intBattery > 35)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_35);
        else if(intBattery > 30)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_30);
        else if(intBattery > 25)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_25);
        else if(intBattery > 20)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_20);
        else if(intBattery > 15)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_15);
        else if(intBattery > 10)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_10);
        else if(intBattery > 5)
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_5);
        else
            obrazekPoziom.setBackgroundResource(R.drawable.obrazek_0);


        poziomText.setText(String.valueOf(intBattery) + " %");


        // This activity never writes czas or poziom, so repeated openings compare against the same
        // snapshot until CzyLadujeService stores a new one.
        if(wczytany_czas > 0)
        {
            // A new rate is measured only after a drop of at least 3 points, for example stored 80
            // and current 77. This also keeps the divisor below at 3 or more, never zero.
            if(wczytany_poziom - 2 > intBattery)
            {
                long [] wczytane_srednio = new long[10];
                long roznica_czasu = aktualny_czas - wczytany_czas;
                int roznica_poziomu = wczytany_poziom - intBattery;

                // Gives milliseconds per point: 1,800,000 ms over a 5-point drop gives 360,000.
                wczytane_srednio[0] = roznica_czasu / roznica_poziomu;

                // Slots 1 to 5 hold the last stored rates, newest first, and 0 marks an empty
                // slot.
                wczytane_srednio[1] = sharedPreferences.getLong("srednio_1",0);
                wczytane_srednio[2] = sharedPreferences.getLong("srednio_2",0);
                wczytane_srednio[3] = sharedPreferences.getLong("srednio_3",0);
                wczytane_srednio[4] = sharedPreferences.getLong("srednio_4",0);
                wczytane_srednio[5] = sharedPreferences.getLong("srednio_5",0);

                // pomocnicza counts the new rate plus each non-zero stored one, so it is at least
                // 1 and the average never divides by zero.
                int pomocnicza = 1;
                long sumka = wczytane_srednio[0];
                for(int z=1; z<6; z++)
                {
                    if(wczytane_srednio[z] != 0)
                    {
                        pomocnicza = pomocnicza + 1;
                        sumka = sumka + wczytane_srednio[z];
                    }
                }




                // For example, a new rate of 360,000 and one stored 400,000 average to 380,000; at
                // 75 that gives 28,500,000 ms, shown as About 7 hrs 55 min left.
                long pozostalo = (sumka / pomocnicza) * intBattery;     // wskazuje mi przez ile milisekund bedzie dzialala bateria
                czasText.setText(podaj_pozostaly_czas(pozostalo));

                editor = sharedPreferences.edit();

                // srednio keeps the average for the branches that do not measure a new rate.
                editor.putLong("srednio", (sumka / pomocnicza));
                // Shifts the history by one slot: the new rate goes to slot 1, slots 1 to 4 move
                // to 2 to 5, and the old slot 5 is dropped.
                editor.putLong("srednio_1", (wczytane_srednio[0]));
                editor.putLong("srednio_2", (wczytane_srednio[1]));
                editor.putLong("srednio_3", (wczytane_srednio[2]));
                editor.putLong("srednio_4", (wczytane_srednio[3]));
                editor.putLong("srednio_5", (wczytane_srednio[4]));

                editor.commit();

            }
            else
            {
                // With no new measurement, this reuses the last saved average, or 1716000 ms per
                // point if none has been saved; for example, 50 then gives 85,800,000 ms, shown as
                // About 23 hrs 50 min left.
                long wczytane_srednio = sharedPreferences.getLong("srednio",0);
                if(wczytane_srednio > 0)
                    czasText.setText(podaj_pozostaly_czas(intBattery * wczytane_srednio));
                else
                    czasText.setText(podaj_pozostaly_czas(intBattery * 1716000));

            }



        }
        else
        {
            long wczytane_srednio = sharedPreferences.getLong("srednio", 0);
            if (wczytane_srednio > 0)
                czasText.setText(podaj_pozostaly_czas(intBattery * wczytane_srednio));
            else
                czasText.setText(podaj_pozostaly_czas(intBattery * 1716000));
        }



    }



    /**
     * Takes milliseconds and truncates them to whole seconds. Days, hours and minutes appear only
     * when non-zero, and leftover seconds are dropped, so anything under a minute gives just About
     * and left. For example, 90,061,000 ms becomes 1 days 1 hrs 1 min.
     */
    public String podaj_pozostaly_czas(long pozostaly)
    {

        String wynik = "About ";
        pozostaly = pozostaly/1000;     //zamiana milisekund na sekundy

        if(pozostaly / 86400 > 0)
        {
            wynik = wynik + String.valueOf(pozostaly / 86400) + " days ";
            pozostaly = pozostaly % 86400;
        }

        if(pozostaly / 3600 > 0)
        {
            wynik = wynik + String.valueOf(pozostaly / 3600) + " hrs ";
            pozostaly = pozostaly % 3600;
        }

        if(pozostaly / 60 > 0)
            wynik = wynik + String.valueOf(pozostaly / 60) + " min ";

        wynik = wynik + " left";
        return wynik;
    }


    @Override
    public void onPause()
    {
        // Finishing on pause closes the activity whenever it leaves the foreground, so the next
        // tap runs onCreate again and recomputes everything.
        finish();
        super.onPause();
    }
}
