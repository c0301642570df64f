package com.quarinix.gpu_fluid_free;

import java.util.HashMap;

/**
 * Named float, int and boolean values. A getter returns the given fallback when the key is absent
 * or holds another type.
 */
public class Settings {

	private HashMap<String, Object> values = new HashMap<>();

	public void putFloat(String key, float value) {
		values.put(key, value);
	}

	public void putInt(String key, int value) {
		values.put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		values.put(key, value);
	}

	public float getFloat(String key, float fallback) {
		Object v = values.get(key);
		return (v instanceof Float) ? (Float) v : fallback;
	}

	public int getInt(String key, int fallback) {
		Object v = values.get(key);
		return (v instanceof Integer) ? (Integer) v : fallback;
	}

	public boolean getBoolean(String key, boolean fallback) {
		Object v = values.get(key);
		return (v instanceof Boolean) ? (Boolean) v : fallback;
	}
}
