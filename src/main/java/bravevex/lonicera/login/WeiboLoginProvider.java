/*
 * Logs in through the Weibo SDK: SSO authorization yields an OAuth2 token, then a background
 * request to the users/show endpoint reads the name and large avatar URL, and downloadAvatar
 * finishes the login with the token's uid. The token is kept in a field across calls, so a later
 * startLogin with a still valid session goes straight to the user-info request. The host activity
 * must forward results to onActivityResult so the SSO handler can deliver them to
 * WeiboAuthListener.
 */
package bravevex.lonicera.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.buxiang.jizhang.R;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.UnsupportedEncodingException;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.util2.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboLoginProvider extends LoginProvider {
    private SsoHandler ssoHandler;
    /**
     * Written in the auth callback; read when building the user-info URL and again in
     * onPostExecute.
     */
    private volatile Oauth2AccessToken accessToken;
    private WeiboAuthListener authListener;

    public WeiboLoginProvider(BaseActivity activity, boolean cacheEnabled) {
        super(activity, cacheEnabled);

        WbSdk.install(activity, new AuthInfo(activity, "YOUR_WEIBO_APP_KEY",
                "http://redirect.example/", null));
        ssoHandler = new SsoHandler(activity);
        authListener = new WeiboAuthListener();
    }

    private void requestUserInfo() {
        // Needs a non-null accessToken; both callers reach this only after its session was checked
        // as valid.
        final String url = "https://api.weibo.com/2/users/show.json?access_token=" + accessToken.getToken()
                + "&uid=" + accessToken.getUid();
        //必须在子线程中运行
        new AsyncTask<Void, Void, Void>() {
            private String nickname;
            private String avatarUrl;

            @Override
            protected Void doInBackground(Void... params) {
                // An empty or failed fetch leaves nickname and avatarUrl null, but onPostExecute
                // still logs in with the uid.
                byte[] bytes = HttpUtils.fetchBytes(url);
                if (bytes == null || bytes.length <= 0) {
                    return null;
                }
                String utf8String;
                try {
                    utf8String = new String(bytes, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 is unavailable, decoding falls back to the platform default
                    // charset.
                    utf8String = new String(bytes);
                }
                if (TextUtils.isEmpty(utf8String)) {
                    return null;
                }
                try {
                    JSONObject jsonObject = new JSONObject(utf8String);
                    nickname = jsonObject.getString("name");
                    nickname = !TextUtils.isEmpty(nickname) ? nickname.trim() : "";
                    // If the name parses but avatar_large is missing, the nickname is kept and the
                    // avatar stays null.
                    avatarUrl = jsonObject.getString("avatar_large");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread whatever doInBackground found, so user-info failures
                // never block the login.
                downloadAvatar(activity, accessToken.getUid(), nickname, avatarUrl);
            }
        }.execute();
    }

    @Override
    public void startLogin() {
        activity.showLoadingDialog();
        if (accessToken == null || !accessToken.isSessionValid()) {
            ssoHandler.authorize(authListener);
        } else {
            requestUserInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SSO 授权回调
        if (ssoHandler != null) {
            // Every result is passed on, without checking the request code.
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private class WeiboAuthListener implements WbAuthListener {
        @Override
        public void onSuccess(Oauth2AccessToken token) {
            // Stored even when invalid; the next startLogin then authorizes again.
            accessToken = token;
            if (accessToken.isSessionValid()) {
                requestUserInfo();
            } else {
                activity.dismissLoadingDialog();
                Toast.makeText(activity, R.string.com_unknown_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void cancel() {
            activity.dismissLoadingDialog();
            Toast.makeText(activity, R.string.com_cancelled, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            activity.dismissLoadingDialog();
            // Shows the SDK's own error text rather than the generic message used elsewhere.
            Toast.makeText(activity, errorMessage.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
