// Stand-in for Google Play Billing's purchase, written from the app's calls. The stand-in client
// never completes a purchase, so nothing here creates one.
package com.android.billingclient.api;

import java.util.List;

public abstract class Purchase extends k {
    /** The purchase token. */
    public abstract String b();

    /** The purchase state; 1 is purchased. */
    public abstract int c();

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        /** The billing result. */
        public BillingResult a() {
            return billingResult;
        }

        /** The response code of the billing result. */
        public int b() {
            return billingResult.a();
        }

        /** The purchases found. */
        public List<Purchase> c() {
            return purchases;
        }
    }
}
