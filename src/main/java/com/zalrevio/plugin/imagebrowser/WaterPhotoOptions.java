package com.zalrevio.plugin.imagebrowser;

/**
 * 水印参数，保存图片时由 DrawWaterMarkUtils 画到图片上。
 */
public class WaterPhotoOptions {
    /**
     * 水印文字
     */
    public String text;
    /**
     * 竖直位置：top / center / bottom（默认）
     */
    public String text_vertical_orient;
    /**
     * 文字颜色，如 "#FFFFFF"（默认白色）
     */
    public String textColor;
    /**
     * 水平位置：left / center / right（默认）
     */
    public String text_horizontal_orient;
    /**
     * 文字背景色，如 "#80000000"；为空时不画背景
     */
    public String textBackground;
}
