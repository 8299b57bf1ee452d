/*
 * Drives the flashlight app end to end through Phone under Robolectric. Each test launches the
 * main screen, acts as a user would with taps on the circular menu, back presses and clicks, then
 * checks the emulated torch, the main image's drawable name, toasts, dialogs and light-screen
 * colours. Strobe, blinking and auto-off are checked with real sleeps, and tearDown closes the
 * phone so their timers stop.
 */
package com.brilarix.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;

import com.brilarix.flashlight.Phone.PhoneCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh Phone with the
     * camera list reset and flash and accelerometer present.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        // Destroys the screens and services so strobe, blink and auto-off timers stop before the
        // next test.
        phone.close();
    }

    /**
     * commit writes synchronously, so the next screen opened reads the new rate; a null rate
     * removes the key, which leaves the screen to its default.
     */
    private void setRate(int key, String rate) {
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putString(phone.app.getString(key), rate).commit();
    }

    @Test
    public void torchIsOnAtStartAndTheCentreTogglesIt() throws Exception {
        phone.launch();
        assertTrue(PhoneCamera.torchOn());
        assertEquals("circle_glow", phone.image());

        phone.act("tap");
        assertFalse(PhoneCamera.torchOn());
        // Turning off also releases the camera, not only the flash mode.
        assertTrue(PhoneCamera.free());
        assertEquals("circle", phone.image());

        phone.act("tap");
        assertTrue(PhoneCamera.torchOn());
        assertEquals("circle_glow", phone.image());
    }

    @Test
    public void torchAtStartIsOffWhenUnsetUnlessLaunchedFromTheNotification() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putBoolean(phone.app.getString(R.string.pref_startup_flash), false).commit();
        phone.launch();
        assertFalse(PhoneCamera.torchOn());

        // The user taps the sticky notification.
        phone.notifications().get(0).contentIntent.send();
        // settle starts the activity that the notification's PendingIntent asked for, and it
        // becomes the new front screen.
        phone.settle();
        assertTrue(phone.front().getIntent().getBooleanExtra("fromNotification", false));
        assertTrue(PhoneCamera.torchOn());
    }

    @Test
    public void withoutFlashTheScreenLightOpensAndStrobeToasts() throws Exception {
        phone.noFlash().launch();
        // Drains the toasts shown so far, so the next comparison sees only what the tap caused.
        phone.newToasts();
        phone.act("tap");
        assertEquals(Arrays.asList("Flash not found in this device."), phone.newToasts());
        assertTrue(phone.front() instanceof ScreenLight);

        phone.act("back");
        phone.newToasts();
        phone.act("marker 5");
        // The strobe path shows its own text, which differs from the tap's; both are compared word
        // for word.
        assertEquals(Arrays.asList("Flash not found on this device"), phone.newToasts());
        assertTrue(PhoneCamera.free());
    }

    @Test
    public void aBusyCameraShowsTheErrorDialog() throws Exception {
        // Holds the only camera first, so the app's own open throws from PhoneCamera.open.
        Camera.open();
        phone.launch();
        assertEquals("Flash Resources are occupied, Restarting your device may help.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void autoOffTurnsTheTorchOffAfterAMinuteUnlessTurnedOffByHand() throws Exception {
        phone.launch();
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("autoOffTask");
        field.setAccessible(true);
        TimerTask autoOff = (TimerTask) field.get(null);
        long due = autoOff.scheduledExecutionTime() - System.currentTimeMillis();
        // The window of 58 to 60 seconds leaves up to two seconds for launch before this check.
        assertTrue(due > 58000 && due <= 60000);
        // Runs the task on this thread instead of waiting a minute; settle then lets any work it
        // posted reach the camera.
        autoOff.run();
        phone.settle();
        assertFalse(PhoneCamera.torchOn());
        assertTrue(PhoneCamera.free());

        phone.act("tap");
        autoOff = (TimerTask) field.get(null);
        phone.act("tap");
        // TimerTask.cancel returns false when the task was already cancelled, so this proves the
        // tap off cancelled the task that the tap on scheduled.
        assertFalse("cancelled by hand", autoOff.cancel());
    }

    @Test
    public void strobeBlinksTheTorchUntilTappedAgain() throws Exception {
        phone.launch();
        phone.act("marker 4");
        assertEquals("circle_strobe", phone.image());
        // Sampling for 1.3 s must see the torch both on and off.
        assertEquals(new HashSet<>(Arrays.asList(true, false)), phone.watchTorch(1300));

        Thread.sleep(600);
        phone.act("marker 5");
        // Marker 5 ends the strobe; after 0.6 s the plain image and the released camera show
        // nothing is still blinking.
        phone.act("wait 0.6");
        assertEquals("circle", phone.image());
        assertTrue(PhoneCamera.free());
    }

    @Test
    public void leavingTheMainScreenStopsStrobeAndAutoOffAndFreesTheCamera() throws Exception {
        phone.launch();
        phone.act("marker 4");
        phone.watchTorch(100);
        // Marker 0 opens ScreenLight over the main screen; its pause must stop the strobe, so 700
        // ms of samples see only off.
        phone.act("marker 0");
        assertTrue(phone.front() instanceof ScreenLight);
        assertEquals(new HashSet<>(Arrays.asList(false)), phone.watchTorch(700));
        assertTrue(PhoneCamera.free());

        // Back again, the torch is on at resume, as the start setting asks.
        phone.act("back");
        assertTrue(PhoneCamera.torchOn());
        assertEquals("circle_glow", phone.image());
        phone.act("marker 4");
        assertEquals("circle_strobe", phone.image());
    }

    @Test
    public void lightScreensOpenFromTheirMarkers() throws Exception {
        phone.launch();
        phone.act("marker 1");
        assertEquals("screen ScreenLight, torch off, colours [#FFFFFF]", phone.report().split(", notification")[0]);
        assertEquals(1f, phone.front().getWindow().getAttributes().screenBrightness, 0f);
        phone.act("back");

        phone.act("marker 3");
        assertTrue(phone.front() instanceof WarningLights);
        // Each entry holds the colours of two views; only the first three distinct states are
        // compared, since how many fit in 1.5 s varies.
        assertEquals(Arrays.asList("#FFE000, #272727", "#272727, #FFE000", "#FFE000, #272727"), coloursSeen(1500).subList(0, 3));
        phone.act("back");

        setRate(R.string.pref_blink_rate_police, "SLOW");
        phone.act("marker 7");
        assertTrue(phone.front() instanceof PoliceLights);
        assertEquals(Arrays.asList("#FF000D", "#0A00FF", "#FFFFFF"), coloursSeen(1300).subList(0, 3));
        // Kept before back so the destroyed screen's background can still be read.
        View layout = phone.front().findViewById(R.id.layout);
        phone.act("back");
        int colour = ((ColorDrawable) layout.getBackground()).getColor();
        phone.act("wait 1.1");
        // An unchanged colour over 1.1 s, longer than the slow period, shows the blinking stopped.
        assertEquals("stopped with its screen", colour, ((ColorDrawable) layout.getBackground()).getColor());
    }

    /** The light screen's colours, each time they changed while the time passed. */
    private List<String> coloursSeen(long millis) throws Exception {
        List<String> seen = new ArrayList<>();
        // Polls about every 20 ms, since watchTorch(20) sleeps and settles; the regex keeps only
        // the text inside "colours [...]".
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            phone.watchTorch(20);
            String colours = phone.report().replaceAll(".*colours \\[(.*?)].*", "$1");
            // Records only changes: polls of A, A, B give [A, B].
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(colours)) {
                seen.add(colours);
            }
        }
        return seen;
    }

    @Test
    public void blinkRatesChooseTheDelays() throws Exception {
        phone.launch();
        // Pairs of stored rate and expected delay in ms; the null row removes the key and checks
        // the default, which matches MEDIUM here.
        String[][] warning = {{null, "600"}, {"SLOW", "1000"}, {"MEDIUM", "600"}, {"FAST", "200"}};
        for (String[] rate : warning) {
            setRate(R.string.pref_blink_rate_warning, rate[0]);
            phone.act("marker 2");
            assertEquals(rate[0], rate[1], String.valueOf(delay(phone.front())));
            phone.act("back");
        }
        // Police rates run the other way: FAST is the default and the shortest delay.
        String[][] police = {{null, "100"}, {"FAST", "100"}, {"MEDIUM", "300"}, {"SLOW", "500"}};
        for (String[] rate : police) {
            setRate(R.string.pref_blink_rate_police, rate[0]);
            phone.act("marker 6");
            assertEquals(rate[0], rate[1], String.valueOf(delay(phone.front())));
            phone.act("back");
        }
    }

    private static Object delay(Object lights) throws Exception {
        java.lang.reflect.Field field = lights.getClass().getDeclaredField("delay");
        field.setAccessible(true);
        return field.get(lights);
    }

    @Test
    public void moreAppsOpensTheStoreOrElseItsWebPage() throws Exception {
        phone.launch();
        // With no store app installed, the app ends up opening the web page; opened collects
        // intents that leave the app.
        phone.act("click more_apps");
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Studio", phone.opened.get(0).getDataString());

        phone.installStore();
        phone.opened.clear();
        phone.act("click more_apps");
        // Once a store app answers market: links, the app opens that link instead.
        assertEquals("market://search?q=pub:Example+Studio", phone.opened.get(0).getDataString());
    }

    @Test
    public void backOnTheMainScreenEndsTheApp() throws Exception {
        phone.launch();
        // Permits everything but exit, which becomes an exception so the test JVM survives the
        // app's System.exit; the empty checkPermission also lets the finally block remove it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            phone.act("back");
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(phone.front().isFinishing());
    }
}
