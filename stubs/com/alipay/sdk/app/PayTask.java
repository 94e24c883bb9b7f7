// Stand-in for Alipay's SDK (com.alipay.sdk.app), a billing service that is not served: it pays
// nothing and answers every order unpaid. Only a test's own call to answerWith may set another
// answer. See the README.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> answer;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer that the next payments get, or null for unpaid. */
    public static synchronized void answerWith(Map<String, String> result) {
        answer = result;
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (answer != null) {
            return new HashMap<>(answer);
        }
        Map<String, String> unpaid = new HashMap<>();
        unpaid.put("resultStatus", "6001");
        unpaid.put("memo", "unpaid");
        unpaid.put("result", "");
        return unpaid;
    }
}
