package com.tallazo.security.fragment;

import android.view.ViewGroup;
import android.widget.TextView;

import com.doyotechnology.firedetect.R;

/**
 * A screen whose own content lies outside this code: it shows its title.
 */
public abstract class PlainFragment extends BaseFragment
{
	protected abstract int getTitleId();

	@Override
	protected int getLayoutId()
	{
		return R.layout.layout_plain;
	}

	@Override
	protected void initViews(ViewGroup layout)
	{
		((TextView) layout.findViewById(R.id.title_text)).setText(getTitleId());
	}
}
