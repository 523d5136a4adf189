// Stand-in for the Alipay SDK's payment, written from the app's calls. Alipay is not installed
// here: every payment ends unpaid, with the result status of a failed order ("4000").
package com.alipay.sdk.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Context context) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "Alipay is not installed");
        result.put("result", "");
        return result;
    }
}
