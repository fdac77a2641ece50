/*
 * Holds the link, title, description and preview image address that a share sends.
 */
package com.zalrevio.ydgcxt.share;

/**
 * 分享内容：链接、标题、描述、预览图地址
 */
public class ShareContent {

    public String url;
    public String title;
    public String description;
    public String previewImageURL;
}
