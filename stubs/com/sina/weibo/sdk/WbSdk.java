// Stand-in for the Weibo SDK, written from the app's calls. Weibo is not installed here.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    /** Registers the app with the SDK; nothing to set up here. */
    public static void install(Context context, AuthInfo authInfo) {
    }
}
