/*
 * Reads optional JSON fields so that a missing key and an explicit JSON null both give null or the
 * caller's default instead of going through the org.json opt method.
 */
package mylib;

import org.json.JSONObject;

public class JSONUtils {

	public static String optString(JSONObject obj, String key) {
		if (obj.isNull(key)) {
			return null;
		} else {
			return obj.optString(key);
		}
	}

	public static String optString(JSONObject obj, String key, String defaultValue) {
		if (obj.isNull(key)) {
			return defaultValue;
		} else {
			return obj.optString(key, defaultValue);
		}
	}

	public static long optLong(JSONObject obj, String key, long defaultValue) {
		if (obj.isNull(key)) {
			return defaultValue;
		} else {
			return obj.optLong(key, defaultValue);
		}
	}
}
