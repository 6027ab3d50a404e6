/*
 * A plain titled screen for live security, tied to the live_stream_menu side-menu entry. Callers
 * can check hasPermission before switching to it.
 */
package com.tallazo.security.fragment;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.app.AppContext;

public class LiveStreamFragment extends PlainFragment
{
	/**
	 * Full access, or the right "200".
	 */
	public static boolean hasPermission()
	{
		return AppContext.isFullAccess() || AppContext.hasPermission("200");
	}

	@Override
	public int getMenuId()
	{
		return R.id.live_stream_menu;
	}

	@Override
	protected int getTitleId()
	{
		return R.string.live_security;
	}
}
