package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.data.PrefHelper;
import com.tallazo.security.data.UserInfo;
import com.tallazo.security.fcm.PushNotification;
import com.tallazo.security.fragment.BaseFragment;
import com.tallazo.security.fragment.EnvSettingFragment;
import com.tallazo.security.fragment.EventLogFragment;
import com.tallazo.security.fragment.GalleryFragment;
import com.tallazo.security.fragment.LiveStreamFragment;
import com.tallazo.security.fragment.SideMenu;
import com.tallazo.security.fragment.VigilanceFragment;
import com.tallazo.security.protocol.DeviceProtocol;

/**
 * The launcher: the side menu over the content area, with the dimmed layer between. Loads the
 * signed-in account, then opens the start screen (or the settings for a tapped push).
 */
public class Main extends FragmentActivity
{
	/** Start screens by the index stored in "startMenuIndex", as the settings' menu labels. */
	private static final Class<?>[] START_SCREENS = {
			VigilanceFragment.class, LiveStreamFragment.class, EventLogFragment.class,
			EnvSettingFragment.class, GalleryFragment.class
	};

	private SideMenu sideMenu;
	private BaseFragment currentFragment = null;
	private boolean sideMenuShown = false;
	private boolean accountLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The screens are rebuilt from the account load, not restored.
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		SharedPreferences pref = PrefHelper.getPreferences(this);
		AppContext.setChannelOsdType(pref.getInt("channOsdType", 0));
		// Signing in happens outside this code; it leaves the account id here.
		UserInfo user = new UserInfo();
		user.userId = pref.getString("userId", null);
		AppContext.setUserInfo(user);

		sideMenu = new SideMenu();
		getSupportFragmentManager().beginTransaction().replace(R.id.side_menu_container, sideMenu).commitNow();
		new LoadAccountTask().execute(user);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		if (accountLoaded)
			openStartScreen();
	}

	private void openStartScreen()
	{
		Bundle pushData = getIntent().getBundleExtra(PushNotification.KEY_PUSH_DATA);
		if (pushData != null) {
			getIntent().removeExtra(PushNotification.KEY_PUSH_DATA);
			switchFragment(EnvSettingFragment.class, pushData);
			return;
		}
		int index = PrefHelper.getPreferences(this).getInt("startMenuIndex", 1);
		switchFragment(START_SCREENS[index >= 0 && index < START_SCREENS.length ? index : 1], null);
	}

	public Fragment switchFragment(Class<?> classType)
	{
		return switchFragment(classType, null);
	}

	private Fragment switchFragment(Class<?> classType, Bundle arguments)
	{
		BaseFragment fragment;
		try {
			fragment = (BaseFragment) classType.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(classType.getName(), e);
		}
		fragment.setArguments(arguments);
		currentFragment = fragment;
		// Not commitNow: a screen may switch while its own view is being created.
		// The side menu is marked on commit: a caller may still set the screen's arguments.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment)
				.runOnCommit(() -> sideMenu.enableMenuExcept(fragment.getMenuId())).commitAllowingStateLoss();
		if (sideMenuShown) {
			sideMenuShown = false;
			sideMenu.hideMenu(true);
		}
		return fragment;
	}

	public void setSideMenuShown(boolean shown)
	{
		sideMenuShown = shown;
	}

	public void updateSideMenuState(boolean withAnim)
	{
		if (sideMenuShown)
			sideMenu.showMenu(withAnim);
		else
			sideMenu.hideMenu(withAnim);
	}

	public void onSideMenuLayout()
	{
		sideMenuShown = false;
		if (currentFragment != null)
			sideMenu.enableMenuExcept(currentFragment.getMenuId());
	}

	@Override
	public void onBackPressed()
	{
		if (sideMenuShown) {
			sideMenuShown = false;
			sideMenu.hideMenu(true);
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Ends the session: the signed-in account is forgotten and Main closes.
	 */
	public void logout()
	{
		PrefHelper.getPreferences(this).edit().remove("userId").apply();
		AppContext.setUserInfo(new UserInfo());
		finish();
	}

	public void reboot()
	{
		Intent intent = new Intent(this, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@SuppressLint("StaticFieldLeak")
	private class LoadAccountTask extends AsyncTask<UserInfo, Void, UserInfo>
	{
		@Override
		protected UserInfo doInBackground(UserInfo... users)
		{
			DeviceProtocol.loadPermission(users[0]);
			return users[0];
		}

		@Override
		protected void onPostExecute(UserInfo user)
		{
			if (isFinishing() || isDestroyed())
				return;
			accountLoaded = true;
			String lastDevice = PrefHelper.getPreferences(Main.this).getString("lastDevice", null);
			if (lastDevice != null)
				AppContext.setCurrentDevice(AppContext.findDevice(lastDevice));
			openStartScreen();
		}
	}
}
