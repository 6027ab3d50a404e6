/*
 * A plain titled manual screen, tied to the manual_menu side-menu entry.
 */
package com.tallazo.security.fragment;

import com.doyotechnology.firedetect.R;

public class ManualFragment extends PlainFragment
{
	@Override
	public int getMenuId()
	{
		return R.id.manual_menu;
	}

	@Override
	protected int getTitleId()
	{
		return R.string.manual;
	}
}
