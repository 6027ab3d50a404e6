/*
 * Shortcuts for showing toasts and turning dp into pixels.
 */
package com.tallazo.security.common;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class DisplayUtils {
	public static void showToast(Context context, int resId, int length) {
		Toast.makeText(context, resId, length).show();
	}

	public static void showToastText(Context context, String text, int length) {
		Toast.makeText(context, text, length).show();
	}

	public static float getDensity() {
		// Reads the system resources, so no context is needed.
		return Resources.getSystem().getDisplayMetrics().density;
	}

	public static float dpToPx(float dp) {
		// At density 2.0, 16 dp gives 32 px; the result is not rounded.
		return dp * getDensity();
	}
}
