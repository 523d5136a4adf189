// Stand-in for Google Play Billing's connection listener, written from the app's calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    /** The billing service disconnected. */
    void a();
}
