/*
 * Handles the server's reply to an Alipay payment notification. A 200 deletes the cached order by
 * its out_trade_no and refreshes the membership through PendingOrderSync. Any other status leaves
 * the cached order in place.
 */
package bravevex.lonicera.pay;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.order.AlipayNotifyRequest;

class AlipayVerifyTask extends JsonRequest<Void>.StatusCallback {
    final AlipayHelper helper;
    final String orderId;

    AlipayVerifyTask(AlipayHelper helper, AlipayNotifyRequest request, String orderId) {
        // StatusCallback is an inner class of JsonRequest, so the superclass constructor is
        // qualified with the request instance.
        request.super();
        this.helper = helper;
        this.orderId = orderId;
    }

    @Override
    protected void handleResult(int requestCode, int status, Void data, Exception errorMsg) {
        if (status == 200) {
            JsonCacheDao.deleteAlipayOrder(helper.activity.getSixthDatabase(), orderId);
            PendingOrderSync.syncSubscription((LoniceraApplication) helper.activity.getApplication());
        }
    }
}
