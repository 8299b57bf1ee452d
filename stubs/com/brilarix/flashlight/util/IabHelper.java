package com.brilarix.flashlight.util;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Play billing, which can't be had here. It answers unpaid: setup finishes, the
 * inventory holds no purchase and a purchase flow ends without one. Only a test's own call to
 * setBoughtForTest marks a product bought.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static String boughtForTest;

    /**
     * The arguments are ignored, so no purchase signature is ever verified.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the product that the store holds as bought; null for none. */
    public static void setBoughtForTest(String sku) {
        boughtForTest = sku;
    }

    /**
     * Each listener here is called before the method returns; the real helper answers later, once
     * its billing service connects.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(boughtForTest));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (sku.equals(boughtForTest)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "No store: nothing bought"), null);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
