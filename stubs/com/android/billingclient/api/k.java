// Stand-in for Google Play Billing's purchase record as the app's GoogleOrder reads it (under the
// name its calls use), written from the app's calls. Purchase is this record.
package com.android.billingclient.api;

public abstract class k {
    /** The order id. */
    public abstract String a();

    /** The purchase as the store's original JSON text. */
    public abstract String d();

    /** The store's signature of that JSON text. */
    public abstract String e();
}
