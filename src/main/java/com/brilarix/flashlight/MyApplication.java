/*
 * Holds process-wide static state for the app's screens; none of it is saved, so it starts over
 * whenever the process does.
 */
package com.brilarix.flashlight;

import android.app.Application;

/**
 * The app's Application class. It records whether the main screen is in front, and holds the
 * billing key that MainActivity and SettingsActivity hand to IabHelper.
 */
public class MyApplication extends Application {

    /**
     * The store's public key is not part of this source, so none is given here.
     */
    public static final String base64EncodedPublicKey = "";

    private static boolean activityVisible;

    /**
     * Paired with activityPaused; the flag is a plain boolean, so the last call wins.
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
