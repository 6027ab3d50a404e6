package com.tallazo.security.activity.setting;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.activity.PlainActivity;
import com.tallazo.security.app.AppContext;

public class ManageDevice extends PlainActivity
{
	/**
	 * The account's owner manages its devices; sub users do not.
	 */
	public static boolean isAllowed()
	{
		return !AppContext.isSubUser();
	}

	@Override
	protected CharSequence getTitleText()
	{
		return getString(R.string.manage_device);
	}
}
