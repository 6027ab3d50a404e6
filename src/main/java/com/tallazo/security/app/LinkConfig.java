package com.tallazo.security.app;

/**
 * Links of the side menu; null hides the entry.
 */
public class LinkConfig {
	public static String manualUrl = null;
	public static String signUpCallLink = null;
}
