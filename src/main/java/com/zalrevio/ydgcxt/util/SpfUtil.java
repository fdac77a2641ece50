/*
 * Reads and writes single values in one SharedPreferences file, using the context held by
 * MySoftDataManager. Each method picks the typed getter or putter by a simple class name, taken
 * either from the value itself or from a given Class. The supported types are String, Integer,
 * Boolean, Long and Float. Writes commit synchronously and report the commit result, while reads
 * fall back to a caller-supplied default.
 */
package com.zalrevio.ydgcxt.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("WorldReadableFiles")
public class SpfUtil {

	/**
	 * All four methods use this file name, so a key written by either setValue can be read by
	 * either getValue.
	 */
	private static final String NAME = "mysoft";

	/**
	 * 保存值
	 * @param key
	 * @param value
	 * @return
	 */
	public static boolean setValue(String key, Object value) {
		boolean status = false;
		// With no context available, nothing is written and false is returned.
		Context ctx = MySoftDataManager.getInstance().getContext();
		if (ctx != null) {
			SharedPreferences spf = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			// The runtime class decides the putter: an Integer 5 goes to putInt, while a type
			// outside the five leaves the editor empty and commit still runs.
			String type = value.getClass().getSimpleName();
			if (spf != null) {
				SharedPreferences.Editor editor = spf.edit();
				if ("String".equals(type)) editor.putString(key, (String) value);
				else if ("Integer".equals(type)) editor.putInt(key, (Integer) value);
				else if ("Boolean".equals(type)) editor.putBoolean(key, (Boolean) value);
				else if ("Long".equals(type)) editor.putLong(key, (Long) value);
				else if ("Float".equals(type)) editor.putFloat(key, (Float) value);
				// commit writes synchronously, and its success flag becomes the return value.
				status = editor.commit();
			}
		}
		return status;
	}

	/**
	 * 读取值
	 * @param key
	 * @param value
	 * @return
	 */
	public static Object getValue(String key, Object value) {
		Context ctx = MySoftDataManager.getInstance().getContext();
		if (ctx != null) {
			SharedPreferences spf = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			// The default's runtime class selects the getter, so getValue("n", 0) reads an int and
			// returns it boxed as an Integer.
			String type = value.getClass().getSimpleName();
			if (spf != null) {
				if ("String".equals(type)) return spf.getString(key, (String) value);
				else if ("Integer".equals(type)) return spf.getInt(key, (Integer) value);
				else if ("Boolean".equals(type)) return spf.getBoolean(key, (Boolean) value);
				else if ("Long".equals(type)) return spf.getLong(key, (Long) value);
				else if ("Float".equals(type)) return spf.getFloat(key, (Float) value);
			}
		}
		// The default is returned unchanged when no context exists or the type is not one of the
		// five.
		return value;
	}

	/**
	 * 保存值
	 * @param key
	 * @param cls 值的类型
	 * @param value
	 * @return
	 */
	public static boolean setValue(String key, Class<?> cls, Object value) {
		boolean status = false;
		Context ctx = MySoftDataManager.getInstance().getContext();
		if (ctx != null) {
			SharedPreferences spf = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			// The putter is chosen from cls instead of from the value's own class.
			String type = cls.getSimpleName();
			if (spf != null) {
				SharedPreferences.Editor editor = spf.edit();
				if ("String".equals(type)) editor.putString(key, (String) value);
				else if ("Integer".equals(type)) editor.putInt(key, (Integer) value);
				else if ("Boolean".equals(type)) editor.putBoolean(key, (Boolean) value);
				else if ("Long".equals(type)) editor.putLong(key, (Long) value);
				else if ("Float".equals(type)) editor.putFloat(key, (Float) value);
				status = editor.commit();
			}
		}
		return status;
	}

	/**
	 * 读取值
	 * @param key
	 * @param cls 值的类型
	 * @param defValue 默认值
	 * @return 无上下文或类型不支持时返回null
	 */
	public static Object getValue(String key, Class<?> cls, Object defValue) {
		Context ctx = MySoftDataManager.getInstance().getContext();
		if (ctx != null) {
			SharedPreferences spf = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			String type = cls.getSimpleName();
			if (spf != null) {
				if ("String".equals(type)) return spf.getString(key, (String) defValue);
				else if ("Integer".equals(type)) return spf.getInt(key, (Integer) defValue);
				else if ("Boolean".equals(type)) return spf.getBoolean(key, (Boolean) defValue);
				else if ("Long".equals(type)) return spf.getLong(key, (Long) defValue);
				else if ("Float".equals(type)) return spf.getFloat(key, (Float) defValue);
			}
		}
		// Unlike the other getter, this one returns null rather than defValue when there is no
		// context or cls is unsupported.
		return null;
	}
}
