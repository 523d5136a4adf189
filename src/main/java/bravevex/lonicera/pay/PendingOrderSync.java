/*
 * Resends payment notifications the server has not yet confirmed and refreshes the stored
 * membership. syncAll walks the Alipay, WeChat and Google order caches in that order. It resends
 * each cached record with the current user id and token and deletes it only when the server
 * answers 200; other outcomes leave it for the next run. It then constructs a BillingManager,
 * whose constructor reconnects to Google Play and reprocesses the purchases the client still
 * reports. syncSubscription is the shared refresh that the verify callbacks run after a confirmed
 * payment.
 */
package bravevex.lonicera.pay;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Objects;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.g.json.AlipayOrder;
import bravevex.lonicera.g.json.GoogleOrder;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.order.AlipayNotifyRequest;
import bravevex.lonicera.order.GoogleNotifyRequest;
import bravevex.lonicera.order.WeixinNotifyRequest;
import bravevex.lonicera.user.GmsRequest;

import org.json.JSONObject;

public class PendingOrderSync {

    /**
     * Skips silently when no user is logged in. Otherwise it asks the server for the membership
     * and writes the reply into the account and the backup database.
     */
    public static void syncSubscription(final LoniceraApplication app) {
        if (!app.getSettings().isLoggedIn()) {
            return;
        }

        GmsRequest request = new GmsRequest();
        request.setUserId(app.getSettings().getUserId());
        request.encodeParam(app.getSettings().getToken());

        JsonRequest<JSONObject>.StatusCallback callback = Objects.requireNonNull(request).new StatusCallback() {
            @Override
            protected void handleResult(int code, int status, JSONObject json, Exception errorMsg) {
                try {
                    SQLiteDatabase db;
                    StatInfo stat;
                    // A 201 clears both the stored membership and the stat record by saving null,
                    // and a 200 with a body replaces them. Any other status, or a 200 without a
                    // body, changes nothing.
                    if (status == 201) {
                        app.getAccount().saveVeryUser((Membership) null);
                        db = app.getDefaultBackupDatabase();
                        stat = null;
                        JsonCacheDao.saveStat(db, stat);
                    } else if (status == 200 && json != null) {
                        // Both objects are built before anything is saved, so if either
                        // constructor throws, the catch is reached and the old membership stays in
                        // place.
                        Membership user = new Membership(json);
                        stat = new StatInfo(json);
                        app.getAccount().saveVeryUser(user);
                        db = app.getDefaultBackupDatabase();
                        JsonCacheDao.saveStat(db, stat);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        request.setCallback(callback);

        Transport.enqueue(request);
    }

    /**
     * 同步所有未通知服务器的支付信息
     */
    public static void syncAll(LoniceraApplication app) {
        // One try covers all four steps, so an exception in an earlier pass skips every later one,
        // including the Google Play reconnect.
        try {
            syncPendingAlipay(app);
            syncPendingWechat(app);
            syncPendingGoogle(app);
            // The instance is not kept: its constructor alone starts the connection and purchase
            // query. With no listener set, recovered purchases are consumed and verified without
            // notifying any screen.
            new BillingManager(app);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void syncPendingAlipay(final LoniceraApplication app) {
        List<AlipayOrder> orders = JsonCacheDao.getAlipayOrders(app.getDefaultBackupDatabase());
        // Each cached order gets its own request and callback, and the requests are enqueued one
        // after another without waiting for earlier replies.
        if (orders != null && !orders.isEmpty()) {
            for (int i = 0; i < orders.size(); i++) {
                final AlipayOrder order = orders.get(i);
                AlipayNotifyRequest request = new AlipayNotifyRequest();
                request.setUserId(app.getSettings().getUserId());
                request.encodeParam(app.getSettings().getToken());
                request.setPayResponse(order.payResponse);
                request.setSign(order.sign);
                request.setSignType(order.signType);

                // Each callback captures its own order, so a 200 deletes exactly the record whose
                // response was sent.
                JsonRequest<Void>.StatusCallback callback = Objects.requireNonNull(request).new StatusCallback() {
                    @Override
                    protected void handleResult(int code, int status, Void data, Exception errorMsg) {
                        if (status == 200) {
                            JsonCacheDao.deleteAlipayOrder(app.getDefaultBackupDatabase(), order.orderId);
                        }
                    }
                };
                request.setCallback(callback);

                Transport.enqueue(request);
            }
        }
    }

    private static void syncPendingWechat(final LoniceraApplication app) {
        List<String> orders = JsonCacheDao.getWeixinOrderIds(app.getDefaultBackupDatabase());
        if (orders != null && !orders.isEmpty()) {
            for (int i = 0; i < orders.size(); i++) {
                final String orderId = orders.get(i);
                WeixinNotifyRequest request = new WeixinNotifyRequest();
                request.setUserId(app.getSettings().getUserId());
                request.encodeParam(app.getSettings().getToken());
                // The cached id must be numeric. Otherwise Long.valueOf throws, which ends this
                // loop and, through syncAll's catch, skips the Google pass.
                request.setOrderId(Long.valueOf(orderId));
                JsonRequest<Void>.StatusCallback callback = Objects.requireNonNull(request).new StatusCallback() {
                    @Override
                    protected void handleResult(int code, int status, Void data, Exception errorMsg) {
                        if (status == 200) {
                            JsonCacheDao.deleteWeixinOrder(app.getDefaultBackupDatabase(), orderId);
                        }
                    }
                };
                request.setCallback(callback);

                Transport.enqueue(request);
            }
        }
    }

    private static void syncPendingGoogle(final LoniceraApplication app) {
        List<GoogleOrder> orders = JsonCacheDao.getGoogleOrders(app.getDefaultBackupDatabase());
        if (orders != null && !orders.isEmpty()) {
            for (int i = 0; i < orders.size(); i++) {
                final GoogleOrder order = orders.get(i);
                GoogleNotifyRequest request = new GoogleNotifyRequest();
                request.setUserId(app.getSettings().getUserId());
                request.encodeParam(app.getSettings().getToken());
                // Resends the stored purchase JSON and signature unchanged, and the record is
                // deleted only after the server accepts them.
                request.setOriginalJson(order.originalJson);
                request.setSignature(order.signature);
                JsonRequest<Void>.StatusCallback callback = Objects.requireNonNull(request).new StatusCallback() {
                    @Override
                    protected void handleResult(int code, int status, Void data, Exception errorMsg) {
                        if (status == 200) {
                            JsonCacheDao.deleteGoogleOrder(app.getDefaultBackupDatabase(), order.orderId);
                        }
                    }
                };
                request.setCallback(callback);

                Transport.enqueue(request);
            }
        }
    }
}
