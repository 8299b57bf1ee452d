/*
 * Hosts the settings screen and owns the billing helper behind its upgrade entry. onCreate puts
 * SettingsFragment in place of the whole content and starts billing setup, whose result arrives
 * later through a listener. launchPurchaseFlow then runs the purchase on that same helper and, on
 * success, stores the pro flag in the default shared preferences.
 */
package com.brilarix.flashlight;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.brilarix.flashlight.util.IabHelper;
import com.brilarix.flashlight.util.IabResult;
import com.brilarix.flashlight.util.Purchase;

/**
 * Shows SettingsFragment and runs the upgrade purchase that its "pro" entry asks for.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Request code that tags this purchase's activity result.
     */
    private static final int PURCHASE_REQUEST = 10001;
    private IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        mHelper = new IabHelper(SettingsActivity.this, MyApplication.base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A setup failure is only logged; the screen still works without billing.
                if (!result.isSuccess()) {
                    Log.d(MainActivity.TAG, "Problem setting up In-app Billing: " + result);
                }
            }
        });
    }

    /**
     * A finished purchase of the full version writes the pro flag that MainActivity also writes.
     */
    public void launchPurchaseFlow() {
        mHelper.launchPurchaseFlow(this, MainActivity.PRODUCT_ID, PURCHASE_REQUEST,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isFailure()) {
                            Log.d(MainActivity.TAG, "Purchase not made: " + result);
                        } else if (MainActivity.PRODUCT_ID.equals(purchase.getSku())) {
                            // apply writes to disk in the background, but readers of these
                            // preferences see true at once.
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                    .putBoolean(getResources().getString(R.string.pref_isProUser), true)
                                    .apply();
                        }
                    }
                }, "");
    }
}
