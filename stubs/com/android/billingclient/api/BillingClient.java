// Stand-in for the Google Play Billing client (com.android.billingclient), written from the app's calls.
// There is no Play Store here: the client connects, but every query, purchase and consume answers
// BILLING_UNAVAILABLE through the listener the app hands in, so no purchase ever completes.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult unavailable() {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /** Whether startConnection has finished. */
    public boolean a() {
        return connected;
    }

    /** Feature support query: no feature (subscriptions included) is supported. */
    public BillingResult a(String feature) {
        return unavailable();
    }

    /** Owned purchases of a SKU type: none. */
    public Purchase.PurchasesResult b(String skuType) {
        return new Purchase.PurchasesResult(unavailable(), new ArrayList<Purchase>());
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        responseListener.onSkuDetailsResponse(unavailable(), null);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = unavailable();
        if (listener != null) {
            listener.onPurchasesUpdated(result, null);
        }
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        responseListener.onConsumeResponse(unavailable(), params.purchaseToken);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /** Enables pending purchases; nothing to do here. */
        public Builder a() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Builds the client. */
        public BillingClient b() {
            return new BillingClient(listener);
        }
    }
}
