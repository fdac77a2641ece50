/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served: the base of the requests
 * the app sends to WeChat (PayReq, SendMessageToWX.Req).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
