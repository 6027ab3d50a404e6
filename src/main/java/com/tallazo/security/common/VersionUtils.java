/*
 * Reads getLongVersionCode on Android P and later, where the int field is deprecated, and the
 * versionCode field on older releases.
 */
package com.tallazo.security.common;

import android.content.pm.PackageInfo;
import android.os.Build;

public class VersionUtils {
	@SuppressWarnings("deprecation")
	public static long getVersionCode(PackageInfo info) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			return info.getLongVersionCode();
		return info.versionCode;
	}
}
