package com.tallazo.security.network;

import org.json.JSONException;

/**
 * Receives the JSON reply of a request; the results go into responseData.
 */
public abstract class ResponseCallback<T extends HttpClient.ConnectionResponse> {
	protected T responseData;

	public ResponseCallback(T responseData) {
		this.responseData = responseData;
	}

	public abstract void onResult(Object result) throws JSONException;
}
