package com.tallazo.security.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.doyotechnology.firedetect.R;

/**
 * A screen whose own content lies outside this code: it shows its title.
 */
public abstract class PlainActivity extends Activity
{
	protected abstract CharSequence getTitleText();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_plain);
		((TextView) findViewById(R.id.title_text)).setText(getTitleText());
	}
}
