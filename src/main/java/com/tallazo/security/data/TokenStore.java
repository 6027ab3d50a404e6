package com.tallazo.security.data;

/**
 * Keeps the latest FCM token for this run of the app.
 */
public class TokenStore {
	private static String token = null;

	public static void save(String newToken) {
		token = newToken;
	}

	public static String getToken() {
		return token;
	}
}
