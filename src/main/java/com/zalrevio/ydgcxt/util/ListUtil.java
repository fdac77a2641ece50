package com.zalrevio.ydgcxt.util;

import java.util.List;

/**
 * List 判断
 */
public class ListUtil {

    /**
     * null 或没有元素
     */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * position 是否为 list 的有效下标
     */
    public static boolean isNotOutOfBounds(List<?> list, int position) {
        return list != null && position >= 0 && position < list.size();
    }
}
