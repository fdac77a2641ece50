/*
 * Stand-in for the Alipay SDK (com.alipay.sdk), which is not served. pay answers in Alipay's result form,
 * resultStatus={..};memo={..};result={..}, with status 6001 (cancelled by the user), so nothing is ever
 * paid, unless a test sets another status with setAnswer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static String answerStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests: the result status the next payments get. */
    public static void setAnswer(String resultStatus) {
        answerStatus = resultStatus;
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={" + answerStatus + "};memo={};result={}";
    }
}
