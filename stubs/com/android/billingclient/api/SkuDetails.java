// Stand-in for Google Play Billing's product details, written from the app's calls. The stand-in
// client never lists products, so nothing here creates one.
package com.android.billingclient.api;

public abstract class SkuDetails {
    public abstract String getSku();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getPrice();
}
