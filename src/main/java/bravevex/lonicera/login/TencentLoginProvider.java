/*
 * Logs in through the QQ SDK in two stages. Authorization stores the openid and access token on
 * the Tencent instance, then a user-info request reads the nickname and avatar URL and hands them
 * to downloadAvatar. startLogin skips the first stage when the check on tencentApi passes.
 * Authorization failures and cancels only close the dialog and show a toast, while user-info
 * failures still complete the login with the id from tencentApi.c(). The host activity must
 * forward results to onActivityResult so the authorization response reaches AuthListener.
 */
package bravevex.lonicera.login;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.buxiang.jizhang.R;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import bravevex.lonicera.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentLoginProvider extends LoginProvider {
    private Tencent tencentApi;
    /**
     * A single instance both starts authorization and receives its forwarded result.
     */
    private AuthListener authListener;

    public TencentLoginProvider(BaseActivity activity, boolean cacheEnabled) {
        super(activity, cacheEnabled);
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
        authListener = new AuthListener();
    }

    private void requestUserInfo() {
        // getQQToken carries the openid and token that AuthListener stored, so this runs only
        // after a completed authorization or when the session check in startLogin passes.
        UserInfo info = new UserInfo(activity, tencentApi.getQQToken());
        info.getUserInfo(new UserInfoListener());
    }

    @Override
    public void startLogin() {
        activity.showLoadingDialog();
        // 会话无效时先发起授权，否则直接获取用户信息
        if (!tencentApi.a()) {
            tencentApi.a(activity, "get_simple_userinfo", authListener);
        } else {
            requestUserInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 11101 are passed to the SDK; all others are ignored.
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, authListener);
        }
    }

    /**
     * 用户信息监听器
     */
    private class UserInfoListener implements IUiListener {

        /**
         * A failed user-info call still completes the login, with a null nickname and avatar.
         */
        @Override
        public void onError(UiError error) {
            //忽略此错误
            notifyLogin(tencentApi.c(), null, null);
        }

        @Override
        public void onComplete(Object response) {
            JSONObject jsonObject = (JSONObject) response;
            // A missing nickname or figureurl_qq_2 key falls back to logging in with the id alone.
            try {
                String nickname = jsonObject.getString("nickname");
                nickname = !TextUtils.isEmpty(nickname) ? nickname.trim() : "";
                String avatarUrl = jsonObject.getString("figureurl_qq_2");
                downloadAvatar(activity, tencentApi.c(), nickname, avatarUrl);
            } catch (Exception e) {
                e.printStackTrace();
                notifyLogin(tencentApi.c(), null, null);
            }

        }

        @Override
        public void onCancel() {
            //忽略此错误
            notifyLogin(tencentApi.c(), null, null);
        }
    }

    private class AuthListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            JSONObject jsonResponse = (JSONObject) response;
            try {
                // All three keys are required; if any one is missing, a JSONException is thrown
                // and the flow ends with an error toast instead of a login.
                String openid = jsonResponse.getString("openid");
                String access_token = jsonResponse.getString("access_token");
                String expires_in = jsonResponse.getString("expires_in");
                tencentApi.setOpenId(openid);
                // Stored before requestUserInfo, which builds its request from this token.
                tencentApi.setAccessToken(access_token, expires_in);

                requestUserInfo();
            } catch (JSONException e) {
                e.printStackTrace();
                activity.dismissLoadingDialog();
                Toast.makeText(activity, R.string.com_unknown_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(UiError error) {
            activity.dismissLoadingDialog();
            Toast.makeText(activity, R.string.com_unknown_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            activity.dismissLoadingDialog();
            Toast.makeText(activity, R.string.com_cancelled, Toast.LENGTH_SHORT).show();
        }
    }
}
