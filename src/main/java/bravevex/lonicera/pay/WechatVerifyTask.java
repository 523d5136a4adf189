/*
 * Handles the server's reply to a WeChat payment notification. A 200 deletes the cached order id
 * and refreshes the membership through PendingOrderSync. Any other status leaves the cached id in
 * place.
 */
package bravevex.lonicera.pay;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.order.WeixinNotifyRequest;

class WechatVerifyTask extends JsonRequest<Void>.StatusCallback {
    final WechatPayHelper helper;
    final String orderId;

    WechatVerifyTask(WechatPayHelper helper, WeixinNotifyRequest request, String orderId) {
        // StatusCallback is an inner class of JsonRequest, so the superclass constructor is
        // qualified with the request instance.
        request.super();
        this.helper = helper;
        this.orderId = orderId;
    }

    @Override
    protected void handleResult(int requestCode, int status, Void data, Exception errorMsg) {
        if (status == 200) {
            JsonCacheDao.deleteWeixinOrder(helper.activity.getSixthDatabase(), orderId);
            PendingOrderSync.syncSubscription((LoniceraApplication) helper.activity.getApplication());
        }
    }
}
