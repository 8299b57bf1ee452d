/*
 * Drives the app through a Phone and checks the settings screen: which entries are enabled, the
 * sticky notification, ads and the paid upgrade, blink-rate summaries, and the pages that share,
 * rate and about open. Each test launches the app and opens the settings with a marker command. It
 * then presses preferences by key and reads the outcome from the preference itself, from default
 * shared preferences, from notifications or from the intents recorded in phone.opened. The bought
 * product lives in a static field of IabHelper, so tearDown clears it as well as closing the
 * phone, or a purchase would leak into the next test.
 */
package com.brilarix.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brilarix.flashlight.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a fresh instance for every test, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.close();
        IabHelper.setBoughtForTest(null);
    }

    private Preference entry(String key) {
        return phone.settings().findPreference(key);
    }

    /**
     * Missing means not pro; the key is the text of the pref_isProUser string resource.
     */
    private boolean isPro() {
        return PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean(phone.app.getString(R.string.pref_isProUser), false);
    }

    @Test
    public void markersOpenTheSettingsWithAllEntries() throws Exception {
        phone.launch();
        // Marker 9 opens the settings here; the later tests reach them with marker 8.
        phone.act("marker 9");
        assertTrue(phone.front() instanceof SettingsActivity);
        for (String key : new String[] {"pro", "share", "rate", "about", "pref_blink_rate_police", "pref_blink_rate_warning",
                "pref_blink_rate_strobe", "pref_sticky_notification", "pref_auto_off", "pref_startup_flash", "pref_calls"}) {
            assertTrue(key, entry(key).isEnabled());
        }
        // Of the entries checked, only shake is disabled for an unpaid user;
        // boughtFullVersionHidesAdsAndUnlocksShake shows it enabled once paid.
        assertFalse(entry("pref_flash_on_shake").isEnabled());
    }

    @Test
    public void stickyNotificationFollowsItsSwitch() throws Exception {
        phone.launch();
        Notification n = phone.notifications().get(0);
        assertEquals("Flashlight", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to turn ON Flashlight", n.extras.getString(Notification.EXTRA_TEXT));
        // The ongoing flag keeps the user from swiping the notification away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        phone.act("marker 8");
        // Each press toggles the switch: the first removes the notification, the second brings
        // back exactly one.
        phone.act("pref pref_sticky_notification");
        assertTrue(phone.notifications().isEmpty());
        phone.act("pref pref_sticky_notification");
        assertEquals(1, phone.notifications().size());
    }

    @Test
    public void unpaidUserSeesAdsAndCannotUpgradeWithoutTheStore() throws Exception {
        phone.launch();
        assertFalse(isPro());
        TextView ad = phone.front().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ad.getText().toString());

        phone.act("marker 8");
        // IabHelper reports nothing bought here, so the purchase ends empty, the user stays unpaid
        // and the pro entry remains.
        phone.act("pref pro");
        assertFalse(isPro());
        assertTrue(entry("pro") != null);
    }

    @Test
    public void boughtFullVersionHidesAdsAndUnlocksShake() throws Exception {
        // Set before launch, so the app finds the purchase as it starts.
        IabHelper.setBoughtForTest("full_version");
        phone.launch();
        assertTrue(isPro());
        TextView ad = phone.front().findViewById(R.id.adView);
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertEquals("", ad.getText().toString());

        phone.act("marker 8");
        // For a paid user the pro entry is gone, so entry returns null.
        assertNull(entry("pro"));
        assertTrue(entry("pref_flash_on_shake").isEnabled());
        assertEquals("Double Shake device quickly to turn ON flashlight", entry("pref_flash_on_shake").getSummary());
    }

    @Test
    public void aFinishedPurchaseMakesTheUserPro() throws Exception {
        phone.launch();
        phone.act("marker 8");
        // Bought only after launch, so it is the purchase flow started by the pro entry, not
        // startup, that sets the flag.
        IabHelper.setBoughtForTest("full_version");
        phone.act("pref pro");
        assertTrue(isPro());
    }

    @Test
    public void chosenBlinkRatesShowAsSummaries() throws Exception {
        phone.launch();
        phone.act("marker 8");
        for (String key : new String[] {"pref_blink_rate_police", "pref_blink_rate_warning", "pref_blink_rate_strobe"}) {
            assertEquals("", entry(key).getSummary());
            phone.act("pref " + key + " SLOW");
            assertEquals("SLOW", entry(key).getSummary());
        }
        // Leaving and reopening shows that the summary is rebuilt from the saved value, not merely
        // left on the screen.
        phone.act("back");
        phone.act("marker 8");
        assertEquals("SLOW", entry("pref_blink_rate_strobe").getSummary());
    }

    @Test
    public void shareRateAndAboutOpenTheirPages() throws Exception {
        phone.launch();
        phone.act("marker 8");
        // phone.opened keeps started intents in order, so indices 0 to 3 match the four presses
        // below.
        phone.act("pref share");
        // Share opens a chooser that wraps the share intent, so the text is read from its
        // EXTRA_INTENT.
        Intent shared = phone.opened.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, phone.opened.get(0).getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=com.brilarix.flashlight", shared.getStringExtra(Intent.EXTRA_TEXT));
        phone.act("pref rate");
        assertEquals("https://play.google.com/store/apps/developer?id=com.brilarix.flashlight", phone.opened.get(1).getDataString());
        phone.act("pref about");
        assertEquals("https://social.example/appmaker", phone.opened.get(2).getDataString());

        // With a store app present, rate uses the market scheme; without one it opened the web
        // page.
        phone.installStore();
        phone.act("pref rate");
        assertEquals("market://details?id=com.brilarix.flashlight", phone.opened.get(3).getDataString());
    }
}
