/*
 * Logs in through WeChat: startLogin sends an authorization request to the WeChat app, and the
 * resulting code arrives as an "event_weixin_login_code" event on the EventBus rather than through
 * onActivityResult. The listener exchanges the code for an access token and openid, then fetches
 * the user's nickname and head image URL and passes them to downloadAvatar. Failures before the
 * openid is known only close the dialog and show an error; failures after it still complete the
 * login with the openid alone. On error paths, UI updates are skipped once the activity is
 * finishing.
 */
package bravevex.lonicera.login;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.buxiang.jizhang.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.android.sdk.network.Callback;
import bravevex.android.sdk.network.TextRequest;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinLoginProvider extends LoginProvider {
    private IWXAPI weixinApi;
    /**
     * Unregisters itself on the first event, so each startLogin handles at most one code; an empty
     * code is treated as a cancelled authorization.
     */
    private EventListener weixinListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            EventBus.getInstance().unregister("event_weixin_login_code", this);
            String code = (String) event.getExtra("code");
            if (TextUtils.isEmpty(code)) {
                // Checked because the event may arrive after the activity has been closed.
                if (activity != null && !activity.isFinishing()) {
                    activity.dismissLoadingDialog();
                    activity.showToast(R.string.com_cancelled);
                }
                return;
            }
            requestAccessToken(code);
        }
    };

    public WeixinLoginProvider(BaseActivity activity, boolean cacheEnabled) {
        super(activity, cacheEnabled);
        weixinApi = WXAPIFactory.createWXAPI(activity, "YOUR_WEIXIN_APP_ID", true);
        weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
    }

    /**
     * 使用微信登录授权码换取access_token
     *
     * @param code 微信返回码
     */
    private void requestAccessToken(String code) {
        // Exchanges the code with grant_type authorization_code; the JSON reply must contain
        // access_token and openid.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WEIXIN_APP_ID"
                + "&secret=YOUR_WEIXIN_APP_SECRET"
                + "&code=" + code
                + "&grant_type=authorization_code";
        final TextRequest request = new TextRequest(url);
        request.setCallback(new Callback<String>() {
            @Override
            public void onResponse(int statusCode, String content, Exception error) {
                // A non-200 status, a transport error and an empty body all take the error path;
                // error may be null here, in which case handleError only updates the UI.
                if (statusCode != 200 || error != null || TextUtils.isEmpty(content)) {
                    handleError(error);
                    return;
                }

                String accessToken;
                String openId;
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    accessToken = jsonObject.getString("access_token");
                    openId = jsonObject.getString("openid");
                } catch (JSONException e) {
                    handleError(e);
                    return;
                }
                // The second request starts only after both values have parsed.
                requestUserInfo(accessToken, openId);
            }
        });
        Transport.enqueue(request);
    }

    private void requestUserInfo(String accessToken, final String openId) {
        // openId is final so the callback can reuse it as the login id on every path.
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
        TextRequest request = new TextRequest(url);
        request.setCallback(new Callback<String>() {
            @Override
            public void onResponse(int statusCode, String content, Exception error) {
                if (statusCode != 200 || error != null || TextUtils.isEmpty(content)) {
                    if (error != null) {
                        error.printStackTrace();
                    }
                    //忽略错误，直接登录
                    notifyLogin(openId, null, null);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    String nickname = jsonObject.getString("nickname");
                    nickname = !TextUtils.isEmpty(nickname) ? nickname.trim() : "";
                    String avatarUrl = jsonObject.getString("headimgurl");
                    // The avatar download for this provider uses the shorter 3000 ms timeout that
                    // LoginProvider applies to this class.
                    downloadAvatar(activity, openId, nickname, avatarUrl);
                } catch (JSONException e) {
                    //忽略错误，直接登录
                    e.printStackTrace();
                    notifyLogin(openId, null, null);
                }
            }
        });
        Transport.enqueue(request);
    }

    /**
     * Never calls notifyLogin, so these failures end the flow without reaching the listener.
     */
    private void handleError(Throwable e) {
        if (e != null) {
            e.printStackTrace();
        }
        if (activity != null && !activity.isFinishing()) {
            activity.dismissLoadingDialog();
            activity.showToast(R.string.com_unknown_error);
        }
    }

    @Override
    public void startLogin() {
        // Returns before the loading dialog is shown, so there is nothing to dismiss.
        if (!weixinApi.isWXAppInstalled()) {
            Toast.makeText(activity, R.string.account_management_uninstall_weixin, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.showLoadingDialog();
        //先移除已有的监听，保证只有当前监听器接收授权码
        EventBus.getInstance().unregisterAll("event_weixin_login_code");
        EventBus.getInstance().register("event_weixin_login_code", weixinListener);
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope is requested because the flow later calls the userinfo
        // endpoint with the resulting token.
        req.scope = "snsapi_userinfo";
        weixinApi.sendReq(req);
    }

    /**
     * Left empty because the authorization code is delivered through the EventBus instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Removes the listener from the bus when the provider is finalized, for the case where no
     * event arrived to unregister it.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (weixinListener != null) {
            EventBus.getInstance().unregister("event_weixin_login_code", weixinListener);
        }
    }
}
