package com.tallazo.security.network;

import org.json.JSONObject;

/**
 * Reads a reply's fields; a missing field reads as 0 or "".
 */
public class JsonResponse {
	private final JSONObject json;

	public JsonResponse(JSONObject json) {
		this.json = json;
	}

	public int getInt(String key) {
		return json.optInt(key, 0);
	}

	public String getString(String key) {
		return json.optString(key, "");
	}
}
