// Stand-in for Google Play Billing's purchase flow parameters, written from the app's calls.
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** A new builder. */
    public static Builder j() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** Builds the parameters. */
        public BillingFlowParams a() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
