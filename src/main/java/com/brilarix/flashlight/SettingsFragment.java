/*
 * Builds the settings screen from the preferences XML, shows each stored blink rate as the summary
 * of its entry, and wires the share, rate, about and upgrade entries to actions. While the
 * fragment is resumed it listens for preference changes: a new blink rate refreshes that entry's
 * summary, the sticky-notification switch posts or cancels an ongoing notification, and the
 * flash-on-shake switch starts or stops ShakeService. Stored pro status decides, at creation,
 * whether the upgrade entry is removed and shake control is enabled. The notification manager is
 * fetched in onCreate, so the change handler relies on onCreate having run first.
 */
package com.brilarix.flashlight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.brilarix.flashlight.util.ShakeService;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys of the clickable entries in the preferences XML; getListener switches on these same
     * constants, so a key changed here must still match the XML.
     */
    private static final String PRO = "pro";
    private static final String SHARE = "share";
    private static final String RATEUS = "rate";
    private static final String ABOUT = "about";

    /**
     * Boolean extra put on the intent that the notification opens, marking MainActivity as
     * launched from it.
     */
    public static final String FROMNOTIFICATION = "fromNotification";
    /**
     * Used by both notify and cancel, so posting again replaces the existing notification instead
     * of adding a second one.
     */
    public static final int NOTIFICATION_ID = 0;
    /**
     * Set in onCreate and read later by the change listener and makeNotification.
     */
    private NotificationManager notificationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Each blink-rate summary starts as the stored value, or empty if nothing is stored yet;
        // findPreference returns null for a key missing from the XML, and the setSummary calls
        // below would then throw.
        String policeKey = getResources().getString(R.string.pref_blink_rate_police);
        Preference policePreference = findPreference(policeKey);

        String warningKey=getResources().getString(R.string.pref_blink_rate_warning);
        Preference warningPreference=findPreference(warningKey);

        String strobeKey=getResources().getString(R.string.pref_blink_rate_strobe);
        Preference strobePreference=findPreference(strobeKey);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        policePreference.setSummary(sharedPrefs.getString(policeKey, ""));
        warningPreference.setSummary(sharedPrefs.getString(warningKey, ""));
        strobePreference.setSummary(sharedPrefs.getString(strobeKey, ""));

        notificationManager = (NotificationManager)
                getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        //find pref
        Preference prefShare = findPreference(SHARE);
        // getListener maps each key to its action; any other value would get a listener that does
        // nothing.
        prefShare.setOnPreferenceClickListener(getListener(SHARE));

        Preference prefRate = findPreference(RATEUS);
        prefRate.setOnPreferenceClickListener(getListener(RATEUS));

        Preference prefAbout = findPreference(ABOUT);
        prefAbout.setOnPreferenceClickListener(getListener(ABOUT));

        Preference prefPro = findPreference(PRO);
        prefPro.setOnPreferenceClickListener(getListener(PRO));

        //if user is already a pro user then hide the upgrade entry
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing value counts as not pro, so the upgrade entry stays visible.
        boolean isUserPro = sharedPreferences.getBoolean(getResources().getString(R.string.pref_isProUser), false);

        if(isUserPro) viewProPreference(false);
        else viewProPreference(true);

    }

    /**
     * Only false has an effect: it removes the upgrade entry and enables the flash-on-shake entry
     * with a fixed summary. Passing true leaves both entries as the XML defines them.
     */
    private void viewProPreference(boolean b) {

        if(!b) {
            PreferenceScreen preferenceScreen=getPreferenceScreen();
            Preference pref=findPreference(PRO);
            preferenceScreen.removePreference(pref);
            pref=findPreference(getActivity().getResources().getString(R.string.pref_flash_on_shake));
            pref.setEnabled(true);
            pref.setSummary("Double Shake device quickly to turn ON flashlight");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration is paired with onResume, so preference changes stored while the fragment is
        // not resumed trigger none of the actions in onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Each check compares the changed key with a resource string, so only the keys below react
        // and any other key passes through with no effect; the three blink-rate keys just copy the
        // new value into their summary.
        if (key.equals(getResources().getString(R.string.pref_blink_rate_police))) {
            Preference temp=findPreference(key);
            temp.setSummary(sharedPreferences.getString(key,""));
        }

        if(key.equals(getResources().getString(R.string.pref_blink_rate_warning))){
            Preference temp=findPreference(key);
            temp.setSummary(sharedPreferences.getString(key,""));
        }

        if(key.equals(getResources().getString(R.string.pref_blink_rate_strobe))){
            Preference temp=findPreference(key);
            temp.setSummary(sharedPreferences.getString(key,""));
        }

        // The true default applies only when the key is absent. cancel removes the notification
        // that makeNotification posted under NOTIFICATION_ID.
        if(key.equals(getResources().getString(R.string.pref_sticky_notification))){
            if (sharedPreferences.getBoolean(key,true)) {
                makeNotification(getActivity());
            }
            else notificationManager.cancel(NOTIFICATION_ID);
        }

        if(key.equals(getResources().getString(R.string.pref_flash_on_shake))) {
            // As with the notification switch, true is assumed when the key is absent; calling
            // startService on a service that is already running does not create a second instance.
            if(sharedPreferences.getBoolean(key,true)){
                getActivity().startService(new Intent(getActivity(), ShakeService.class));
            }else {
                getActivity().stopService(new Intent(getActivity(),ShakeService.class));
            }
        }
    }

    /**
     * Builds an ongoing notification whose tap opens MainActivity with FROMNOTIFICATION set, then
     * posts it under NOTIFICATION_ID.
     */
    private void makeNotification(Context context) {
        /** Define an intent when Notification is clicked **/
        Intent openMainActivity= new Intent(context, MainActivity.class);
        openMainActivity.putExtra(FROMNOTIFICATION,true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent across calls and
        // refreshes its extras rather than creating another.
        PendingIntent intentMainActivity= PendingIntent.getActivity(context, 0,
                openMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        // Creating Notification here
        Notification.Builder mBuilder= new Notification.Builder(context)
                .setContentTitle("Flashlight")
                .setContentText("Tap to turn ON Flashlight")
                .setContentIntent(intentMainActivity)
                .setSmallIcon(R.drawable.bulb)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.bulb));
        Notification n;
        // build() exists from Jelly Bean (API 16) on; older releases only offer getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = mBuilder.build();
        }else {
            n= mBuilder.getNotification();
        }
        // FLAG_NO_CLEAR keeps clear-all from removing it and FLAG_ONGOING_EVENT marks it ongoing,
        // so it goes away through the cancel call when the switch is turned off.
        n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(NOTIFICATION_ID, n);

    }

    private void share() {
        Intent sharingIntent=new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The shared text is a store web URL with this app's package name appended as the id
        // parameter.
        String shareBody="https://play.google.com/store/apps/developer?id="+getActivity().getPackageName();
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Download this Popular Flashlight App Now:");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        // The chooser lets the user pick which app receives the plain-text message.
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    private void rateUs(){
        try {
            // The market: scheme opens the store app; if no installed app handles it, the catch
            // opens the equivalent web URL instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
        }catch (ActivityNotFoundException e){//launch our store page
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id="+getActivity().getPackageName())));
        }
    }

    /**
     * Returns a new listener for the given key. Every listener returns false, which reports the
     * click as not handled, so the Preference's own click handling, such as an intent set in XML,
     * can still run after the action.
     */
    public Preference.OnPreferenceClickListener getListener(String choice){

        switch (choice){
            case SHARE:
                return new Preference.OnPreferenceClickListener(){
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        share();
                        return false;
                    }
                };
            case RATEUS:
                return new Preference.OnPreferenceClickListener(){
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        rateUs();
                        return false;
                    }
                };
            case ABOUT:
                return new Preference.OnPreferenceClickListener(){
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showAbout();
                        return false;
                    }
                };
            case  PRO:
                return new Preference.OnPreferenceClickListener(){
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        //start purchase flow
                        SettingsActivity s=(SettingsActivity)getActivity();
                        // The hosting activity must be a SettingsActivity; the cast above throws
                        // ClassCastException otherwise.
                        s.launchPurchaseFlow();
                        return false;
                    }
                };
            default:
                return new Preference.OnPreferenceClickListener(){
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return false;
                    }
                };
        }


    }

    private void showAbout() {
        // Opens the about page in whichever app handles ACTION_VIEW for a web link.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/appmaker")));
    }


}
