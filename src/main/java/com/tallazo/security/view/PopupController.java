package com.tallazo.security.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Shows one of the popups held in an anchor layout.
 */
public class PopupController {
	public void show(View anchor, int index, boolean animate) {
		ViewGroup group = (ViewGroup) anchor;
		for (int i = 0; i < group.getChildCount(); i++)
			group.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
		if (animate) {
			anchor.setAlpha(0);
			anchor.animate().alpha(1).start();
		}
		anchor.setVisibility(View.VISIBLE);
	}
}
