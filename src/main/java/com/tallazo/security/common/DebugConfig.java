/*
 * Holds global debug flags and builds a text summary of the phone model, Android release and app
 * version. It also adds a hidden long-press prompt that passes a typed command to a listener the
 * caller gives.
 */
package com.tallazo.security.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * Debug switches and the hidden command prompt.
 */
public class DebugConfig {
	public interface CommandListener {
		boolean onCommand(String command);
	}

	public static boolean enabled = false;
	public static boolean logEnabled = false;

	public static String getDeviceInfo(Context context) {
		// Stays empty if the package lookup fails, so the App line then ends blank.
		String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Joins the version name and the version code with a dot: name 2.1 and code 45 give
			// 2.1.45.
			version = info.versionName + "." + VersionUtils.getVersionCode(info);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "Device: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
				+ "\nApp: " + version;
	}

	/**
	 * A long press on the view asks for a command and hands it to the listener.
	 */
	public static void setCommandTrigger(View view, final CommandListener listener) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final EditText input = new EditText(v.getContext());
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				new AlertDialog.Builder(v.getContext())
						.setTitle("Command")
						.setView(input)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The trimmed text goes to the listener, whose boolean result is
								// ignored; the dialog closes either way.
								listener.onCommand(input.getText().toString().trim());
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
	}
}
