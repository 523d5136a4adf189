/*
 * Runs an Alipay subscription purchase from start to finish. placeOrder asks the server for a
 * signed order string, and AlipayOrderTask passes it back to payWithAlipay. The Alipay SDK's
 * PayTask then runs the payment away from the main thread. On the success status the result JSON
 * is parsed, the signed pay response is cached in the local database, and an AlipayNotifyRequest
 * sends it to the server; AlipayVerifyTask drops the cached copy once the server answers 200. The
 * optional listener hears of success before the server has verified anything.
 */
package bravevex.lonicera.pay;

import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.Objects;

import bravevex.android.sdk.network.BackgroundTask;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.ProductInfo;
import bravevex.lonicera.order.AlipayNotifyRequest;
import bravevex.lonicera.order.AlipayOrderRequest;
import bravevex.lonicera.g.json.AlipayOrder;
import bravevex.lonicera.g.json.JsonCacheDao;

import org.json.JSONObject;

/**
 * Function：支付宝支付
 */
public class AlipayHelper {
    /**
     * Package-visible so the order and verify callbacks can reach its dialogs, settings and
     * databases.
     */
    BaseActivity activity;
    private PaymentCallback listener;

    public AlipayHelper(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * A null or empty order string returns here without starting the SDK and without telling the
     * user.
     */
    void payWithAlipay(final String orderInfo) {
        if (TextUtils.isEmpty(orderInfo)) {
            return;
        }

        Transport.executeTask(new BackgroundTask() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object data) {
                handleResult((Map<String, String>) data);
            }

            @Override
            public Object doInBackground() {
                return pay();
            }

            // Called from doInBackground so the SDK's payV2 call stays off the main thread; its
            // Map reply is passed on to onPostExecute.
            public Map<String, String> pay() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                return result;
            }

            // A missing result, or any status other than the success code, is dropped here, so a
            // cancelled or failed payment neither notifies the listener nor reaches the server.
            public void handleResult(Map<String, String> result) {
                if (result == null) {
                    return;
                }

                String resultStatus = result.get("resultStatus");
                String json = result.get("result");

                // 9000 表示支付成功
                if ("9000".equals(resultStatus)) {
                    if (listener != null) {
                        listener.onPaid();
                    }
                    handleAlipayResult(json);
                }
            }

        }, 0);
    }

    private void handleAlipayResult(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The pay response is a nested JSON value. It is read as a string and sent to the
            // server exactly as read, and it is re-parsed only to get out_trade_no, which becomes
            // the cached order's id.
            String payResponse = jsonObject.getString("alipay_trade_app_pay_response");
            JSONObject payResponseJson = new JSONObject(payResponse);
            String orderId = payResponseJson.getString("out_trade_no");
            String sign = jsonObject.getString("sign");
            String signType = jsonObject.getString("sign_type");

            // Cached before the network call, so a notification that fails or never returns 200
            // still leaves a local record. A missing key above throws into the catch first, and
            // then nothing is cached or sent.
            JsonCacheDao.saveAlipayOrder(activity.getSixthDatabase(), new AlipayOrder(orderId, payResponse, sign, signType));

            AlipayNotifyRequest request = new AlipayNotifyRequest();
            request.setUserId(activity.getSettings().getUserId());
            request.encodeParam(activity.getSettings().getToken());
            request.setPayResponse(payResponse);
            request.setSign(sign);
            request.setSignType(signType);
            AlipayVerifyTask callback = new AlipayVerifyTask(this, Objects.requireNonNull(request), orderId);
            request.setCallback(callback);
            Transport.enqueue(request);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The loading dialog is shown just before enqueueing, and AlipayOrderTask.onComplete dismisses
     * it.
     */
    public void placeOrder(ProductInfo productInfo) {
        AlipayOrderRequest request = new AlipayOrderRequest();
        request.setUserId(activity.getSettings().getUserId());
        request.encodeParam(activity.getSettings().getToken());
        request.setSubId(productInfo.id);

        AlipayOrderTask callback = new AlipayOrderTask(this, Objects.requireNonNull(request), activity);
        request.setCallback(callback);

        activity.showLoadingDialog();
        Transport.enqueue(request);
    }

    public void setListener(PaymentCallback listener) {
        this.listener = listener;
    }
}
