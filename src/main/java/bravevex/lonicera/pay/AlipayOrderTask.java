/*
 * Callback for the server's Alipay order request. onComplete dismisses the loading dialog.
 * onSuccess either hands the returned order string to AlipayHelper.payWithAlipay or shows a
 * message chosen by the status code.
 */
package bravevex.lonicera.pay;

import android.text.TextUtils;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.order.AlipayOrderRequest;

class AlipayOrderTask extends JsonRequest<String>.ActivityCallback {
    final AlipayHelper helper;

    AlipayOrderTask(AlipayHelper helper, AlipayOrderRequest request, BaseActivity activity) {
        // ActivityCallback is an inner class of JsonRequest, so its superclass constructor must be
        // called through the request instance.
        request.super(activity);
        this.helper = helper;
    }

    @Override
    protected void onComplete() {
        helper.activity.dismissLoadingDialog();
    }

    @Override
    protected void onSuccess(int status, String orderInfo) {
        // Both conditions are needed. A 200 with an empty body falls to the else branch and shows
        // the unknown-error message, the same as any status not listed below.
        if (status == 200 && !TextUtils.isEmpty(orderInfo)) {
            helper.payWithAlipay(orderInfo);
        } else {
            int toast;
            if (status == 10000) {
                toast = R.string.vip_subscription_not_exists;
            } else if (status == 10001) {
                toast = R.string.vip_subscription_off;
            } else if (status == 10002) {
                toast = R.string.vip_subscription_deleted;
            } else if (status == 11010) {
                toast = R.string.vip_order_system_error;
            } else {
                toast = R.string.com_unknown_error;
            }
            helper.activity.showToast(toast);
        }
    }
}
