/*
 * Titles the screen with the dispatch label, plus the device's name when the device is found.
 */
package com.tallazo.security.activity;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.model.Device;

/**
 * The dispatch request for the device given in "deviceIndex".
 */
public class DispatchPopup extends PlainActivity
{
	@Override
	protected CharSequence getTitleText()
	{
		// A missing extra is null, which matches no device.
		Device device = AppContext.findDevice(getIntent().getStringExtra("deviceIndex"));
		String title = getString(R.string.request_dispatch);
		return device == null ? title : title + ": " + device.name;
	}
}
