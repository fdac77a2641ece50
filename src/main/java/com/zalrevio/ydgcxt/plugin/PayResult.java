/*
 * Splits a semicolon-separated result string into its resultStatus, memo and result values, each
 * written as key={value}. A field missing from the string stays null, and so does every field for
 * an empty input.
 */
package com.zalrevio.ydgcxt.plugin;

import android.text.TextUtils;

/**
 * 支付宝支付结果：解析 PayTask.pay 返回的 resultStatus={..};memo={..};result={..}。
 * resultStatus: 9000 成功，6001 取消，8000 确认中，其他失败。
 */
public class PayResult {

    private String resultStatus;
    private String memo;
    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // resultStatus is tested before result because both keys start with "result".
        for (String param : rawResult.split(";")) {
            if (param.startsWith("resultStatus")) {
                resultStatus = getValue(param, "resultStatus");
            } else if (param.startsWith("memo")) {
                memo = getValue(param, "memo");
            } else if (param.startsWith("result")) {
                result = getValue(param, "result");
            }
        }
    }

    private String getValue(String param, String key) {
        String prefix = key + "={";
        // Example: for resultStatus={9000} the prefix has length 14 and the last brace sits at 18,
        // giving "9000". A missing brace gives -1 and returns null, while memo={} gives an empty
        // value.
        int end = param.lastIndexOf("}");
        if (!param.startsWith(prefix) || end < prefix.length()) {
            return null;
        }
        return param.substring(prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
