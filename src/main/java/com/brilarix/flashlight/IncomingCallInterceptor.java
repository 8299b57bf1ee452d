/*
 * When the calls preference is on, each phone-state broadcast starts or stops a torch strobe. The
 * ringing state opens the camera in torch mode and schedules a task that flips the preview every
 * 300 ms; every other state cancels that task and releases the camera. strobeOn releases any held
 * camera before opening it, and strobeOff clears the timer fields before releasing. Afterwards the
 * shake service is started when its preference is on, and any exception raised while handling the
 * broadcast is printed and shown in a short toast.
 */
package com.brilarix.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.brilarix.flashlight.util.ShakeService;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receiver that flashes the camera torch while the phone is ringing, but only when the calls
 * preference is on. The camera, timer and task are static, so they outlive this instance and
 * strobeOff can stop and free them from any instance.
 */
public class IncomingCallInterceptor extends BroadcastReceiver {

    private static Camera cam;
    /**
     * Strobe phase, read and flipped only by the timer task; it starts false.
     */
    private boolean isLightOff;
    private static Timer strobeTimer;
    private static TimerTask strobeTask;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The calls preference defaults to false, so nothing happens until it has been
            // switched on.
            boolean blinkOnCall = sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_calls), false);
            if (blinkOnCall) {
                // phoneNumber first holds the phone state extra, and only in the ringing branch is
                // it overwritten with the incoming number.
                String phoneNumber = intent.getStringExtra("state");
                String msg = "Phone state changed to " + phoneNumber;

                // Calling equals on the constant means a broadcast without a state extra yields
                // false and takes the stop branch instead of throwing.
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneNumber)) {
                    phoneNumber =
                            intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    msg += ". Incoming number is " + phoneNumber;
                    strobeOn();
                } else {
                    strobeOff();
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // Unlike the calls preference, this one defaults to true when never saved, and the
                // service is started after ringing and non-ringing states alike.
                boolean shakeService = sharedPref.getBoolean(context.getResources().getString(R.string.pref_flash_on_shake), true);
                if (shakeService){
                    Intent serviceIntent = new Intent(context, ShakeService.class);
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions from Camera.open or from setting parameters land here, because
            // initializeFlash does not catch them.
            Toast.makeText(context, "Something went wrong, Flashlight failed to blink \n\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    private void strobeOff() {
        if (strobeTask != null) {
            strobeTask.cancel();
        }
        if (strobeTimer != null) {
            strobeTimer.cancel();
            strobeTimer.purge();
        }
        strobeTask = null;
        strobeTimer = null;
        if (cam != null) cam.stopPreview();
        releaseFlash();
    }

    /**
     * Stops and releases the shared camera and leaves cam null whether or not either call throws,
     * so strobeOn can open it again.
     */
    private void releaseFlash() {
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

    /**
     * Opens the default camera in torch mode; on API 21 and up it also attaches a SurfaceTexture
     * as the preview target. Only the IOException from setPreviewTexture is handled here.
     */
    private void initializeFlash() {
        if (MainActivity.getAndroidVersion() < 21) {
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
            SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
            try {
                cam.setPreviewTexture(mPreviewTexture);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The camera is released before it is reopened. Ticks start at 0 ms and repeat every 300 ms,
     * so the torch first lights at about 300 ms and one on/off cycle takes 600 ms.
     */
    private void strobeOn() {
        releaseFlash();
        initializeFlash();
        if (cam != null) {
            strobeTask = new TimerTask() {
                @Override
                public void run() {
                    // isLightOff starts false, so the first tick at 0 ms stops the preview.
                    if (isLightOff) {
                        isLightOff = false;
                        cam.startPreview();
                    } else {
                        isLightOff = true;
                        cam.stopPreview();
                    }
                }
            };
            // Because the timer is non-daemon, its thread keeps running after onReceive returns,
            // until strobeOff cancels it.
            strobeTimer = new Timer("timer", false);
            strobeTimer.schedule(strobeTask, 0, 300);
        }
    }
}
