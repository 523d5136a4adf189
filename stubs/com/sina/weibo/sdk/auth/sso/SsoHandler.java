// Stand-in for the Weibo SDK's login handler, written from the app's calls. Weibo is not installed
// here: authorize answers the listener with a failure and starts no login screen.
package com.sina.weibo.sdk.auth.sso;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {

    public SsoHandler(Context context) {
    }

    public void authorize(WbAuthListener listener) {
        listener.onFailure(new WbConnectErrorMessage("Weibo is not installed"));
    }

    /** Hands on a login screen's result; the stand-in starts none, so there is nothing to hand on. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
