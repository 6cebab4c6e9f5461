/*
 * Parses a JSON string into the given class with a fresh Gson instance. Malformed input raises
 * Gson's unchecked JsonSyntaxException.
 */
package com.dm.xiaoyuan666.util;

import com.google.gson.Gson;

public class JsonHealp {

	public static <T> T getData(String json, Class<T> clazz) {
		return new Gson().fromJson(json, clazz);
	}
}
