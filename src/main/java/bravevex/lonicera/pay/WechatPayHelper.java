/*
 * Runs a WeChat Pay subscription purchase. placeOrder asks the server for signed payment
 * parameters, and WechatOrderTask hands them to payWithWechat, which fills a PayReq and sends it
 * through the WeChat API. The outcome comes back later as an "event_weixin_pay_code" event on the
 * EventBus. A success code notifies the listener, caches the order id and sends a
 * WeixinNotifyRequest, and WechatVerifyTask clears the cache on a 200 reply. The orderId field
 * carries the id from the request step to the event handler.
 */
package bravevex.lonicera.pay;

import android.text.TextUtils;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Objects;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.ProductInfo;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.order.WeixinNotifyRequest;
import bravevex.lonicera.order.WeixinOrderRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function：微信支付
 */
public class WechatPayHelper {
    /**
     * Package-visible so the order and verify callbacks can reach its dialogs, settings and
     * database.
     */
    BaseActivity activity;
    private IWXAPI wxApi;
    /**
     * Set by payWithWechat and read by the event listener. A second payment started before the
     * first event arrives overwrites it.
     */
    private String orderId;
    private PaymentCallback listener;

    public WechatPayHelper(BaseActivity activity) {
        this.activity = activity;
        wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    void payWithWechat(String json) {
        try {
            // Clearing every listener on this event first leaves exactly one registered, so a
            // repeated attempt is not handled twice.
            EventBus.getInstance().unregisterAll("event_weixin_pay_code");
            EventBus.getInstance().register("event_weixin_pay_code", wechatPayListener);
            PayReq request = new PayReq();
            // A missing required key makes getString throw, so no request is sent, though the
            // listener registered above stays in place. orderId uses optString and becomes empty
            // instead, which later skips the notification.
            JSONObject jsonObject = new JSONObject(json);
            request.c_3 = jsonObject.getString("appid");
            request.d = jsonObject.getString("partnerid");
            request.e = jsonObject.getString("prepayid");
            request.f = jsonObject.getString("noncestr");
            request.h = jsonObject.getString("package");
            request.g = jsonObject.getString("timestamp");
            request.i = jsonObject.getString("sign");
            orderId = jsonObject.optString("orderId");
            wxApi.sendReq(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private EventListener wechatPayListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Unregisters itself on the first event, so it handles a single payment result. Codes
            // other than 0 are dropped without notifying the listener or the server.
            EventBus.getInstance().unregister("event_weixin_pay_code", this);
            int code = (int) event.getExtra("code");
            if (code == 0) {
                if (listener != null) {
                    listener.onPaid();
                }
                handleWechatOrder(orderId);
            }
        }
    };

    private void handleWechatOrder(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return;
        }

        try {
            // Saved before the request is built, so the id stays cached even if Long.valueOf below
            // rejects it or the notification fails.
            JsonCacheDao.saveWeixinOrder(activity.getSixthDatabase(), orderId);

            WeixinNotifyRequest request = new WeixinNotifyRequest();
            request.setUserId(activity.getSettings().getUserId());
            request.encodeParam(activity.getSettings().getToken());
            request.setOrderId(Long.valueOf(orderId));

            WechatVerifyTask callback = new WechatVerifyTask(this, Objects.requireNonNull(request), orderId);
            request.setCallback(callback);

            bravevex.android.sdk.network.Transport.enqueue(request);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The loading dialog shown here is dismissed in WechatOrderTask.onComplete.
     */
    public void placeOrder(ProductInfo productInfo) {
        WeixinOrderRequest request = new WeixinOrderRequest();
        request.setUserId(activity.getSettings().getUserId());
        request.encodeParam(activity.getSettings().getToken());
        request.setSubId(productInfo.id);

        WechatOrderTask callback = new WechatOrderTask(this, Objects.requireNonNull(request), activity);
        request.setCallback(callback);

        activity.showLoadingDialog();
        Transport.enqueue(request);
    }

    public void setListener(PaymentCallback listener) {
        this.listener = listener;
    }
}
