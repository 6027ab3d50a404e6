/*
 * Shows the plain layout with the user-management label as its title.
 */
package com.tallazo.security.activity.setting;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.activity.PlainActivity;

public class ManageUserAccount extends PlainActivity
{
	@Override
	protected CharSequence getTitleText()
	{
		return getString(R.string.manage_user);
	}
}
