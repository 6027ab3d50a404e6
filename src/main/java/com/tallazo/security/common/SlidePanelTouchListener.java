/*
 * Is set up through its setters and then attached as a view's touch listener. It ignores touches
 * until a target view and a non-empty range are set. A press records its start point, and movement
 * past the system touch slop becomes a drag that follows the finger. Release or cancel snaps the
 * panel to one end and reports the outcome.
 */
package com.tallazo.security.common;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drags a target view horizontally between a hidden (min) and a shown (max) translation, fading
 * a dimmed view with it. On release the panel ends shown when it is past half of the range.
 */
public class SlidePanelTouchListener implements View.OnTouchListener {
	public interface SlideListener {
		void onSlideChanged(boolean shown);
		void onSlideFinished(boolean shown);
		void onSlideStarted();
	}

	private final int touchSlop;
	private boolean tapToggle = true;
	private View targetView;
	private View dimmedView;
	private SlideListener slideListener;
	private float minX;
	private float maxX;
	private float downRawX;
	private float downTranslation;
	private boolean dragging;

	public SlidePanelTouchListener(Activity activity) {
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	public void setTapToggle(boolean tapToggle) {
		this.tapToggle = tapToggle;
	}

	public void setTargetView(View view) {
		targetView = view;
	}

	public void setDimmedView(View view) {
		dimmedView = view;
	}

	public void setSlideListener(SlideListener listener) {
		slideListener = listener;
	}

	public void setSlideRange(float min, float max) {
		minX = min;
		maxX = max;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch to other handlers.
		if (targetView == null || maxX <= minX)
			return false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downRawX = event.getRawX();
				downTranslation = targetView.getTranslationX();
				dragging = false;
				return true;

			case MotionEvent.ACTION_MOVE:
				float dx = event.getRawX() - downRawX;
				if (!dragging) {
					// Movement under the slop still counts as a tap; because dx is measured from
					// the down point, the panel jumps to the full offset once dragging starts.
					if (Math.abs(dx) < touchSlop)
						return true;
					dragging = true;
					if (slideListener != null)
						slideListener.onSlideStarted();
				}
				moveTo(downTranslation + dx);
				if (slideListener != null)
					slideListener.onSlideChanged(targetView.getTranslationX() > minX);
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean shown;
				// A tap flips the state: with min 0 and max 300, a press at 0 ends shown and a
				// press at 300 ends hidden; a cancelled tap, or a tap with tapToggle off, keeps
				// the side it started on.
				if (dragging)
					shown = targetView.getTranslationX() > (minX + maxX) / 2;
				else if (tapToggle && event.getActionMasked() == MotionEvent.ACTION_UP)
					shown = downTranslation <= (minX + maxX) / 2;
				else
					shown = downTranslation > (minX + maxX) / 2;
				dragging = false;
				moveTo(shown ? maxX : minX);
				if (slideListener != null)
					slideListener.onSlideFinished(shown);
				return true;
		}
		return false;
	}

	private void moveTo(float x) {
		// Clamps the position so a drag past either end stops there.
		x = Math.max(minX, Math.min(maxX, x));
		targetView.setTranslationX(x);
		if (dimmedView != null) {
			// Alpha runs from 0 at min to 1 at max: x 150 in 0..300 gives 0.5. The range check in
			// onTouch keeps the divisor positive.
			dimmedView.setAlpha((x - minX) / (maxX - minX));
			// Hidden at the min end, where it is fully transparent anyway.
			dimmedView.setVisibility(x > minX ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
