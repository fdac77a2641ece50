/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served: the answer WeChat sends
 * back to the app's wxapi activities (0 success, -2 cancelled by the user, other values failure).
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

    public int errCode;
    public String errStr;
}
