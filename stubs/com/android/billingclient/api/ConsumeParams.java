// Stand-in for Google Play Billing's consume parameters, written from the app's calls.
package com.android.billingclient.api;

public class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** A new builder. */
    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        /** Sets the purchase token to consume. */
        public Builder a(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** Builds the parameters. */
        public ConsumeParams a() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
