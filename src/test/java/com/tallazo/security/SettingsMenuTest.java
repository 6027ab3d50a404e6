/*
 * Exercises Main's settings screen (start screen index 3) and side menu. It covers settings
 * buttons that open activities according to account rights, the channel OSD and start screen
 * choices kept in preferences, logout, and the version label. It also covers side menu navigation
 * and external links, rights checks with refusal toasts, dragging the side menu by its handle, and
 * the reboot command. Helpers click a side menu entry and wait for its fragment, read and pick
 * rows of the latest list dialog, and relaunch Main on the stored start screen. LinkConfig's
 * static links are set by some tests and reset after each one.
 */
package com.tallazo.security;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.setting.*;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.app.LinkConfig;
import com.tallazo.security.fragment.*;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SettingsMenuTest extends AppTest {
	@After
	public void resetLinks() {
		LinkConfig.manualUrl = null;
		LinkConfig.signUpCallLink = null;
	}

	@Test
	public void settingsButtonsOpenTheirScreensByRights() {
		startMain(3);
		// The account loads in the background, and the user and device management buttons depend
		// on it, so the test waits first.
		loaded();
		assertTrue(view(R.id.manage_user_btn).isEnabled() && view(R.id.manage_device_btn).isEnabled());
		int[] ids = {R.id.member_btn, R.id.manage_user_btn, R.id.manage_device_btn, R.id.push_setting_btn, R.id.notice_btn};
		Class<?>[] screens = {ModifyMemberInfo.class, ManageUserAccount.class, ManageDevice.class, PushSetting.class, NoticeList.class};
		// Each button is clicked in turn and must start the activity at the same index in screens.
		for (int i = 0; i < ids.length; i++) {
			view(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// Rights change on the server, then the settings screen is reopened by way of the gallery
		// so it reloads them; a non-admin sub user gets both management buttons disabled.
		account.admin = false;
		account.subUser = true;
		open(R.id.gallery_menu, GalleryFragment.class);
		open(R.id.env_setting_menu, EnvSettingFragment.class);
		loaded();
		assertFalse(view(R.id.manage_user_btn).isEnabled() || view(R.id.manage_device_btn).isEnabled());
	}

	@Test
	public void channelOsdChoiceIsStoredAndRestored() {
		startMain(3);
		assertEquals("Name", text(R.id.channel_osd_text));
		view(R.id.channel_osd_btn).performClick();
		// Row 1 of the OSD dialog is Index; choosing it stores 1 under channOsdType and updates
		// AppContext at once.
		assertEquals(asList("Name", "Index"), pick(1));
		assertEquals(1, prefs().getInt("channOsdType", 0));
		assertEquals(1, AppContext.getChannelOsdType());
		assertEquals("Index", text(R.id.channel_osd_text));
		// AppContext is reset to 0 before relaunching, so reading 1 afterwards shows the value
		// came back from preferences.
		AppContext.setChannelOsdType(0);
		relaunch();
		assertEquals(1, AppContext.getChannelOsdType());
		assertEquals("Index", text(R.id.channel_osd_text));
	}

	@Test
	public void startMenuChoiceOpensThatScreenNextTime() {
		// With right 200 removed the start screen list shows three entries, and Gallery at row 1
		// is stored as index 4.
		account.permissions.remove("200");
		startMain(3);
		assertEquals("Settings", text(R.id.start_menu_text));
		loaded();
		view(R.id.start_menu_btn).performClick();
		assertEquals(asList("Event log", "Gallery", "Settings"), pick(1));
		assertEquals(4, prefs().getInt("startMenuIndex", -1));
		assertEquals("Gallery", text(R.id.start_menu_text));
		relaunch();
		assertTrue(content() instanceof GalleryFragment);
		// Rights not loaded yet: no list
		server.stop();
		open(R.id.env_setting_menu, EnvSettingFragment.class);
		view(R.id.start_menu_btn).performClick();
		assertEquals(main.getString(R.string.no_allowed_menu), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutEndsSession() {
		startMain(3);
		view(R.id.logout_btn).performClick();
		assertNull(prefs().getString("userId", null));
		assertTrue(main.isFinishing());
	}

	@Test
	public void versionLabelShowsManifestVersion() {
		startMain(3);
		assertEquals("1.0.1", text(R.id.version_meta));
	}

	@Test
	public void sideMenuEntriesOpenScreensAndLinks() {
		// The links are static fields set before Main starts, so the side menu shows the manual
		// and sign-up entries.
		LinkConfig.manualUrl = "https://example.com/manual";
		LinkConfig.signUpCallLink = "0101234";
		startMain(3);
		assertEquals("ID  alice", text(R.id.account_text));
		// prev starts at settings, the screen open at start; each step checks that the new entry
		// is disabled and the previous one is enabled again.
		int prev = R.id.env_setting_menu;
		int[] ids = {R.id.live_stream_menu, R.id.log_menu, R.id.gallery_menu, R.id.env_setting_menu};
		Class<?>[] screens = {LiveStreamFragment.class, EventLogFragment.class, GalleryFragment.class, EnvSettingFragment.class};
		for (int i = 0; i < ids.length; i++) {
			open(ids[i], screens[i]);
			assertFalse(view(ids[i]).isEnabled());
			assertTrue(view(prev).isEnabled());
			prev = ids[i];
		}
		view(R.id.manual_link).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Action and data are joined into one string so a single assert checks both; the sign-up
		// number becomes a tel: URI.
		assertEquals(Intent.ACTION_VIEW + " https://example.com/manual", intent.getAction() + " " + intent.getData());
		view(R.id.sign_up_call_menu).performClick();
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:0101234", intent.getAction() + " " + intent.getData());
	}

	@Test
	public void sideMenuChecksRightsAndHidesUnsetLinks() {
		// With no rights and D1 added again as type 2, Main starts on the gallery (index 4) and
		// each restricted entry is refused by toast.
		account.permissions.clear();
		server.addDevice("alice", "D1", "Front door", 2, device.getAddress(), device::getSecurityState);
		startMain(4);
		// With both links unset, their entries are hidden, as are the security and manual menus.
		for (int id : new int[]{R.id.manual_link, R.id.sign_up_call_menu, R.id.security_menu, R.id.manual_menu})
			assertEquals(View.GONE, view(id).getVisibility());
		refused(R.id.security_menu, R.string.menu_permission_vigilance);
		refused(R.id.live_stream_menu, R.string.menu_permission_security);
		refused(R.id.log_menu, R.string.menu_permission_event_log);
		// Once the user info reports a registered device, the security and live stream entries are
		// refused with a different message.
		AppContext.getUserInfo().registeredDevice = true;
		refused(R.id.security_menu, R.string.menu_registered_device);
		refused(R.id.live_stream_menu, R.string.menu_registered_device);
	}

	@Test
	public void handleDragSlidesSideMenu() {
		startMain(1);
		View menu = main.getSupportFragmentManager().findFragmentById(R.id.side_menu_container).getView();
		View handle = view(R.id.side_menu_handler), dim = view(R.id.main_dimmed_layer);
		Resources res = main.getResources();
		// The menu is side_menu_max_width wide and rests shifted left so that only a handle-sized
		// strip stays on screen.
		int width = (int) res.getDimension(R.dimen.side_menu_max_width);
		assertTrue(res.getDisplayMetrics().widthPixels > width);
		assertEquals(width, menu.getLayoutParams().width);
		// The handle size is truncated to int before subtracting: for example, a 40 px handle and
		// a 300 px menu give a translation of -260.
		float hidden = (int) res.getDimension(R.dimen.side_menu_handle_size) - width;
		assertEquals(hidden, menu.getTranslationX(), 0);
		assertTrue(handle.isShown());
		// A 200 px drag from x 0 opens the menu fully and shows the dim layer, and back then
		// closes the menu instead of finishing Main.
		drag(handle, 200);
		assertEquals(0, menu.getTranslationX(), 0);
		assertEquals(View.VISIBLE, dim.getVisibility());
		main.onBackPressed();
		// idleFor advances the looper clock by one second so that the closing animation completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(hidden, menu.getTranslationX(), 0);
		assertEquals(View.INVISIBLE, dim.getVisibility());
		assertFalse(main.isFinishing());
		// In portrait the user layer has 60 px top padding; in landscape it has none.
		assertEquals(60, view(R.id.user_layer).getPaddingTop());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(0, view(R.id.user_layer).getPaddingTop());
		// A 50 px drag does not open the menu, so it stays hidden and the next back press finishes
		// Main.
		drag(handle, 50);
		assertEquals(hidden, menu.getTranslationX(), 0);
		assertEquals(View.INVISIBLE, dim.getVisibility());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// Started in landscape: no top padding either
		controller.pause().stop().destroy();
		startMain(1);
		assertEquals(0, view(R.id.user_layer).getPaddingTop());
	}

	@Test
	public void rebootCommandRestartsMain() {
		startMain(1);
		// A long click on the logo opens a text prompt; the command is accepted even with spaces
		// around it.
		view(R.id.logo_img).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(" reboot ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		// The restart intent clears the task and starts a new one, and the old Main is finishing.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertTrue(main.isFinishing());
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Waits until the settings screen's LoadAccountTask hides its progress. */
	private void loaded() {
		// The latest dialog is taken to be the progress dialog, and the wait ends once it is no
		// longer showing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private void open(int menuId, Class<?> screen) {
		view(menuId).performClick();
		// Waits for both the fragment type and its view, since the switch is committed on the
		// looper.
		waitFor(() -> screen.isInstance(content()) && content().getView() != null);
	}

	private void refused(int menuId, int toastId) {
		view(menuId).performClick();
		idle();
		assertEquals(main.getString(toastId), ShadowToast.getTextOfLatestToast());
		// After a refusal, the gallery screen (start screen 4) stays in place.
		assertTrue(content() instanceof GalleryFragment);
	}

	/** Lists the latest list dialog's rows, picks one and checks the dialog closed. */
	private List<String> pick(int position) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add((String) list.getItemAtPosition(i));
		list.performItemClick(null, position, position);
		assertFalse(dialog.isShowing());
		return rows;
	}

	private void relaunch() {
		controller.pause().stop().destroy();
		// The start screen index last stored by the app is passed back in, because startMain
		// rewrites it before building Main.
		startMain(prefs().getInt("startMenuIndex", -1));
	}

	private static void drag(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		// All three events share one timestamp; DOWN at x 0, then MOVE and UP at x dx, form a drag
		// of dx pixels along y 10.
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? 0 : dx, 10, 0));
	}
}
