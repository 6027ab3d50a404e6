package com.tallazo.security.server;

/**
 * Where the app's server is. A setting: the default points at this machine.
 */
public class ServerConfig {
	public static String API_URL = System.getProperty("tallazo.api.url", "http://127.0.0.1:8080/api/");
}
