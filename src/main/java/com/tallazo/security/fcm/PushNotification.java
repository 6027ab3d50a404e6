/*
 * Turns a push message's string map into an Android notification, reading the user's alert
 * preferences once at construction and copying the message fields into a PushData that travels
 * with the tap intent. The constructor reads the preferences, the SOS time window, the title, body
 * and scheme, and then PushData with the alert level. build() then makes the tap PendingIntent and
 * picks the pre-O or channel builder path by SDK level. Each path hands the finished Notification
 * and its id to the listener, if one is set. isAlertEnabled combines the preference snapshot with
 * the event's alert level.
 */
package com.tallazo.security.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.NotiStarter;
import com.tallazo.security.data.PrefHelper;
import com.tallazo.security.data.PushData;
import com.tallazo.security.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class PushNotification {
    /**
     * Receives the built Notification and its id. It is called from applySoundAndVibration on the
     * pre-O path and from buildChannelNotification on O and later, and only if set before build().
     */
    public interface OnNotificationListener {
        void onNotificationReady(PushNotification notification, Notification noti, int id);
    }
    /**
     * These keys are shared by the data map, fromBundle/toBundle and the intent extras.
     * KEY_PUSH_DATA names the extra that carries pushData.toExtra().
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_BODY = "body";
    public static final String KEY_CONTENTS = "contents";
    public static final String KEY_SCHEME = "scheme";
    public static final String KEY_DEVICE_NAME = "device_name";
    public static final String KEY_EVENT_CODE = "event_code";
    public static final String KEY_EVENT_TIME = "event_time";
    public static final String KEY_PUSH_DATA = "pushData";

    private Context context;
    private Map<String, String> dataMap;
    private PushData pushData;
    private OnNotificationListener listener = null;

    /**
     * This preference snapshot is taken once in the constructor, so later preference edits do not
     * change an existing instance.
     */
    private boolean sosAlertEnabled;
    private boolean vigilanceAlertEnabled;
    private boolean sosSpecificEnabled;
    private boolean ringtoneEnabled;
    private boolean vibrationEnabled;
    private String ringtoneUri;
    private int largeIconRes;
    private int pushIconRes;

    /**
     * True when the current time falls inside the sosStartTime to sosEndTime window, which
     * defaults to 23 : 00 to 06 : 00.
     */
    private boolean inSosTime;

    private CharSequence title = null;
    private CharSequence body = null;
    private CharSequence contents = null;
    private int notificationId;
    /**
     * Stays 0 unless setAlertLevel matches one of its listed event codes; isAlertEnabled treats 0
     * as a normal event.
     */
    private int alertLevel = 0;
    private String schemeUri = null;

    public PushNotification(Context context, Map<String, String> data) {
        this.context = context;
        this.dataMap = data;

        SharedPreferences pref = PrefHelper.getPreferences(context);
        sosAlertEnabled = pref.getBoolean("useSosAlert", true);
        vigilanceAlertEnabled = pref.getBoolean("useVigilanceAlert", false);
        sosSpecificEnabled = pref.getBoolean("useSosSpecific", false);
        ringtoneEnabled = pref.getBoolean("useRingtone", true);
        vibrationEnabled = pref.getBoolean("useVibration",	true);
        ringtoneUri = pref.getString("ringtoneUri", null);

        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative.
        // The same value is the notification id and the PendingIntent request code.
        notificationId = (int) System.currentTimeMillis();
        largeIconRes = R.mipmap.ic_launcher;
        pushIconRes = R.mipmap.icon_push_noti;
        inSosTime = AppUtils.isInTimeRange(pref.getString("sosStartTime", "23 : 00"), pref.getString("sosEndTime", "06 : 00"));

        // readTitleAndBody must run first, because fillPushData copies title and body into
        // pushData; in the other order both would be left unset.
        readTitleAndBody();
        fillPushData();
    }

    /**
     * Only the seven KEY_* extras are copied, and a missing extra is stored as a null value.
     * event_param and notice_flag are not read, so the resulting PushData gets no eventParam and
     * isNotice is never set true.
     */
    public static PushNotification fromBundle(Context context, Bundle extras) {
        Map<String, String> data = new HashMap<>();
        data.put(KEY_TITLE, extras.getString(KEY_TITLE));
        data.put(KEY_BODY, extras.getString(KEY_BODY));
        data.put(KEY_CONTENTS, extras.getString(KEY_CONTENTS));
        data.put(KEY_SCHEME, extras.getString(KEY_SCHEME));
        data.put(KEY_DEVICE_NAME, extras.getString(KEY_DEVICE_NAME));
        data.put(KEY_EVENT_CODE, extras.getString(KEY_EVENT_CODE));
        data.put(KEY_EVENT_TIME, extras.getString(KEY_EVENT_TIME));

        return new PushNotification(context, data);
    }

    /**
     * A non-empty scheme gives an implicit intent resolved through its data URI; otherwise the
     * intent targets NotiStarter explicitly. CLEAR_TOP with SINGLE_TOP reuses an activity already
     * on top instead of stacking a new one.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (schemeUri != null && !schemeUri.isEmpty()) {
            intent.setData(Uri.parse(schemeUri));
        } else {
            intent.setClass(context, NotiStarter.class);
        }
        attachPushData(intent);

        // Using notificationId as the request code keeps each notification's PendingIntent
        // distinct, so one message's extras do not replace another's. FLAG_ONE_SHOT lets it be
        // sent only once.
        return PendingIntent.getActivity(context, notificationId,
                                            intent, PendingIntent.FLAG_ONE_SHOT);
    }

    private void fillPushData() {
        pushData = new PushData();
        pushData.deviceName = dataMap.get(KEY_DEVICE_NAME);
        pushData.eventCode = dataMap.get(KEY_EVENT_CODE);
        pushData.eventTime = dataMap.get(KEY_EVENT_TIME);
        pushData.eventParam = dataMap.get("event_param");

        setAlertLevel(pushData.eventCode);

        // Only the exact string "1" marks a notice; values such as "true" or " 1" leave isNotice
        // untouched.
        String noticeFlag = dataMap.get("notice_flag");
        if (noticeFlag != null && noticeFlag.equals("1")) {
            pushData.isNotice = true;
        }
        if (title != null)  pushData.title = title.toString();
        if (body != null)   pushData.body = body.toString();

    }

    /**
     * For example, "5001" gives level 1, "6000" gives level 2, and "7000" or null leaves
     * alertLevel at 0. It is called once, from fillPushData.
     */
    private void setAlertLevel(String eventCode) {
        if (eventCode != null) {
            switch (eventCode) {
                case "5001":
                case "5002":
                case "6001":
                case "6002":
                    alertLevel = 1;
                    break;
                case "5000":
                case "6000":
                    alertLevel = 2;
                    break;
            }
        }
    }

    private void readTitleAndBody() {
        title = dataMap.get(KEY_TITLE);
        body = dataMap.get(KEY_BODY);
        contents = dataMap.get(KEY_CONTENTS);
        schemeUri = dataMap.get(KEY_SCHEME);
    }

    private void attachPushData(Intent intent) {
        if (pushData != null)
            intent.putExtra(KEY_PUSH_DATA, pushData.toExtra());
    }

    /**
     * Both title and body are required. If either is missing this returns null, and build() passes
     * that null to its caller. Non-empty contents become the expanded BigTextStyle text.
     */
    private Notification buildLegacyNotification(PendingIntent pendingIntent) {
        if (title == null || body == null) {
            Log.w("3R_FCM", "Invalid notification, ignore");
            return null;
        }

        NotificationCompat.Builder builder = createBuilder(pendingIntent);
        Notification notification;

        if (contents != null && contents.length() > 0) {
            NotificationCompat.BigTextStyle big_style = new NotificationCompat.BigTextStyle(builder);
            big_style.bigText(contents);
            notification = big_style.build();
        }
        else {
            notification = builder.build();
        }
        return applySoundAndVibration(notification);
    }

    /**
     * The launcher bitmap is decoded again on every call. Auto-cancel removes the notification
     * when it is tapped, and with no PendingIntent the notification has no tap action.
     */
    private NotificationCompat.Builder createBuilder(PendingIntent pendingIntent) {
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconRes);

        String channelId = AppUtils.getChannelId(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setTicker(body);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(pushIconRes);
        builder.setAutoCancel(true);

        if (pendingIntent != null)
            builder.setContentIntent(pendingIntent);

        return builder;
    }

    /**
     * Returns null under the same missing title or body rule as the pre-O path. The listener is
     * called here directly, before the notification is returned.
     */
    private Notification buildChannelNotification(PendingIntent pendingIntent) {
        if (title == null || body == null) {
            Log.w("3R_FCM", "Invalid notification, ignore");
            return null;
        }

        NotificationCompat.Builder builder = createBuilder(pendingIntent);
        Notification notification;

        if (contents != null && contents.length() > 0) {
            NotificationCompat.BigTextStyle big_style = new NotificationCompat.BigTextStyle(builder);
            big_style.bigText(contents);
            notification = big_style.build();
        }
        else {
            notification = builder.build();
        }
        if (listener != null)
            listener.onNotificationReady(this, notification, notificationId);

        return notification;    // applySoundAndVibration(notification)를 호출하지 않는다.
    }

    /**
     * The PendingIntent is created before the title and body check, so it exists even when the
     * builder returns null. Any listener has to be set before this call to be notified.
     */
    public Notification build() {
        PendingIntent pendingIntent = createPendingIntent();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return buildLegacyNotification(pendingIntent);
        else
            return buildChannelNotification(pendingIntent);
    }

    /**
     * A sound is set only when ringtone is on and SOS alert is off; with both on, no sound is set.
     * A saved URI wins over the default sound. Turning vibration off sets the pattern {0}, which
     * is a zero delay with no vibrating segment.
     */
    private Notification applySoundAndVibration(Notification notification) {
        // 벨소리 설정
        if (ringtoneEnabled && !sosAlertEnabled) {
            if (ringtoneUri != null && !ringtoneUri.isEmpty()) {
                notification.sound = Uri.parse(ringtoneUri);
            }
            else {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        // Vibration 설정
        if (vibrationEnabled)
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        else
            notification.vibrate = new long[] {0};

        if (listener != null)
            listener.onNotificationReady(this, notification, notificationId);

        return notification;
    }

    public PushData getPushData()       { return pushData; }
    public int getNotificationId()      { return notificationId; }
    public boolean isRingtoneEnabled()  { return ringtoneEnabled; }
    /**
     * Returns null when no ringtoneUri preference was saved.
     */
    public Uri getRingtoneUri() {
        return ringtoneUri == null ? null : Uri.parse(ringtoneUri);
    }

    /**
     * Examples: with vigilance off and event "5000" (level 2) the result is false whatever the SOS
     * settings. With a null event (level 0), SOS-specific on and the time outside the window, it
     * is also false. With SOS-specific off, the result is simply sosAlertEnabled.
     */
    public boolean isAlertEnabled() {
        boolean alertEnabled;

        if (vigilanceAlertEnabled || alertLevel == 0) {
            if (sosSpecificEnabled)
                alertEnabled = inSosTime && sosAlertEnabled;
            else
                alertEnabled = sosAlertEnabled;
        } else {
            alertEnabled = false;
        }
        return alertEnabled;
    }
    public boolean isVibrationEnabled() { return vibrationEnabled; }

    public void setListener(OnNotificationListener listener) {
        this.listener = listener;
    }

    /**
     * This only clears the two flags. It affects a notification only if called before build(), and
     * only the pre-O path reads them.
     */
    public void disableAlerts() {
        ringtoneEnabled = false;
        vibrationEnabled = false;
    }

    /**
     * Every map entry is copied, including keys such as event_param or notice_flag that fromBundle
     * does not read back.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
