/*
 * Shows a full-screen, full-brightness warning light whose upper and lower halves swap between
 * yellow and dark grey. The blink period comes from the stored warning blink-rate preference; a
 * Timer thread ticks at that period and posts each swap to the UI thread, and onDestroy cancels
 * the timer.
 */
package com.brilarix.flashlight;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class WarningLights extends AppCompatActivity {

    /**
     * Blink period in ms; 500 stays in effect only when the stored rate is none of SLOW, MEDIUM or
     * FAST.
     */
    private int delay=500;
    private boolean isYellowAbove;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning_lights);

        ActionBar supportActionBar = getSupportActionBar();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        setBrightnessToFull();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // toUpperCase lets stored values match in any letter case; the default MEDIUM applies when
        // nothing is stored, giving 600 ms.
        String speed = sharedPref.getString(getResources().getString(R.string.pref_blink_rate_warning), "MEDIUM");
        switch (speed.toUpperCase()) {
            case "SLOW":
                delay = 1000;
                break;
            case "MEDIUM":
                delay = 600;
                break;
            case "FAST":
                delay = 200;
                break;
        }
        final View upperView=findViewById(R.id.view_up);
        final View bottomView=findViewById(R.id.view_down);

        final TimerTask myTask=new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so view updates go through the UI
                // thread; isYellowAbove is only touched there.
                WarningLights.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        // isYellowAbove starts false, so the first tick runs showYellowAbove.
                        if(isYellowAbove) {
                            isYellowAbove=false;
                            showYellowBelow(upperView,bottomView);
                        }
                        else {
                            isYellowAbove=true;
                            showYellowAbove(upperView,bottomView);
                        }
                    }
                });

            }
        };

        // A non-daemon timer thread keeps running until it is cancelled, which onDestroy does.
        timer = new Timer("timer", false);

        // Delay 0 runs the first swap at once; with FAST each half stays yellow for 200 ms, a full
        // cycle of 400 ms.
        timer.schedule(myTask, 0, delay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop blinking once the screen is gone
        if (timer != null) {
            timer.cancel();
        }
    }

    private void showYellowBelow(View upperView, View bottomView) {
        // Dark grey on top, yellow below; showYellowAbove is the mirror image.
        upperView.setBackgroundColor(Color.parseColor("#ff272727"));
        bottomView.setBackgroundColor(Color.parseColor("#ffffe000"));
    }

    private void showYellowAbove(View upperView, View bottomView) {
        upperView.setBackgroundColor(Color.parseColor("#ffffe000"));
        bottomView.setBackgroundColor(Color.parseColor("#ff272727"));
    }

    private void setBrightnessToFull() {
        // screenBrightness runs from 0 to 1, so 1 is full brightness; it applies only while this
        // window is shown and leaves the system setting unchanged.
        float brightness = 1;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

}
