/*
 * Builds the form body that HttpClient.request posts.
 */
package com.tallazo.security.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of one request, sent URL-encoded.
 */
public class RequestParams {
	/**
	 * Keeps insertion order, and putting an existing key again replaces its value in place.
	 */
	private final Map<String, String> params = new LinkedHashMap<>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The separator goes between pairs only, giving for example a=1&b=2.
				if (builder.length() > 0)
					builder.append('&');
				// A null value is sent as an empty one, as in "key=".
				builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support.
			throw new IllegalStateException(e);
		}
		return builder.toString();
	}
}
