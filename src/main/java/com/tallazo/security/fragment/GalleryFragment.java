/*
 * A plain titled gallery screen, tied to the gallery_menu side-menu entry, with no access check.
 */
package com.tallazo.security.fragment;

import com.doyotechnology.firedetect.R;

public class GalleryFragment extends PlainFragment
{
	@Override
	public int getMenuId()
	{
		return R.id.gallery_menu;
	}

	@Override
	protected int getTitleId()
	{
		return R.string.gallery;
	}
}
