/*
 * Shows a full-screen page, with action bar hidden and the window at full brightness, whose
 * background cycles red, blue and white. The step interval comes from a preference: FAST gives 100
 * ms, MEDIUM 300 and SLOW 500. A timer posts each colour change to the UI thread, and onDestroy
 * cancels it.
 */
package com.brilarix.flashlight;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class PoliceLights extends ActionBarActivity {

    private static final String WHITE = "#FFFFFF";
    private static final String BLUE = "#FF0A00FF";
    private static final String RED = "#FFFF000D";
    private int count = 0;
    private long delay = 100;
    private Timer strobeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_police_lights);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A value of 1 sets full brightness for this window only; the system setting is untouched.
        lp.screenBrightness = 1;
        getWindow().setAttributes(lp);


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PoliceLights.this);
        // The stored rate is upper-cased and defaults to FAST; a value that matches no case leaves
        // delay at its initial 100 ms.
        String blinkRate = sharedPreferences.getString(this.getResources().getString(R.string.pref_blink_rate_police), "FAST").toUpperCase();
        switch (blinkRate) {
            case "FAST":
                delay = 100;
                break;
            case "MEDIUM":
                delay = 300;
                break;
            case "SLOW":
                delay = 500;
                break;
        }
        final View layout = findViewById(R.id.layout);


        TimerTask strobeTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // count steps 0, 1, 2 and back to 0, and it changes only on the UI thread.
                        // At FAST, red shows at 0 ms, blue at 100, white at 200 and red again at
                        // 300, so one full cycle takes 300 ms.
                        switch (count) {
                            case 0:
                                count++;
                                layout.setBackgroundColor(Color.parseColor(RED));
                                break;
                            case 1:
                                count++;
                                layout.setBackgroundColor(Color.parseColor(BLUE));
                                break;
                            case 2:
                                count = 0;
                                layout.setBackgroundColor(Color.parseColor(WHITE));
                                break;
                        }
                    }
                });

            }
        };
        // The first colour is shown at 0 ms, then repeats at the chosen delay. The timer is
        // non-daemon, since the second argument is false; onDestroy cancels it.
        strobeTimer = new Timer("timer", false);
        strobeTimer.schedule(strobeTask, 0, delay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        strobeTimer.cancel();
    }

}
