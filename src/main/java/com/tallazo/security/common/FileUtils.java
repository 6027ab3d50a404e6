/*
 * Writes text as UTF-8 to a path, replacing any existing file, and returns false instead of
 * throwing on an I/O error.
 */
package com.tallazo.security.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
	public static boolean writeToFile(String text, String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
