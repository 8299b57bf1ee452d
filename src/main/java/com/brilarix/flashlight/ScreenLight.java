/*
 * Makes the display a full-screen light: the window goes full screen, the action bar is hidden
 * when the theme has one, and window brightness is forced to the top.
 */
package com.brilarix.flashlight;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

/**
 * Full-screen white light at full window brightness.
 */
public class ScreenLight extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_light);

        ActionBar supportActionBar = getSupportActionBar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 1 is the top of the 0-to-1 range; the override holds only for this window.
        lp.screenBrightness = 1;
        getWindow().setAttributes(lp);
    }
}
