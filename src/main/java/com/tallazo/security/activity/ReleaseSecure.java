/*
 * Finishes with RESULT_OK on confirm and RESULT_CANCELED on cancel, so the caller reads the choice
 * in onActivityResult.
 */
package com.tallazo.security.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.doyotechnology.firedetect.R;

/**
 * Asks to confirm the release; RESULT_OK when confirmed.
 */
public class ReleaseSecure extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_secure);
		findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_OK);
				finish();
			}
		});
		// A back press also returns RESULT_CANCELED, the platform default.
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
