/*
 * Wraps the Google Play Billing client for one-time products and subscriptions. The constructor
 * connects and at once queries the purchases the client already knows. launchPurchaseFlow starts a
 * new purchase whose outcome comes back through onPurchasesUpdated, the same entry point the query
 * feeds. Each handled purchase notifies the listener, is consumed, is cached as a GoogleOrder in
 * the backup database and is then sent to the server; PurchaseVerifyTask removes the cache entry
 * on a 200 reply. Client calls after construction go through runWhenConnected, which connects
 * first when needed.
 */
package bravevex.lonicera.pay;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;
import java.util.Objects;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.g.json.GoogleOrder;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.order.GoogleNotifyRequest;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Package-visible so PurchaseVerifyTask can reach the backup database and the settings.
     */
    LoniceraApplication app;
    private BillingClient billingClient;
    private PaymentCallback listener;

    /**
     * The client's purchase listener is this object, so both query results and live purchase
     * updates end up in onPurchasesUpdated.
     */
    public BillingManager(LoniceraApplication app) {
        this.app = app;
        this.billingClient = BillingClient.newBuilder(app)
                .a()
                .setListener(this)
                .b();

        // 连接Google服务
        connectBilling(new Runnable() {
            @Override
            public void run() {
                // 查询购买的商品
                queryPurchases();
            }
        });
    }

    /**
     * 查询购买的商品
     */
    private void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (billingClient == null)
                    return;

                // The inapp result is the base list. Subscription purchases are appended to it
                // only when their own query reports 0 and returns a non-empty list.
                Purchase.PurchasesResult purchasesResult = billingClient.b("inapp");

                // 如果服务可用，则查询订阅列表
                if (isSubscriptionSupported()) {
                    Purchase.PurchasesResult subscriptionResult
                            = billingClient.b("subs");
                    if (subscriptionResult.b() == 0
                            && subscriptionResult.c() != null
                            && !subscriptionResult.c().isEmpty()) {
                        purchasesResult.c().addAll(
                                subscriptionResult.c());
                    }
                }

                // 解析内购状况
                if (purchasesResult.b() != 0) {
                    return;
                }

                // Reuses the live-update handler so that recovered purchases follow exactly the
                // same consume and verify path as new ones.
                onPurchasesUpdated(purchasesResult.a(), purchasesResult.c());
            }
        });
    }

    // 处理一笔订阅或商品
    private void handlePurchase(Purchase purchase) {
        // 只处理状态为已购买的交易
        if (purchase.c() != 1) {
            // Any purchase whose c() is not 1 is ignored here: there is no listener call, no
            // consume and no cache record.
            return;
        }

        // The listener is told before consumption and server verification, so it cannot tell
        // whether those later steps succeed.
        if (listener != null) {
            listener.onPaid();
        }

        // 消费购买
        consumePurchase(purchase);
    }

    /**
     * Runs the task at once when billingClient.a() is true. Otherwise it connects first, and the
     * task runs only if setup reports code 0, never on failure.
     */
    private void runWhenConnected(final Runnable executeOnSuccess) {
        if (billingClient.a()) {
            executeOnSuccess.run();
        } else {
            connectBilling(executeOnSuccess);
        }
    }

    private void consumePurchase(final Purchase purchase) {
        if (billingClient == null)
            return;

        ConsumeParams params =
                ConsumeParams
                        .c()
                        .a(purchase.b())
                        .a();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The token check ties the reply to this purchase. Only then is the order cached,
                // ahead of the verify request, so a verification that never returns 200 leaves a
                // record for PendingOrderSync to resend.
                if (billingResult.a() == 0
                        && purchase.b().equals(purchaseToken)) {
                    GoogleOrder order = new GoogleOrder(purchase);
                    JsonCacheDao.saveGoogleOrder(
                            app.getDefaultBackupDatabase(),
                            order);
                    verifyPurchase(purchase);
                }
            }

        });
    }

    // 连接Google服务
    private void connectBilling(final Runnable executeOnSuccess) {
        // A failed setup drops the pending task with no retry or callback. The second state
        // callback does nothing, so a later call must reconnect through runWhenConnected.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.a() == 0) {
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void a() {

            }
        });
    }

    /**
     * Checked again on every purchase query rather than stored.
     */
    private boolean isSubscriptionSupported() {
        BillingResult billingResult =
                billingClient.a("subscriptions");
        return billingResult.a() == 0;
    }

    /**
     * Sends the purchase's d() and e() values. On a 200 reply, PurchaseVerifyTask deletes the
     * cached order and refreshes the subscription.
     */
    private void verifyPurchase(Purchase purchase) {
        GoogleNotifyRequest request = new GoogleNotifyRequest();
        request.setUserId(app.getSettings().getUserId());
        request.encodeParam(app.getSettings().getToken());
        request.setOriginalJson(purchase.d());
        request.setSignature(purchase.e());
        PurchaseVerifyTask callback = new PurchaseVerifyTask(this, Objects.requireNonNull(request), purchase);
        request.setCallback(callback);
        Transport.enqueue(request);
    }

    /**
     * Returns before the purchase finishes; the outcome arrives later through onPurchasesUpdated,
     * not from this method.
     */
    public void launchPurchaseFlow(final Activity activity, final SkuDetails skuDetails) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams flowParams =
                        BillingFlowParams
                                .j()
                                .setSkuDetails(skuDetails)
                                .a();
                if (billingClient != null) {
                    billingClient.launchBillingFlow(activity, flowParams);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        // A non-zero code or a null list is ignored, so a cancelled or failed flow causes no
        // listener call.
        if (billingResult.a() == 0
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * The callback is optional and receives the client's result unchanged. If the connection never
     * succeeds, it is never called.
     */
    public void querySkuDetails(
            final String skuType, final List<String> skuList,
            final SkuDetailsResponseListener callback) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (billingClient == null)
                    return;

                SkuDetailsParams.Builder params =
                        SkuDetailsParams
                                .c();
                params.setSkusList(skuList).setType(skuType);

                billingClient.querySkuDetailsAsync(params.a(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (callback != null) {
                            callback.onSkuDetailsResponse(billingResult, skuDetailsList);
                        }
                    }
                });
            }
        });
    }

    public void setListener(PaymentCallback listener) {
        this.listener = listener;
    }

}
