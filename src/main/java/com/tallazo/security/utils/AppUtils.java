/*
 * Static helpers for activities. They cover one shared progress dialog, alert dialogs for
 * messages, server refusals and session ends, outside intents for links and calls, the push
 * notification channel, and a daily time-window test. The progress dialog lives in a static field
 * together with its owner activity, so only that activity's hideProgress dismisses it.
 */
package com.tallazo.security.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.activity.Main;
import com.tallazo.security.network.HttpClient;

import java.util.Calendar;

public class AppUtils {
	private static final String CHANNEL_ID = "3R_push";
	/**
	 * Holds at most one progress dialog, the one from the latest showProgress call.
	 */
	private static ProgressDialog progressDialog = null;

	public static void showProgress(Activity activity, int resId) {
		// The caller's own earlier dialog is dismissed first, so repeated calls from one activity
		// do not stack dialogs.
		hideProgress(activity);
		progressDialog = new ProgressDialog(activity);
		progressDialog.setOwnerActivity(activity);
		progressDialog.setMessage(activity.getString(resId));
		// Not cancelable, so the user cannot close it; only hideProgress does.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void hideProgress(Activity activity) {
		// The owner check stops one activity from closing a dialog that another activity opened.
		if (progressDialog != null && progressDialog.getOwnerActivity() == activity) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void showMessage(Activity activity, int titleId, int msgId) {
		new AlertDialog.Builder(activity)
				.setTitle(titleId)
				.setMessage(msgId)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * Shows the server's message of a refused request.
	 */
	public static void showError(Activity activity, HttpClient.ConnectionResponse response) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.error)
				.setMessage(response.resultMessage)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	public static void onSessionError(Main main) {
		logoutAfterMessage(main, R.string.session_error);
	}

	public static void onAccountError(Main main) {
		logoutAfterMessage(main, R.string.account_error);
	}

	/**
	 * A null main, as returned by a detached fragment, shows nothing.
	 */
	private static void logoutAfterMessage(final Main main, int msgId) {
		if (main == null)
			return;
		// Not cancelable, so the only way out is OK, which logs out.
		new AlertDialog.Builder(main)
				.setTitle(R.string.error)
				.setMessage(msgId)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						main.logout();
					}
				})
				.show();
	}

	public static void openUrl(Activity activity, String url) {
		startView(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void startSignUpCall(Activity activity, String link) {
		// The tel: scheme is added when missing, so "123" becomes "tel:123". ACTION_DIAL opens the
		// dialer without placing the call.
		startView(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(link.startsWith("tel:") ? link : "tel:" + link)));
	}

	public static void openCustomerService(Activity activity) {
		startSignUpCall(activity, activity.getString(R.string.customer_service_tel));
	}

	private static void startView(Activity activity, Intent intent) {
		try {
			// When no app handles the intent, the failure is only logged and nothing is shown to
			// the user.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("3R_AppUtils", "No activity for " + intent);
		}
	}

	/**
	 * The notification channel of pushes, created on Android O and later.
	 */
	public static String getChannelId(Context context) {
		// Notification channels exist only from Android O; on older versions the id is returned
		// without creating anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created on the first call; later calls find it and skip creation.
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH));
			}
		}
		return CHANNEL_ID;
	}

	/**
	 * Whether now lies in the window from start to end ("HH : mm"); an end before the start wraps
	 * past midnight.
	 */
	public static boolean isInTimeRange(String start, String end) {
		Calendar now = Calendar.getInstance();
		// Minutes since midnight, so 14:30 gives 870.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int from = toMinutes(start);
		int to = toMinutes(end);
		// A same-day window includes its start and excludes its end. For example, "08 : 00" to "17
		// : 00" means 480 ≤ minute < 1020, and equal start and end give an empty window.
		if (from <= to)
			return minute >= from && minute < to;
		// A window that wraps past midnight. For example, "22 : 00" to "06 : 00" holds minutes of
		// 1320 and later, or below 360.
		return minute >= from || minute < to;
	}

	private static int toMinutes(String time) {
		String[] parts = time.split(":");
		// Spaces around each part are trimmed, so "07 : 05" gives 425. A string with no colon or
		// with non-digits throws.
		return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
	}
}
