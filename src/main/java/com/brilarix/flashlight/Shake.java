/*
 * Detects a quick back-and-forth shake from accelerometer readings and, when one is found, opens
 * MainActivity with the shake and FROMNOTIFICATION extras set. The constructor registers this
 * listener for the accelerometer if the device lists one; otherwise it shows a toast and registers
 * nothing. Each reading becomes the difference from the previous reading, stored with a timestamp,
 * and at most every 200 ms checkForShake drops points older than 1.5 s and counts direction swings
 * per axis. A detected shake clears the stored points and the previous reading, and readings are
 * then ignored for one second.
 */
package com.brilarix.flashlight;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Shake implements SensorEventListener{

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Context context;

    public Shake(SensorManager mSensorManager, Context context){
        this.mSensorManager=mSensorManager;
        this.context=context;

        // The full list is scanned only to learn whether any accelerometer exists; the sensor
        // actually registered is the default accelerometer.
        List<Sensor> listOfSensorsOnDevice = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        boolean found = false;
        for (int i = 0; i < listOfSensorsOnDevice.size(); i++) {
            if(listOfSensorsOnDevice.get(i).getType() == Sensor.TYPE_ACCELEROMETER) {
                init = false;
                //Set the Accelerometer Sesnor as the default sesnor available in the Phone
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                //Register the specified listener for the accelerometer sensor here, at the game
                //rate (about 50 readings a second), so 1.5 s of readings can hold 14 swings
                mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_GAME);
                found = true;
                break;
            }
        }
        if (!found) {
            Toast.makeText(context, "ACCELEROMETER sensor is NOT available on device", Toast.LENGTH_SHORT).show();
        }

    }


    private class DataPoint {
        public float x;
        public float y;
        public float z;
        public long atTimeMilliseconds;

        public DataPoint(float x, float y, float z, long atTimeMilliseconds) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.atTimeMilliseconds=atTimeMilliseconds;
        }
    }

    /**
     * KEEP_DATA_POINTS_FOR is the window in ms, the two threshhold values are the change between
     * consecutive readings an axis must pass to count as a swing, and MINIMUM_EACH_DIRECTION is
     * the number of swings needed each way on one axis.
     */
    private static final long KEEP_DATA_POINTS_FOR = 1500;
    private static final float NEGATIVE_COUNTER_THRESHHOLD = -2.0f;
    private static final float POSITIVE_COUNTER_THRESHHOLD = 2.0f;
    private static final long MINIMUM_EACH_DIRECTION = 7;
    private static final float ERROR = 10;
    /**
     * Both in ms: the quiet period after a shake, and the minimum gap between shake checks.
     */
    private static final int IGNORE_EVENTS_AFTER_SHAKE = 1000;
    private static final int SHAKE_CHECK_THRESHOLD =200;

    private static float threshold = 20;
    private static int interval = 200;

    int count=1;
    private float x1,x2,x3;
    private long lastUpdate;
    private long now=0;
    private long timeDiff=0;


    private float x = 0, y = 0,z = 0;

    private float lastX = 0, lastY = 0, lastZ = 0;
    private float force = 0;

    private boolean init;

    /**
     * Points are appended as readings arrive, oldest first, which lets checkForShake trim old
     * points from the front.
     */
    private List<DataPoint> dataPoints = new ArrayList<>();
    /**
     * Time of the last detected shake; 0 means none yet, which onSensorChanged treats as no quiet
     * period.
     */
    private long lastShake = 0;


    public void onAccuracyChanged(Sensor sensor, int i) {

    }
    /**
     * Previous reading; all three at 0 means there is none, either at start or after a shake
     * reset.
     */
    private float last_x = 0,last_y=0,last_z=0;

    public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            long curTime = System.currentTimeMillis();

            // ignore events for IGNORE_EVENTS_AFTER_SHAKE ms after a shake
            if (lastShake == 0 || (curTime - lastShake) >= IGNORE_EVENTS_AFTER_SHAKE) {

                // A point is stored only when the previous reading is nonzero on every axis and
                // differs from this one, so the first reading after start or after a shake only
                // becomes the baseline.
                float x = e.values[0];
                float y = e.values[1];
                float z = e.values[2];

                // need a previous reading that differs from this one
                if(last_x !=0 && last_y!=0 && last_z !=0 && (last_x != x || last_y != y || last_z != z)) {

                    // we won't calculate force, instead we'll create a datapoint to average out
                    DataPoint dp = new DataPoint(
                            last_x - x,
                            last_y - y,
                            last_z - z,
                            curTime
                    );
                    dataPoints.add(dp);

                    // lastUpdate starts at 0, so the first stored point triggers a check; after
                    // that, checks run at most once per SHAKE_CHECK_THRESHOLD ms while points keep
                    // accumulating between them.
                    if (curTime - lastUpdate > SHAKE_CHECK_THRESHOLD) {
                        lastUpdate = curTime;

                        // check for possible shake
                        checkForShake();
                    }
                }
                // Updated even when no point was stored, so the next reading always has a baseline
                // to compare with.
                this.last_x = x;
                this.last_y = y;
                this.last_z = z;
            }
        }
    }

    private void performTask(){
        Intent intent=new Intent(context,MainActivity.class);
        intent.putExtra(FROMNOTIFICATION,true);
        // Needed because context may not be an Activity, and starting an activity from a
        // non-activity context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("shake",true);
        context.startActivity(intent);
    }

    public static final String FROMNOTIFICATION = "fromNotification";


    /**
     * Check if this data points we collected constitutes a shake
     */
    public void checkForShake() {
        // Points stamped more than 1.5 s before now are removed from the front of the list before
        // counting.
        long cutOffTime = System.currentTimeMillis() - KEEP_DATA_POINTS_FOR;

        // clear old data points
        while (dataPoints.size() > 0 && dataPoints.get(0).atTimeMilliseconds < cutOffTime) {
            dataPoints.remove(0);
        }

        int x_pos = 0;
        int x_neg = 0;

        int y_pos = 0;
        int y_neg = 0;

        int z_pos = 0;
        int z_neg = 0;

        int x_dir = 0;
        int y_dir = 0;
        int z_dir = 0;

        // x_dir, y_dir and z_dir remember the last counted direction per axis, so a run of points
        // in one direction counts once. Example: x changes of 3, 3, -3, 3 give x_pos 2 and x_neg
        // 1.
        for (DataPoint dp : dataPoints) {

            if (dp.x > POSITIVE_COUNTER_THRESHHOLD && x_dir < 1) {
                x_pos++;
                x_dir = 1;
            }

            if (dp.x < NEGATIVE_COUNTER_THRESHHOLD && x_dir > -1) {
                x_neg++;
                x_dir = -1;
            }

            if (dp.y > POSITIVE_COUNTER_THRESHHOLD && y_dir < 1) {
                y_pos++;
                y_dir = 1;
            }

            if (dp.y < NEGATIVE_COUNTER_THRESHHOLD && y_dir > -1) {
                y_neg++;
                y_dir = -1;
            }

            if (dp.z > POSITIVE_COUNTER_THRESHHOLD && z_dir < 1) {
                z_pos++;
                z_dir = 1;
            }

            if (dp.z < NEGATIVE_COUNTER_THRESHHOLD && z_dir > -1) {
                z_neg++;
                z_dir = -1;
            }
        }

        boolean shaken = false;

        // Seven swings each way on one single axis within the window count as a shake; swings
        // spread over different axes do not add up.
        if (x_pos >= MINIMUM_EACH_DIRECTION && x_neg >= MINIMUM_EACH_DIRECTION) {
            shaken = true;

        } else if (y_pos >= MINIMUM_EACH_DIRECTION && y_neg >= MINIMUM_EACH_DIRECTION) {
            shaken = true;

        } else if (z_pos >= MINIMUM_EACH_DIRECTION && z_neg >= MINIMUM_EACH_DIRECTION) {
            shaken = true;
        }

        if (shaken) {
            // lastShake starts the one-second quiet period, and zeroing the previous reading makes
            // the first reading after it a fresh baseline rather than a difference across the gap.
            lastShake = System.currentTimeMillis();

            // reset data
            this.last_x = 0;
            this.last_y = 0;
            this.last_z = 0;

            dataPoints.clear();

            performTask();
        }
    }


}
