package com.zalrevio.ydgcxt.util;

import com.zalrevio.core.MApplication;

import java.io.File;

/**
 * Web 资源的位置
 */
public class WWWUtil {

    /**
     * www.zip 解压到的目录：应用 files 目录下的 www
     */
    public static String RELEASE_WWW_PATH = MApplication.getApplication().getFilesDir().getPath() + File.separator + "www";
}
