/*
 * A plain titled screen for the event log, tied to the log_menu side-menu entry. Callers can check
 * hasPermission before switching to it.
 */
package com.tallazo.security.fragment;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.app.AppContext;

public class EventLogFragment extends PlainFragment
{
	/**
	 * Full access, or the right "300".
	 */
	public static boolean hasPermission()
	{
		return AppContext.isFullAccess() || AppContext.hasPermission("300");
	}

	@Override
	public int getMenuId()
	{
		return R.id.log_menu;
	}

	@Override
	protected int getTitleId()
	{
		return R.string.event_log;
	}
}
