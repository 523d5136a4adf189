// Stand-in for the QQ SDK's (Tencent) session token, written from the app's calls.
package com.tencent.connect.auth;

public class QQToken {
    public String openId;
    public String accessToken;
}
