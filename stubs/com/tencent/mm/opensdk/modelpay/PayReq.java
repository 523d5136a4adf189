// Stand-in for the WeChat SDK's pay request, written from the app's calls (field names as the app
// uses them: app id, partner id, prepay id, nonce, timestamp, package, sign).
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String c_3;
    public String d;
    public String e;
    public String f;
    public String g;
    public String h;
    public String i;
}
