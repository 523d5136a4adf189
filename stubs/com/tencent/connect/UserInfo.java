// Stand-in for the QQ SDK's (Tencent) profile query, written from the app's calls. QQ's servers are
// not reachable here: the query answers the listener with an error.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-1, "QQ is not installed"));
    }
}
