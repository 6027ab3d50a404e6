/*
 * Gives every caller the same private preferences file, so all keys share one store.
 */
package com.tallazo.security.data;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefHelper {
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("3R_preferences", Context.MODE_PRIVATE);
	}
}
