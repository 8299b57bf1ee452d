/*
 * Keeps shake detection running apart from any screen: the Shake made in onCreate listens on the
 * sensor manager until onDestroy unregisters that same Shake object.
 */
package com.brilarix.flashlight.util;

import android.app.Service;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.brilarix.flashlight.Shake;

/**
 * Started service for flash on shake: while it runs, a Shake listens on the sensor manager.
 */
public class ShakeService extends Service {

    private SensorManager sensorManager;
    private Shake shake;

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Shake registers itself for accelerometer events when made.
        shake = new Shake(sensorManager, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after killing it, which makes a new
        // Shake.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(shake);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
