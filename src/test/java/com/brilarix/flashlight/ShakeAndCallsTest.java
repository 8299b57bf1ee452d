/*
 * Checks the shake-to-light feature and the app's response to phone calls. Shake tests flip the
 * settings switch, then check whether ShakeService runs and where a shake leads. Call tests write
 * preferences directly, send call-state commands, and read back the set of torch states that
 * watchTorch saw. tearDown ends every test with an idle call state, then clears the bought product
 * kept statically in IabHelper.
 */
package com.brilarix.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.brilarix.flashlight.Phone.PhoneCamera;
import com.brilarix.flashlight.util.IabHelper;
import com.brilarix.flashlight.util.ShakeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ShakeAndCallsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() throws Exception {
        phone.act("call IDLE");
        phone.close();
        IabHelper.setBoughtForTest(null);
    }

    /**
     * commit writes synchronously, so the value is in place before the next command; key is a
     * string resource id.
     */
    private void set(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean(phone.app.getString(key), value).commit();
    }

    @Test
    public void shakeIsAProFeatureThatAnUnpaidUserCannotSwitchOn() throws Exception {
        phone.launch();
        phone.act("marker 8");
        // The switch is disabled for unpaid users, so the press starts no service and a shake
        // changes nothing.
        phone.act("pref pref_flash_on_shake");
        assertNull(phone.service(ShakeService.class));
        phone.act("shake");
        assertTrue(phone.front() instanceof SettingsActivity);
    }

    @Test
    public void aShakeOpensTheTorchWhileTheServiceRuns() throws Exception {
        IabHelper.setBoughtForTest("full_version");
        phone.launch();
        phone.act("marker 8");
        phone.act("pref pref_flash_on_shake");
        assertNotNull(phone.service(ShakeService.class));
        // A second press stops the service; after that a shake leaves the settings in front.
        phone.act("pref pref_flash_on_shake");
        assertNull(phone.service(ShakeService.class));
        phone.act("shake");
        assertTrue(phone.front() instanceof SettingsActivity);

        phone.act("pref pref_flash_on_shake");
        Activity settings = phone.front();
        // A shake of strength 0.8 must not count: once settled, the very same settings activity is
        // still in front.
        phone.shake(0.8f);
        phone.settle();
        assertSame(settings, phone.front());

        // Drains earlier toasts so that the list checked below holds only what this shake
        // produced.
        phone.newToasts();
        phone.act("shake");
        assertTrue(phone.front() instanceof MainActivity);
        assertTrue(PhoneCamera.torchOn());
        assertEquals(Arrays.asList("You can turn off 'SHAKE FEATURE' from Settings anytime."), phone.newToasts());
    }

    @Test
    public void aPhoneWithoutAccelerometerSaysSo() throws Exception {
        IabHelper.setBoughtForTest("full_version");
        phone.noAccelerometer().launch();
        phone.act("marker 8");
        phone.newToasts();
        phone.act("pref pref_flash_on_shake");
        assertEquals(Arrays.asList("ACCELEROMETER sensor is NOT available on device"), phone.newToasts());
    }

    @Test
    public void ringingBlinksTheTorchUntilTheCallIsAnswered() throws Exception {
        set(R.string.pref_calls, true);
        phone.act("call RINGING 5550100");
        // Seeing both true and false means the torch blinks while ringing.
        assertEquals(new HashSet<>(Arrays.asList(true, false)), phone.watchTorch(1000));

        phone.act("call OFFHOOK");
        // Answering frees the camera and the torch stays off.
        assertTrue(PhoneCamera.free());
        assertEquals(new HashSet<>(Arrays.asList(false)), phone.watchTorch(400));
    }

    @Test
    public void callsDoNothingWhenSwitchedOffAndStartTheShakeServiceWhenItIsOn() throws Exception {
        phone.act("call RINGING 5550100");
        assertEquals(new HashSet<>(Arrays.asList(false)), phone.watchTorch(400));
        set(R.string.pref_flash_on_shake, true);
        // The shake switch alone is not enough: an idle call starts the service only when the
        // calls switch is on too.
        phone.act("call IDLE");
        assertNull(phone.service(ShakeService.class));

        set(R.string.pref_calls, true);
        phone.act("call IDLE");
        assertNotNull(phone.service(ShakeService.class));
    }
}
