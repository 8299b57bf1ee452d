/*
 * This is the main flashlight screen. A ten-marker circular view sits in the middle: its centre
 * toggles the camera torch, and its markers, in pairs, open settings, warning lights, police
 * lights or the screen light, or toggle a strobe. On create it applies preference defaults, may
 * post an ongoing notification and start the shake service, and asks in-app billing whether the
 * full version is owned, which decides whether the ad is shown. onResume may switch the torch on,
 * and onPause cancels every timer and frees the camera. The flash, strobe and auto-off paths share
 * one camera field and static timers, and they move between states through toggleFlash, StrobeOn,
 * StrobeOff and releaseFlash.
 */
package com.brilarix.flashlight;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brilarix.flashlight.util.IabHelper;
import com.brilarix.flashlight.util.IabResult;
import com.brilarix.flashlight.util.Inventory;
import com.brilarix.flashlight.util.ShakeService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sababado.circularview.CircularView;
import com.sababado.circularview.Marker;
import com.sababado.circularview.SimpleCircularViewAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    static final String TAG = "IN-APP BILLING";
    static final String PRODUCT_ID = "full_version";
    /**
     * Set once in onCreate and read by every torch path; when false, releaseFlash leaves cam
     * alone.
     */
    private static boolean isFlashAvailable;
    /**
     * The timers and tasks are static, so a timer started by one activity instance can be
     * cancelled by the next.
     */
    private static TimerTask strobeTask;
    private static TimerTask autoOffTask;
    private static Timer strobeTimer;
    private static Timer autoOffTimer;
    /**
     * Null whenever no camera is held; releaseFlash resets it after each use.
     */
    private Camera cam;
    /**
     * Strobe phase flipped on the UI thread by each tick.
     */
    private boolean isStrobeLightOff;
    private boolean isFlashOn;
    private boolean isStrobeOn;
    private IabHelper mHelper;
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

    /**
     * Also used by the call receiver to choose its camera setup path.
     */
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The same resumed/paused calls appear in onResume, onPause and onDestroy, so the
        // application is told of each transition.
        MyApplication.activityResumed();

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // This must run before onResume, whose toggleFlash reads the flag.
        isFlashAvailable = checkIfFlashAvail();


        circularViewObjectSetup();


        // Passing false writes the XML defaults only if they were never applied, so saved user
        // choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        boolean status = sharedPreferences.getBoolean(this.getResources().getString(R.string.pref_sticky_notification), true);
        if (status) {
            makeNotification(MainActivity.this);
        }
        boolean flashEnabled = sharedPreferences.getBoolean(getResources().getString(R.string.pref_flash_on_shake), true);
        if (flashEnabled) {
            // This calls the private no-argument helper, which starts ShakeService.
            startService();
        }
        checkIfProUser();

    }

    private void circularViewObjectSetup() {
        final MainActivity.MySimpleCircularViewAdapter mAdapter = new MainActivity.MySimpleCircularViewAdapter();
        final CircularView mCircularViewObject = (CircularView) findViewById(R.id.circular_view);

        /* Set the adapter to use with the circular view object. */
        mCircularViewObject.setAdapter(mAdapter);

        /* The center toggles the flash; marker pairs open the other features. */
        mCircularViewObject.setOnCircularViewObjectClickListener(new CircularView.OnClickListener() {
            @Override
            public void onClick(CircularView circularView) {
                // Passing true also swaps the centre image between plain and glowing.
                toggleFlash(true);
            }

            @Override
            public void onMarkerClick(CircularView circularView, Marker marker, int position) {
                // Markers are mapped in pairs: 0 and 1 open the screen light, 2 and 3 warning
                // lights, 4 and 5 toggle the strobe, 6 and 7 police lights, 8 and 9 settings. The
                // adapter reports exactly ten markers, so every position has an action.
                if (position == 8 || position == 9) {
                    openSettings();
                }
                if (position == 2 || position == 3) {
                    turnOnWarningLights();
                }
                if (position == 6 || position == 7) {
                    turnOnPoliceLights();
                }
                if (position == 0 || position == 1) {
                    turnScreenLightOn();
                }
                if (position == 4 || position == 5) {
                    toggleStrobe();
                }
            }
        });
    }

    private void startService() {
        Intent serviceIntent = new Intent(this, ShakeService.class);
        startService(serviceIntent);
    }

    /**
     * The view is made visible first. True then loads a fresh ad request, while false hides the
     * view again and destroys it.
     */
    private void showAds(boolean show) {
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setVisibility(View.VISIBLE);

        if (show) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.INVISIBLE);
            mAdView.destroy();
        }
    }


    /**
     * Setup and the inventory query are both asynchronous, and the query is issued from the setup
     * callback even when setup failed, which is only logged. A failed query shows ads. A
     * successful one stores the pro flag under pref_isProUser and shows ads only when the full
     * version is not owned.
     */
    private void checkIfProUser() {
        String base64EncodedPublicKey = MyApplication.base64EncodedPublicKey;
        mHelper = new IabHelper(MainActivity.this, base64EncodedPublicKey);
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                if (result.isFailure()) {
                    showAds(true);
                } else {
                    // The purchase is looked up by the product id constant; apply writes the flag
                    // in the background.
                    boolean isProUser = inventory.hasPurchase(PRODUCT_ID);
                    if (isProUser) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(getResources().getString(R.string.pref_isProUser), true)
                                .apply();
                        showAds(false);
                    } else {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(getResources().getString(R.string.pref_isProUser), false)
                                .apply();
                       showAds(true);
                    }
                }
            }
        };
        mHelper.startSetup(new
           IabHelper.OnIabSetupFinishedListener() {
               public void onIabSetupFinished(IabResult result) {
                   if (!result.isSuccess()) {
                       Log.d(TAG, "Problem setting up In-app Billing: " + result);
                   }
                   mHelper.queryInventoryAsync(mGotInventoryListener);
               }
           });
    }

    private void makeNotification(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // onResume reads this extra to turn the torch on even when the startup preference is off.
        intent.putExtra("fromNotification", true);
        // FLAG_UPDATE_CURRENT with request code 0 reuses any existing pending intent and replaces
        // its extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification = new Notification.Builder(context)
                .setContentTitle("Flashlight")
                .setContentText("Tap to turn ON Flashlight")
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.bulb)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.bulb));
        Notification n;
        // build exists from Jelly Bean on; older releases use the deprecated getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = notification.build();
        } else {
            n = notification.getNotification();
        }
        // NO_CLEAR and ONGOING keep the notification from being dismissed. The fixed id makes each
        // onCreate replace it rather than add another.
        n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(SettingsFragment.NOTIFICATION_ID, n);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Exiting the process also ends any non-daemon timer threads still running.
        System.exit(0);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.activityPaused();

    }

    private boolean checkIfFlashAvail() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Any running strobe is stopped first, so flash and strobe never hold the camera together.
     * With no flash, a toast appears and the screen light opens. Otherwise the torch turns off, or
     * it turns on by opening the camera and starting the preview, with an error dialog if the
     * camera could not be opened.
     */
    private void toggleFlash(boolean anim) {
        if (isStrobeOn)
            StrobeOff();

        if (!isFlashAvailable) {
            Toast.makeText(MainActivity.this, "Flash not found in this device.", Toast.LENGTH_LONG).show();
            turnScreenLightOn();
        } else if (isFlashOn) {
            if (anim)
                ((ImageView) findViewById(R.id.imageView)).setImageResource(R.drawable.circle);
            isFlashOn = false;
            // The pending auto-off must be cancelled, because its task calls this toggle and would
            // otherwise switch the torch back on later.
            if (autoOffTask != null) autoOffTask.cancel();
            if (autoOffTimer != null) autoOffTimer.cancel();
            releaseFlash();
        } else {
            isFlashOn = true;
            if (anim)
                ((ImageView) findViewById(R.id.imageView)).setImageResource(R.drawable.circle_glow);
            initializeFlash();
            if (cam != null) {
                cam.startPreview();
            } else {
                showErrorDialog();
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            boolean prefEnabled = sharedPreferences.getBoolean(this.getResources().getString(R.string.pref_auto_off), true);
            // When the auto-off preference is on, arming happens whether or not the camera opened.
            if (prefEnabled) {
                autoOff();
            }
        }
    }

    /**
     * Any earlier auto-off is cancelled first, so at most one stays pending. After 60000 ms, that
     * is one minute, the task posts toggleFlash to the UI thread, because it touches views and the
     * camera; with the torch still on, that call turns it off.
     */
    private void autoOff() {
        if (autoOffTask != null) autoOffTask.cancel();
        if (autoOffTimer != null) autoOffTimer.cancel();
        autoOffTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleFlash(true);
                    }
                });

            }
        };
        autoOffTimer = new Timer("timer2", false);
        autoOffTimer.schedule(autoOffTask, 60000);
    }

    private void openSettings() {
        Intent settingsActivity = new Intent(this, SettingsActivity.class);
        startActivity(settingsActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // onPause always releases the torch, so with this default-true preference every resume
        // turns it on again.
        boolean prefEnabled = sharedPref.getBoolean(getResources().getString(R.string.pref_startup_flash), true);
        boolean fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        if (prefEnabled || fromNotification) {
            if (!isFlashAvailable) {
                Toast.makeText(getApplicationContext(), "No flash found in this device", Toast.LENGTH_LONG).show();
            } else {
                // The shake extra only adds this hint; the torch is toggled either way.
                if (getIntent().getBooleanExtra("shake", false)) {
                    Toast.makeText(MainActivity.this, "You can turn off 'SHAKE FEATURE' from Settings anytime.", Toast.LENGTH_LONG).show();
                }
                toggleFlash(true);
            }
        }
    }

    /**
     * Any failure is caught and printed, so callers test cam for null afterwards. If Camera.open
     * throws, cam keeps its previous value, which the release before each call has set to null.
     */
    private void initializeFlash() {
        try {
            if (getAndroidVersion() < 21) {
                cam = Camera.open();
                Camera.Parameters params;
                params = cam.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(params);
            } else {
                cam = Camera.open();
                Camera.Parameters params;
                params = cam.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(params);
                // On API 21 and up a SurfaceTexture is attached as preview target before the
                // preview is started.
                SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
                try {
                    cam.setPreviewTexture(mPreviewTexture);
                } catch (IOException ex) {
                    Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("Flash Resources are occupied, Restarting your device may help.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Both timers are cancelled and the strobe flag is cleared before the camera is released, so
     * no tick or auto-off acts on a freed camera after the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
        if (strobeTask != null) {
            strobeTask.cancel();
        }
        if (strobeTimer != null) {
            strobeTimer.cancel();
        }
        if (autoOffTask != null) autoOffTask.cancel();
        if (autoOffTimer != null) autoOffTimer.cancel();
        isStrobeOn = false;
        ((ImageView) findViewById(R.id.imageView)).setImageResource(R.drawable.circle);

        releaseFlash();
    }

    /**
     * The torch counts as off from here on. Does nothing more when the device has no flash.
     * Otherwise cam ends up null even if stopPreview or release throws.
     */
    private void releaseFlash() {
        isFlashOn = false;
        if (isFlashAvailable) {
            if (cam != null) {
                try {
                    cam.stopPreview();
                    cam.release();
                } catch (Exception e) {
                    cam = null;
                }
                cam = null;
            }
        }
    }

    /**
     * The flag is set only after StrobeOn returns. This runs on the UI thread, and ticks are
     * posted to it, so the first tick sees true.
     */
    private void toggleStrobe() {
        if (!isFlashAvailable) {
            Toast.makeText(getApplicationContext(),
                    "Flash not found on this device", Toast.LENGTH_LONG).show();
        } else {
            if (!isStrobeOn) {
                ((ImageView) findViewById(R.id.imageView)).setImageResource(R.drawable.circle_strobe);
                StrobeOn();
                isStrobeOn = true;
            } else {
                ((ImageView) findViewById(R.id.imageView)).setImageResource(R.drawable.circle);
                StrobeOff();
                isStrobeOn = false;
            }
        }
    }

    /**
     * The camera is reopened fresh, and a busy camera shows the error dialog instead. Ticks run
     * every 500 ms, so one on/off cycle lasts 1 s. Each tick is posted to the UI thread, so
     * isStrobeLightOff and cam change only there; a tick still queued when the strobe stops does
     * nothing.
     */
    private void StrobeOn() {
        releaseFlash();
        initializeFlash();
        if (cam == null) {
            showErrorDialog();
        } else {
            strobeTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStrobeOn) {
                                return;
                            }
                            // The phase is never reset between runs, so a new strobe starts from
                            // whichever phase the last one ended in.
                            if (isStrobeLightOff) {
                                isStrobeLightOff = false;
                                cam.startPreview();
                            } else {
                                isStrobeLightOff = true;
                                cam.stopPreview();
                            }
                        }
                    });

                }
            };
            strobeTimer = new Timer("timer", false);
            strobeTimer.schedule(strobeTask, 0, 500);
        }
    }

    private void StrobeOff() {
        // The flag makes ticks already posted to the UI thread return early; cancel only stops
        // future runs.
        isStrobeOn = false;
        if (strobeTask != null) {
            strobeTask.cancel();
        }
        if (strobeTimer != null)
            strobeTimer.cancel();
        releaseFlash();
    }

    private void turnOnPoliceLights() {
        Intent intent = new Intent(this, PoliceLights.class);
        startActivity(intent);
    }

    private void turnOnWarningLights() {
        Intent intent = new Intent(this, WarningLights.class);
        startActivity(intent);
    }

    private void turnScreenLightOn() {
        Intent intent = new Intent(this, ScreenLight.class);
        startActivity(intent);
    }

    /**
     * The store app's search URI is tried first; if no activity handles it, the web store page is
     * opened instead.
     */
    public void openStore(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")));
        }
    }

    /**
     * Supplies the ten markers whose positions onMarkerClick maps to actions; each is given the
     * same icon and radius and is set invisible.
     */
    public class MySimpleCircularViewAdapter extends SimpleCircularViewAdapter {

        @Override
        public int getCount() {
            return 10;
        }

        @Override
        public void setupMarker(final int position, final Marker marker) {
            marker.setSrc(R.drawable.ic_launcher);
            marker.setFitToCircle(true);
            marker.setVisibility(View.INVISIBLE);
            marker.setRadius(100);
        }
    }
}
