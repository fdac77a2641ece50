/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served: the shared message
 * (title, description, thumbnail bytes and the shared object).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public interface IMediaObject {
    }
}
