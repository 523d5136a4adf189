// Stand-in for Google Play Billing's result (a response code), written from the app's calls.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code, as getResponseCode(). */
    public int a() {
        return responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
