/*
 * Forwards the push bundle to Main and closes at once. CLEAR_TOP with SINGLE_TOP lets a running
 * Main get it through onNewIntent instead of opening a second copy.
 */
package com.tallazo.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tallazo.security.activity.Main;
import com.tallazo.security.fcm.PushNotification;

/**
 * Opened by a tapped push: hands its "pushData" on to Main.
 */
public class NotiStarter extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent main = new Intent(this, Main.class);
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle pushData = getIntent().getBundleExtra(PushNotification.KEY_PUSH_DATA);
		// Without a bundle, Main opens its usual start screen.
		if (pushData != null)
			main.putExtra(PushNotification.KEY_PUSH_DATA, pushData);
		startActivity(main);
		finish();
	}
}
