/*
 * Plays the Android system around the app inside a Robolectric test. It keeps a stack of activity
 * controllers as the back stack and a map of running services, and settle repeatedly drains the
 * main looper and the starts, stops and finishes the app queued, driving each component through
 * its lifecycle. act turns one text command into touches, clicks, preference picks, sensor
 * readings, broadcasts or waiting, then settles; report then describes the front screen and
 * consumes new toasts and opened intents. PhoneCamera and PhoneSensors shadow the camera and
 * sensor manager.
 */
package com.brilarix.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sababado.circularview.CircularView;
import com.sababado.circularview.Marker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start. Android launches this app; here Robolectric is its host and this class plays the
 * phone's part and no more: a phone with a camera that has a flash and an accelerometer (start
 * options: noflash, noaccelerometer). It launches the manifest's MAIN/LAUNCHER
 * activity, brings the app's started activities to the front, creates and destroys its services,
 * hands broadcasts to the receivers that the manifest registers, reads one user action a line from
 * standard input and prints after each what the phone shows. The tests drive the app through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /**
     * The Robolectric application of the current test; every lookup here goes through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents aimed outside the app or at no component, kept instead of started; report lists and
     * then clears them.
     */
    public final List<Intent> opened = new ArrayList<>();
    /**
     * Back stack with the front screen at the head: push adds on top, peek reads the front.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Running services by class name, so a second start reuses the created instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * How many of the shown toasts newToasts has already returned.
     */
    private int toastsSeen;

    /**
     * Set just before main's own exit, so the hook stays quiet then.
     */
    private static boolean ended;

    /**
     * Options such as noflash become system properties like phone.noflash; JUnit then runs the run
     * test under Robolectric, failures are printed, and the exit code is 1 if any failed, else 0.
     */
    public static void main(String[] args) {
        // Back on the main screen ends the app's process, and with it this phone.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Only an exit the app itself asks for, such as back on the main screen, reaches here
            // with ended still false.
            if (!ended) {
                System.out.println("the app ended");
            }
        }));
        for (String option : args) {
            System.setProperty("phone." + option, "true");
        }
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        ended = true;
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public Phone() {
        // The camera list is static, so the previous phone's cameras are cleared first.
        PhoneCamera.reset();
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The accelerometer is present unless noaccelerometer removes it below.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A browser and the system's chooser answer; no store app does.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        answer(new ComponentName("com.example.browser", "com.example.browser.Browser"), web);
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        answer(new ComponentName("android", "com.android.internal.app.ChooserActivity"), chooser);
        // With this on, starting an activity intent that no registered filter resolves throws
        // ActivityNotFoundException, so the app's fallbacks get exercised.
        shadowOf(app).checkActivities(true);
        // Options come from main's system properties; tests call noFlash or noAccelerometer
        // directly instead.
        if (Boolean.getBoolean("phone.noflash")) {
            noFlash();
        }
        if (Boolean.getBoolean("phone.noaccelerometer")) {
            noAccelerometer();
        }
    }

    public Phone noFlash() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        return this;
    }

    public Phone noAccelerometer() {
        // getDefaultSensor then returns null, which shake treats as no accelerometer.
        shadowOf(sensors()).removeSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        return this;
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Installs a store app, which answers market: links. */
    public void installStore() {
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        answer(new ComponentName("com.example.store", "com.example.store.Store"), market);
    }

    /**
     * Registers the component and its filter so the package manager resolves matching intents to
     * it.
     */
    private void answer(ComponentName component, IntentFilter filter) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void run() throws Exception {
        // Prints the launch state first, then one report per action.
        launch();
        System.out.println("start: " + report());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are comments in the input.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A failing action, such as an unknown word or a missing argument, prints its
            // exception and the loop reads on; checked exceptions end the run.
            try {
                act(line);
                System.out.println(line + ": " + report());
            } catch (RuntimeException e) {
                System.out.println(line + ": " + e);
            }
        }
    }

    /** Launches the activity that the manifest marks MAIN/LAUNCHER. */
    public Phone launch() {
        // settle runs what the first screen starts at once, such as services.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return this;
    }

    /** One user action, as the README lists them; then what is due runs. */
    public void act(String line) throws Exception {
        // Words are split on whitespace; w[0] picks the action and the rest are its arguments,
        // read only by the actions that take them.
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "tap":
                CircularView menu = front().findViewById(R.id.circular_view);
                // A tap at the circle's centre, in the view's own coordinates.
                touch(menu, menu.getWidth() / 2f, menu.getHeight() / 2f);
                break;
            case "marker":
                CircularView circle = front().findViewById(R.id.circular_view);
                // Marker index from the second word; the touch lands at that marker's position.
                Marker marker = circle.getMarker(Integer.parseInt(w[1]));
                touch(circle, marker.getX(), marker.getY());
                break;
            case "click":
                // The second word is a view id name looked up in the app's resources, so click
                // more_apps finds R.id.more_apps.
                front().findViewById(app.getResources().getIdentifier(w[1], "id", app.getPackageName())).performClick();
                break;
            case "pref":
                pref(w[1], w.length > 2 ? w[2] : null);
                break;
            case "back":
                front().onBackPressed();
                break;
            case "shake":
                // A swing of 6 moves x between +6 and -6 m/s².
                shake(6f);
                break;
            case "call":
                // call STATE [number] broadcasts a phone state change to the manifest's receivers;
                // the number extra is added only when given.
                Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                call.putExtra(TelephonyManager.EXTRA_STATE, w[1]);
                if (w.length > 2) {
                    call.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, w[2]);
                }
                broadcast(call);
                break;
            case "wait":
                // Seconds as a decimal: wait 0.6 runs until 600 ms of uptime have passed.
                long end = SystemClock.uptimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                while (SystemClock.uptimeMillis() < end) {
                    Thread.sleep(100);
                    // Each round sleeps real time for the app's timer threads and advances the
                    // main looper by the same 100 ms, settling after each.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    settle();
                }
                break;
            case "shot":
                View root = front().getWindow().getDecorView();
                // Draws the front window's decor view into a bitmap of its size and writes it as a
                // PNG to the named file.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new android.graphics.Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(w[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + w[0]);
        }
        // Every action ends by letting due work and queued starts run, so the report that follows
        // shows the result.
        settle();
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Clicks a settings entry; with a value, chooses it in the list that the click opens. */
    private void pref(String key, String value) {
        PreferenceScreen screen = settings().getPreferenceScreen();
        Preference preference = settings().findPreference(key);
        // Clicks the entry at its adapter position, the way a touch on the list would, so the
        // fragment's click handling runs.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        if (value != null && preference instanceof ListPreference) {
            // The list shows from its first frame on; then the user picks the value.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ListPreference list = (ListPreference) preference;
            // findIndexOfValue maps the stored value to the dialog row to click.
            shadowOf((AlertDialog) list.getDialog()).clickOnItem(list.findIndexOfValue(value));
        }
    }

    /**
     * Moves the phone back and forth along x by twice the swing (m/s^2), 80 ms each way, for two
     * seconds; the app gets a reading each period that it asked for.
     */
    public void shake(float swing) throws InterruptedException {
        SensorManager sensors = sensors();
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            return;
        }
        long start = System.currentTimeMillis();
        // t/80 % 2 flips the sign every 80 ms: t from 0 to 79 gives +swing, 80 to 159 gives
        // -swing; y stays 1 and z near gravity.
        for (long t = 0; t < 2000; t = System.currentTimeMillis() - start) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[] {t / 80 % 2 == 0 ? swing : -swing, 1f, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            // Waits one sampling period as the listener asked, at least 1 ms so the loop never
            // spins.
            Thread.sleep(Math.max(PhoneSensors.periodMillis, 1));
        }
    }

    /** Hands the broadcast to a new instance of each receiver that the manifest registers for it. */
    public void broadcast(Intent intent) throws Exception {
        // A fresh receiver per broadcast, built by its no-argument constructor, as a manifest
        // receiver lives for one onReceive call.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Phone.<BroadcastReceiver>classNamed(info.activityInfo.name).getDeclaredConstructor().newInstance()
                    .onReceive(app, intent);
        }
    }

    /** Does the system's part for what the app asked: activities, services, finished screens. */
    public void settle() {
        // Repeats until a whole pass finds nothing to do, since each step can queue more: a
        // started activity may start a service, and a finish reveals a screen that resumes.
        for (boolean more = true; more; ) {
            // Runs everything due on the main looper now.
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                start(intent);
                more = true;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    // Created once; later starts of the same service only deliver a new start
                    // command.
                    services.put(name, Robolectric.buildService(Phone.<Service>classNamed(name), intent).create());
                }
                // Every start delivers start id 1, so the service cannot tell repeated starts
                // apart by id.
                services.get(name).withIntent(intent).startCommand(0, 1);
                more = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
                more = true;
            }
            // Only the front screen is checked per pass; a screen below that finishes is popped
            // once it reaches the front.
            if (!screens.isEmpty() && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty()) {
                    // The screen below comes back through restart and resume, as after back on a
                    // device.
                    screens.peek().restart().resume();
                }
                more = true;
            }
        }
    }

    /** The app's class of that name, as the manifest or an intent names it. */
    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classNamed(String name) {
        try {
            // The name must be a class on the test's classpath; otherwise the lookup fails as
            // IllegalStateException.
            return (Class<? extends T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        // Intents with no component, such as a web link or a chooser, or with another package's
        // component are recorded, not run.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            opened.add(intent);
            return;
        }
        Class<? extends Activity> type = classNamed(component.getClassName());
        // Order follows Android: the old front pauses, the new screen is created up to resumed,
        // then the old one stops.
        ActivityController<? extends Activity> behind = screens.peek();
        if (behind != null) {
            behind.pause();
        }
        screens.push(Robolectric.buildActivity(type, intent).setup());
        if (behind != null) {
            behind.stop();
        }
    }

    /** Ends every screen and service, so that no timer of this phone outlives it. */
    public void close() {
        // Tears screens down from the front, each through pause, stop and destroy.
        while (!screens.isEmpty()) {
            screens.pop().pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    /** Whether the torch was seen on and off while the given time passed. */
    public Set<Boolean> watchTorch(long millis) throws InterruptedException {
        Set<Boolean> seen = new HashSet<>();
        // Samples every 20 ms after settling; the set holds true, false or both, so {true, false}
        // means the torch blinked.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            settle();
            seen.add(PhoneCamera.torchOn());
        }
        return seen;
    }

    public Activity front() {
        // With no screen, peek returns null and this throws NullPointerException.
        return screens.peek().get();
    }

    /** The settings screen's entries, with the settings in front. */
    public PreferenceFragment settings() {
        // The cast holds only while SettingsActivity, whose content is the fragment, is in front.
        return (PreferenceFragment) front().getFragmentManager().findFragmentById(android.R.id.content);
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        // null when no service of that class is running.
        return service == null ? null : type.cast(service.get());
    }

    /** The toasts shown since the last call. */
    public List<String> newToasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        List<String> texts = new ArrayList<>();
        // Continues from toastsSeen, so each toast is returned once; the text comes from the
        // shadow's private field.
        for (; toastsSeen < shown.size(); toastsSeen++) {
            texts.add(ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text"));
        }
        return texts;
    }

    /** The main screen's image, by its drawable's name. */
    public String image() {
        ImageView image = front().findViewById(R.id.imageView);
        // getCreatedFromResId is 0 for a drawable not loaded from a resource, reported as none.
        int id = shadowOf(image.getDrawable()).getCreatedFromResId();
        return id == 0 ? "none" : app.getResources().getResourceEntryName(id);
    }

    /** What the phone shows, in one line. */
    public String report() {
        // Reading the report has side effects: it takes the new toasts and clears opened.
        StringBuilder line = new StringBuilder("screen ").append(front().getClass().getSimpleName());
        line.append(", torch ").append(PhoneCamera.torchOn() ? "on" : "off");
        if (front() instanceof MainActivity) {
            line.append(", image ").append(image());
            TextView ad = front().findViewById(R.id.adView);
            // The ad counts as shown only when visible and carrying some text.
            line.append(", ad ").append(ad.getVisibility() == View.VISIBLE && ad.getText().length() > 0 ? "shown" : "none");
        }
        if (front() instanceof SettingsActivity) {
            PreferenceScreen screen = settings().getPreferenceScreen();
            line.append(", entries [");
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference p = screen.getPreference(i);
                line.append(i > 0 ? "; " : "").append(p.getKey()).append(p.isEnabled() ? "" : " (disabled)");
                if (p.getSummary() != null && p.getSummary().length() > 0) {
                    line.append(": ").append(p.getSummary());
                }
            }
            line.append("]");
        }
        // Light screens, which are all screens but main and settings, are described by their
        // background colours.
        if (!(front() instanceof MainActivity || front() instanceof SettingsActivity)) {
            List<String> colours = new ArrayList<>();
            colours(front().findViewById(android.R.id.content), colours);
            line.append(", colours ").append(colours);
        }
        List<String> toasts = newToasts();
        if (!toasts.isEmpty()) {
            line.append(", toasts ").append(toasts);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            // A dialog without a message is named by its title.
            line.append(", dialog \"").append(shown.getMessage() != null ? shown.getMessage() : shown.getTitle()).append('"');
        }
        for (Notification n : notifications()) {
            line.append(", notification \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"')
                    .append((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : "");
        }
        for (Intent intent : opened) {
            // Links show their data; a chooser has none, so the text of the intent it wraps is
            // shown, as with a share.
            line.append(", opened ").append(intent.getAction()).append(' ').append(intent.getDataString() != null
                    ? intent.getDataString() : intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        }
        opened.clear();
        return line.toString();
    }

    private static void colours(View view, List<String> colours) {
        // Depth-first, so a parent's colour comes before its children's.
        if (view.getBackground() instanceof ColorDrawable) {
            // Drops alpha and prints RGB: 0xFFFF000D gives #FF000D.
            colours.add(String.format("#%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                colours(((ViewGroup) view).getChildAt(i), colours);
            }
        }
    }

    /**
     * The phone's camera: one client at a time, as on a device, so opening it while another
     * holds it fails.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Every camera opened since the last reset, released or not.
         */
        private static final List<Camera> cameras = new ArrayList<>();

        @Implementation
        protected static Camera open() {
            // Any camera not yet released makes this open fail before a new shadow camera is made.
            for (Camera camera : cameras) {
                if (!shadowOf(camera).isReleased()) {
                    throw new RuntimeException("Fail to connect to camera service");
                }
            }
            Camera camera = ShadowCamera.open();
            cameras.add(camera);
            return camera;
        }

        /** Whether a camera is held in torch mode with its preview, which lights the flash, on. */
        public static boolean torchOn() {
            for (Camera camera : cameras) {
                // All three are needed: a held camera, preview running, and torch flash mode.
                if (!shadowOf(camera).isReleased() && shadowOf(camera).isPreviewing()
                        && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode())) {
                    return true;
                }
            }
            return false;
        }

        /** Whether every camera that was opened is released. */
        public static boolean free() {
            for (Camera camera : cameras) {
                if (!shadowOf(camera).isReleased()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Robolectric also calls this between tests, and the Phone constructor calls it.
         */
        @Resetter
        public static void reset() {
            cameras.clear();
        }
    }

    /** The phone's sensors, which read at the rate that the listener asked for. */
    @Implements(SensorManager.class)
    public static class PhoneSensors extends ShadowSensorManager {
        /**
         * Period of the last registration in ms, shared by all listeners; 200 until anything
         * registers.
         */
        private static long periodMillis = 200;

        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // Rates 0 to 3 are SENSOR_DELAY_FASTEST, GAME, UI and NORMAL, mapped to 0, 20, 66 and
            // 200 ms; any larger rate is microseconds, so 50000 gives 50 ms.
            int[] delays = {0, 20, 66, 200};
            periodMillis = rate < delays.length ? delays[rate] : rate / 1000;
            return super.registerListener(listener, sensor, rate);
        }
    }
}
