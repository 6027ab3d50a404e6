package com.tallazo.security.fragment;

import com.doyotechnology.firedetect.R;

/**
 * Stands for the screen given in its "fragmentMenuId" argument where that screen can't be shown.
 */
public class MenuFragment extends PlainFragment
{
	@Override
	public int getMenuId()
	{
		return getArguments() == null ? 0 : getArguments().getInt("fragmentMenuId");
	}

	@Override
	protected int getTitleId()
	{
		return R.string.menu;
	}
}
