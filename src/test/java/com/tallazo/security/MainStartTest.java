/*
 * Starts Main on start screen index 1 and checks the side menu's account line, that the content is
 * a LiveStreamFragment showing "Live security", and which side menu entries are enabled.
 */
package com.tallazo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.fragment.LiveStreamFragment;

import org.junit.Test;

public class MainStartTest extends AppTest {
	@Test
	public void startShowsSideMenuAndStartScreen() {
		startMain(1);
		// Two spaces separate the label from the user id stored during setup.
		assertEquals("ID  alice", ((TextView) view(R.id.account_text)).getText().toString());
		assertTrue(content() instanceof LiveStreamFragment);
		assertTrue(texts(content().getView()).contains("Live security"));
		// The side menu marks the open screen's entry
		assertFalse(view(R.id.live_stream_menu).isEnabled());
		assertTrue(view(R.id.log_menu).isEnabled());
	}
}
