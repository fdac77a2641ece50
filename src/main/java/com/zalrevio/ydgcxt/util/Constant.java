package com.zalrevio.ydgcxt.util;

/**
 * 全局常量与开关
 */
public class Constant {

    /**
     * 是否使用 https（MAppUtil 的 enableHttps 设置，上传代码按它选择协议）
     */
    public static boolean isEnableHttps = false;
}
