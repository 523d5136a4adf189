// Stand-in for the WeChat SDK's API, written from the app's calls.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean isWXAppInstalled();

    boolean registerApp(String appId);

    /** Sends a request to WeChat; false when it could not be sent. */
    boolean sendReq(BaseReq req);
}
