// Stand-in for the Weibo SDK's access token, written from the app's calls. The stand-in login never
// succeeds, so nothing here creates one.
package com.sina.weibo.sdk.auth;

public abstract class Oauth2AccessToken {
    public abstract String getToken();

    public abstract String getUid();

    public abstract boolean isSessionValid();
}
