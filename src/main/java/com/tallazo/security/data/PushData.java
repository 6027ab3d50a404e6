/*
 * Moves a push's fields into and out of a Bundle for an intent extra. toExtra writes each field
 * under its own name and readBundle reads the same keys back, so the key names in the two methods
 * must match.
 */
package com.tallazo.security.data;

import android.os.Bundle;

/**
 * The part of a push that travels with a tapped notification.
 */
public class PushData {
	public String deviceName;
	public String eventCode;
	public String eventTime;
	public String eventParam;
	public boolean isNotice;
	public String title;
	public String body;

	public Bundle toExtra() {
		Bundle bundle = new Bundle();
		bundle.putString("deviceName", deviceName);
		bundle.putString("eventCode", eventCode);
		bundle.putString("eventTime", eventTime);
		bundle.putString("eventParam", eventParam);
		bundle.putBoolean("isNotice", isNotice);
		bundle.putString("title", title);
		bundle.putString("body", body);
		return bundle;
	}

	public void readBundle(Bundle bundle) {
		deviceName = bundle.getString("deviceName");
		eventCode = bundle.getString("eventCode");
		eventTime = bundle.getString("eventTime");
		eventParam = bundle.getString("eventParam");
		// A bundle without this key reads false, and missing string keys read null.
		isNotice = bundle.getBoolean("isNotice");
		title = bundle.getString("title");
		body = bundle.getString("body");
	}
}
