package com.zalrevio.core.exception;

/**
 * 插件参数错误.
 */
public class MArgumentException extends Exception {
}
