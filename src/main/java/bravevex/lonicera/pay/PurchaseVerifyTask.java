/*
 * Handles the server's reply to a Google purchase notification. A 200 removes the cached
 * GoogleOrder keyed by purchase.a() and refreshes the membership. Any other reply keeps the entry
 * for PendingOrderSync to resend.
 */
package bravevex.lonicera.pay;

import com.android.billingclient.api.Purchase;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.order.GoogleNotifyRequest;

class PurchaseVerifyTask extends JsonRequest<Void>.StatusCallback {
    final BillingManager manager;
    final Purchase purchase;

    PurchaseVerifyTask(BillingManager manager, GoogleNotifyRequest request, Purchase purchase) {
        // The inner-class callback must be bound to its enclosing request through this qualified
        // super call.
        request.super();
        this.manager = manager;
        this.purchase = purchase;
    }

    @Override
    protected void handleResult(int requestCode, int status, Void data, Exception errorMsg) {
        if (status == 200) {
            JsonCacheDao.deleteGoogleOrder(manager.app.getDefaultBackupDatabase(), purchase.a());
            PendingOrderSync.syncSubscription(manager.app);
        }
    }
}
