/*
 * Drives a left-side drawer fragment that slides horizontally. The drawer moves with
 * SlidePanelTouchListener drags or with the showMenu/hideMenu animations, and a dimmed layer owned
 * by the main activity fades with it. setupLayout sizes the drawer to the screen width, capped by
 * a dimension, and sets the slide range. It then hides the drawer so that a handle strip stays on
 * screen. Menu buttons either switch to a fragment after permission checks or open external links.
 * A debug command trigger on the logo can start a connection check or a reboot.
 */
package com.tallazo.security.fragment;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.app.LinkConfig;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.DisplayUtils;
import com.tallazo.security.common.SlidePanelTouchListener;
import com.tallazo.security.network.HttpClient;
import com.tallazo.security.network.JsonResponse;
import com.tallazo.security.network.RequestParams;
import com.tallazo.security.network.ResponseCallback;
import com.tallazo.security.data.UserInfo;
import com.tallazo.security.server.ServerConfig;
import com.tallazo.security.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SideMenu extends BaseFragment {
	
	/**
	 * Computed once when the class loads, using the display density at that moment.
	 */
	private static final int userLayerTopPadding = (int) DisplayUtils.dpToPx(60.0f);
	private static final int userLayerSidePadding = (int) DisplayUtils.dpToPx(20.0f);
	private SlidePanelTouchListener slideTouchListener = null;
	private View dimmedLayer = null;
	private Button[] menuButtons = null;
	/**
	 * menuWidth and handleSize are set in setupLayout and stay 0 before it runs, so an earlier
	 * hideMenu slides to translation 0.
	 */
	private int menuWidth = 0;
	private int handleSize = 0;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_side_menu;
	}

	/**
	 * Landscape (width dp greater than height dp) drops the user layer's top padding; portrait
	 * keeps 60dp. The sides and bottom always get 20dp.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View layout = getView();
		if (layout == null)
			return;
		
		View userLayer = layout.findViewById(R.id.user_layer);
		int topPadding;
		
		if (newConfig.screenWidthDp > newConfig.screenHeightDp)
			topPadding = 0;
		else
			topPadding = userLayerTopPadding;
		userLayer.setPadding(userLayerSidePadding, topPadding, userLayerSidePadding, userLayerSidePadding);
	}

	@Override
	protected void initViews(ViewGroup layout) {
		// "api" starts ConnectionTask and "reboot" asks the main activity to reboot; other
		// commands are ignored.
		DebugConfig.setCommandTrigger(layout.findViewById(R.id.logo_img), new DebugConfig.CommandListener() {
			@Override
			public boolean onCommand(String command) {
				switch (command) {
					case "api":
						new ConnectionTask().execute();
						break;
					case "reboot":
						getMainActivity().reboot();
						break;
				}
				return false;
			}
		});			
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;
		
		dimmedLayer = getMainActivity().findViewById(R.id.main_dimmed_layer);

		// With tap toggling off, only drags move the panel. The whole fragment view is the slid
		// target, and the dimmed layer follows the slide.
		slideTouchListener = new SlidePanelTouchListener(activity);
		slideTouchListener.setTapToggle(false);
		slideTouchListener.setTargetView(getView());
		slideTouchListener.setDimmedView(dimmedLayer);
		slideTouchListener.setSlideListener(new SlidePanelTouchListener.SlideListener() {
			@Override
			public void onSlideChanged(boolean shown) {
				getMainActivity().setSideMenuShown(shown);
			}
			
			// After sliding open, the main activity's side-menu state is updated; after sliding
			// closed, it is marked hidden.
			@Override
			public void onSlideFinished(boolean shown) {
				try {
					if (shown)
						getMainActivity().updateSideMenuState(false);
					else
						getMainActivity().setSideMenuShown(false);
				} catch (NullPointerException err) {
					err.printStackTrace();
				}
			}

			@Override
			public void onSlideStarted() {
			}
		});
		
		View sideLayout = layout.findViewById(R.id.side_menu_layer);
		sideLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		sideLayout.setOnTouchListener(slideTouchListener);
		
		// The handle strip shares the slide listener, so the user can drag the drawer out while it
		// is hidden.
		View sideHandler = layout.findViewById(R.id.side_menu_handler);
		sideHandler.setOnTouchListener(slideTouchListener);
		
		UserInfo userInfo = AppContext.getUserInfo();
		String idText = getString(R.string.id_hint) + "  " + userInfo.userId;
		
		TextView accountView = layout.findViewById(R.id.account_text);
		accountView.setText(idText);
		
		bindMenuButtons(layout);
	}

	private void bindMenuButtons(ViewGroup layout) {
		// The array order matters, because the visibility rules below address buttons by index.
		menuButtons = new Button[] {
			layout.findViewById(R.id.security_menu),
			layout.findViewById(R.id.live_stream_menu),
			layout.findViewById(R.id.log_menu),
			layout.findViewById(R.id.gallery_menu),
			layout.findViewById(R.id.manual_menu),
			layout.findViewById(R.id.env_setting_menu),
			layout.findViewById(R.id.manual_link),
			layout.findViewById(R.id.sign_up_call_menu),
		};
		
		MenuClickListener listener = new MenuClickListener();
		for (Button button : menuButtons) {
			button.setOnClickListener(listener);
		}
		// Security (0) and manual (4) are always hidden. The manual link (6) and sign-up call (7)
		// are hidden when their link is null.
		menuButtons[0].setVisibility(View.GONE);
		menuButtons[4].setVisibility(View.GONE);
		
		if (LinkConfig.manualUrl == null)	menuButtons[6].setVisibility(View.GONE);
		if (LinkConfig.signUpCallLink == null)	menuButtons[7].setVisibility(View.GONE);
	}
	
	/**
	 * Each tap either reaches switchFragment with a fragment class, or returns early after showing
	 * a toast or opening a link.
	 */
	private class MenuClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Context context = getContext();
			if (context == null)
				return;
			
			FragmentActivity activity = getActivity();
			if (activity == null)
				return;
			
			Class<?> classType;
			
			switch (v.getId()) {
				case R.id.security_menu:
					// A registered device blocks both security and live stream with a toast. Live
					// stream also opens when a security device is set, even without the
					// permission.
					if (AppContext.isRegisteredDevice()) {
						DisplayUtils.showToast(context, R.string.menu_registered_device, Toast.LENGTH_SHORT);
						return;
					} else if (VigilanceFragment.hasVigilancePermission()) {
						classType = VigilanceFragment.class;
					} else {
						DisplayUtils.showToast(context, R.string.menu_permission_vigilance, Toast.LENGTH_SHORT);
						return;
					}
					break;
				case R.id.live_stream_menu:
					if (AppContext.isRegisteredDevice()) {
						DisplayUtils.showToast(context, R.string.menu_registered_device, Toast.LENGTH_SHORT);
						return;
					} else if (LiveStreamFragment.hasPermission() || AppContext.getSecurityDevice() != null) {
						classType = LiveStreamFragment.class;
					} else {
						DisplayUtils.showToast(context, R.string.menu_permission_security, Toast.LENGTH_SHORT);
						return;
					}
					break;
				case R.id.log_menu:
					if (EventLogFragment.hasPermission()) {
						classType = EventLogFragment.class;
					} else {
						DisplayUtils.showToast(context, R.string.menu_permission_event_log, Toast.LENGTH_SHORT);
						return;
					}
					break;
				case R.id.gallery_menu:
					classType = GalleryFragment.class;
					break;
				case R.id.manual_menu:
					classType = ManualFragment.class;
					break;
				case R.id.env_setting_menu:
					classType = EnvSettingFragment.class;
					break;
				case R.id.manual_link:
					AppUtils.openUrl(activity, LinkConfig.manualUrl);
					return;
				case R.id.sign_up_call_menu:
					AppUtils.startSignUpCall(activity, LinkConfig.signUpCallLink);
					return;
				default:
					return;
			}
			switchFragment(classType);
		}
	}

	@Override
	protected void setupLayout(ViewGroup layout) {
		Activity activity = getActivity();
		if (activity == null)
			return;

		// The width is the screen width capped at the dimension; for example, a 1080 px screen
		// with an 840 px cap gives 840.
		int viewWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int maxWidth = (int) getResources().getDimension(R.dimen.side_menu_max_width);
		if (viewWidth > maxWidth)
			viewWidth = maxWidth;
		
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.width = viewWidth;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		
		layout.setLayoutParams(params);
		layout.requestLayout();
		menuWidth = viewWidth;
		handleSize = (int) getResources().getDimension(R.dimen.side_menu_handle_size);
		
		// The range runs from -(menuWidth - handleSize) to 0. For example, 840 and 48 give
		// -792..0, which leaves 48 px of handle visible.
		if (slideTouchListener != null)
			slideTouchListener.setSlideRange(-menuWidth + handleSize, 0);
		// Starts hidden without animation, then tells the main activity the layout is ready.
		hideMenu(false);
		getMainActivity().onSideMenuLayout();
	}

	public void hideMenu(final boolean withAnim) {
		ViewGroup layout = (ViewGroup) getView();
		if (layout == null)
			return;
		
		float layerSlide = layout.getTranslationX();
		// The remaining distance is menuWidth - handleSize + translationX, at 0.8 ms per dp. From
		// fully open with 840/48 at density 2, that is 792/2*0.8 = 316 ms; when already hidden it
		// is 0.
		long animTime = (long) (Math.abs(menuWidth - handleSize + layerSlide) / DisplayUtils.getDensity() * 0.8f);
		
		if (withAnim) {
			AccelerateInterpolator interpolator = new AccelerateInterpolator();
			
			layout.animate().translationX(-menuWidth + handleSize).
								setInterpolator(interpolator).setDuration(animTime).start();
			dimmedLayer.animate().alpha(0).
									setInterpolator(interpolator).setDuration(animTime).
									setListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(Animator animation) { }
										@Override
										public void onAnimationEnd(Animator animation) {
											// The dim layer becomes invisible only after its fade
											// finishes, so the fade stays visible.
											dimmedLayer.setVisibility(View.INVISIBLE);
										}
										@Override
										public void onAnimationCancel(Animator animation) { }
										@Override
										public void onAnimationRepeat(Animator animation) { }
									}).start();
		} else {
			layout.setTranslationX(-menuWidth + handleSize);
			dimmedLayer.setAlpha(0);
			dimmedLayer.setVisibility(View.INVISIBLE);
		}
	}
	
	public int getMenuWidth() {
		return menuWidth;
	}
	
	/**
	 * Enables every button except the one matching excludeId. It does nothing before
	 * bindMenuButtons has run.
	 */
	public void enableMenuExcept(int excludeId) {
		if (menuButtons == null)
			return;
		
		for (Button button : menuButtons) {
			button.setEnabled(button.getId() != excludeId);
		}
	}
	
	public void showMenu(boolean withAnim) {
		ViewGroup layout = (ViewGroup) getView();
		if (layout == null)
			return;
		
		float layerSlide = layout.getTranslationX();
		// The distance to 0 is |translationX|; from -792 at density 2 that gives 316 ms.
		long animTime = (long) (Math.abs(layerSlide) / DisplayUtils.getDensity() * 0.8f);
		
		if (withAnim) {
			DecelerateInterpolator interpolator = new DecelerateInterpolator();
			
			layout.animate().translationX(0).
								setInterpolator(interpolator).setDuration(animTime).start();
			// The layer is made visible before fading in. setListener(null) clears the hide
			// listener, which a ViewPropertyAnimator otherwise keeps, so that listener cannot make
			// the layer invisible at the end of this show.
			dimmedLayer.setVisibility(View.VISIBLE);
			dimmedLayer.animate().alpha(1).setInterpolator(interpolator).
									setDuration(animTime).
									setListener(null).start();
		} else {
			layout.setTranslationX(0);
			dimmedLayer.setAlpha(1);
			dimmedLayer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Highlighting switches to darker gray backgrounds and sets every button selected. It relies
	 * on menuButtons having been filled by bindMenuButtons.
	 */
	public void setMenuHighlighted(boolean highlight) {
		ViewGroup layout = (ViewGroup) getView();
		if (layout == null)
			return;
		
		View sideMenuLayer = layout.findViewById(R.id.side_menu_layer);
		View userLayer = layout.findViewById(R.id.user_layer);
		
		int layerBgId;
		int userLayerBgId;
		
		if (highlight) {
			layerBgId = R.color.gray_59;
			userLayerBgId = R.color.gray_3b;
		} else {
			layerBgId = R.color.gray_f2;
			userLayerBgId = R.color.theme_color;
		}
		sideMenuLayer.setBackgroundResource(layerBgId);
		userLayer.setBackgroundResource(userLayerBgId);
		
		for (Button button : menuButtons) {
			button.setSelected(highlight);
		}
	}
	
	/**
	 * Being static, the task holds no fragment reference. It posts connect_token to the
	 * GetValidConnection endpoint. The callback copies the JSON result and result_message fields
	 * into the response and logs the raw JSON when DebugConfig.logEnabled is on.
	 */
	@SuppressLint("StaticFieldLeak")
	private static class ConnectionTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String queryUrl = ServerConfig.API_URL + "GetValidConnection";
			RequestParams requestParams = new RequestParams();
			requestParams.put("connect_token", "YOUR_CONNECT_TOKEN");
			final HttpClient.ConnectionResponse response = new HttpClient.ConnectionResponse();
			HttpClient.request(queryUrl, requestParams, null, new ResponseCallback<HttpClient.ConnectionResponse>(response) {
				@Override
				public void onResult(Object result) throws JSONException {
					JsonResponse json = new JsonResponse((JSONObject) result);
					if (DebugConfig.logEnabled) {
						Log.v("3R_SideMenu", result.toString());
					}
					responseData.resultCode = json.getInt("result");
					responseData.resultMessage = json.getString("result_message");
				}
			});
			
			return null;
		}
		
	}
}
