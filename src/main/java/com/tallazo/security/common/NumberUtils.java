package com.tallazo.security.common;

public class NumberUtils {
	/**
	 * A text that is no whole number reads as -1.
	 */
	public static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
