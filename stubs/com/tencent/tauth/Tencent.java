// Stand-in for the QQ SDK (Tencent), written from the app's calls. QQ is not installed here:
// login answers the listener with an error, and no session is ever opened by the stand-in.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken token = new QQToken();

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Whether a session (open id and access token) is set. */
    public boolean a() {
        return token.openId != null && token.accessToken != null;
    }

    /** Starts a QQ login for the given scope. */
    public int a(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(-1, "QQ is not installed"));
        return -1;
    }

    /** The open id. */
    public String c() {
        return token.openId;
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
    }

    /** Hands on a login result; the stand-in starts no login screen, so a result carries nothing. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        listener.onCancel();
        return true;
    }
}
