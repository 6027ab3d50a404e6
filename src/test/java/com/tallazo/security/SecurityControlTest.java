/*
 * Drives Main's security screen (start screen index 0) for device D1 on a DeviceStandIn and checks
 * connecting, picking devices, refreshing, the arming modes, door opening, reconnecting and error
 * handling. open() restarts Main with D1 stored as the last device and waits until the device is
 * connected, the progress popup is gone and the content fragment's ConnectTask has finished. The
 * dialog and toast helpers poll Robolectric's latest AlertDialog and toast against formatted
 * string resources. assertButtons turns the three mode buttons' enabled and selected flags into a
 * six-character code while checking the matching menu items.
 */
package com.tallazo.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.activity.DispatchPopup;
import com.tallazo.security.activity.ReleaseSecure;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.dra.DeviceManager;
import com.tallazo.security.fragment.BaseFragment;
import com.tallazo.security.fragment.EnvSettingFragment;
import com.tallazo.security.fragment.MenuFragment;
import com.tallazo.security.model.Device;
import com.tallazo.security.stubs.DeviceStandIn;
import com.tallazo.security.stubs.ServerStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class SecurityControlTest extends AppTest {
	/**
	 * Formats a string resource with its arguments, so expected texts follow the current
	 * resources.
	 */
	private static String s(int id, Object... args) {
		return context().getString(id, args);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String msg() {
		// Null until an AlertDialog has been shown; String.valueOf turns the dialog's CharSequence
		// message into a String that equals can compare.
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
	}

	private static void waitMsg(int id, Object... args) {
		// Polls because the dialog may appear only after background work posts back to the main
		// thread.
		waitFor(() -> s(id, args).equals(msg()));
	}

	private static void waitToast(int id) {
		waitFor(() -> s(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void answer(int which) {
		// which is a DialogInterface button constant such as BUTTON_POSITIVE; idling lets the
		// click's callbacks run.
		dialog().getButton(which).performClick();
		idle();
	}

	private static Device cur() {
		return AppContext.getCurrentDevice();
	}

	private String area() {
		return ((TextView) view(R.id.select_security_area_text)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private void start() {
		// An earlier Main is torn down first, devices included, so that the next startMain builds
		// a fresh activity and connects again.
		if (controller != null) {
			for (Device d : AppContext.getDevices())
				DeviceManager.getInstance().disconnect(d);
			controller.pause().stop().destroy();
		}
		// lastDevice makes Main select D1 on start; picking another device rewrites it.
		prefs().edit().putString("lastDevice", "D1").apply();
		startMain(0);
	}

	/** Connected, and the status request ending the connect is done: it rewrites the state late. */
	private void open() {
		start();
		waitFor(() -> cur() != null && cur().connected && view(R.id.progress_popup).getVisibility() == View.GONE && statusDone());
	}

	private boolean statusDone() {
		try {
			// The private field task on BaseFragment holds the fragment's current AsyncTask;
			// reflection reads it from the content fragment.
			Field f = BaseFragment.class.getDeclaredField("task");
			f.setAccessible(true);
			AsyncTask<?, ?, ?> t = (AsyncTask<?, ?, ?>) f.get(content());
			// Only a ConnectTask in FINISHED state counts; matching the simple name works without
			// a reference to the class itself.
			return t != null && t.getClass().getSimpleName().equals("ConnectTask") && t.getStatus() == AsyncTask.Status.FINISHED;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** secure, release, at home: enabled and selected; menu items 2..4 enabled as their buttons. */
	private void assertButtons(String expected) {
		StringBuilder b = new StringBuilder();
		ListView list = view(R.id.menu_list);
		int[] ids = {R.id.security_secure_btn, R.id.security_release_btn, R.id.security_athome_btn};
		for (int i = 0; i < 3; i++) {
			View v = view(ids[i]);
			// Two characters per button, in the order secure, release, at home: "-SE---" reads
			// secure disabled but selected, release enabled, and at home neither enabled nor
			// selected.
			b.append(v.isEnabled() ? 'E' : '-').append(v.isSelected() ? 'S' : '-');
			for (int p = 0; p < list.getCount(); p++)
				if (list.getItemIdAtPosition(p) == i + 2)
					assertEquals(v.isEnabled(), list.getAdapter().isEnabled(p));
		}
		assertEquals(expected, b.toString());
	}

	/**
	 * Item ids used in these tests: 1 dispatch, 2 secure, 3 release, 4 at home, 5 refresh, 6 door
	 * open.
	 */
	private void menu(long id) {
		click(R.id.menu_btn);
		ListView list = view(R.id.menu_list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) == id)
				list.performItemClick(null, i, id);
		idle();
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void openConnectsCurrentDevice() {
		// In state 2 the device counts as secured: the secure button is selected and release is
		// the only enabled one.
		device.setSecurityState(2);
		open();
		assertEquals("Front door", area());
		assertEquals(2, cur().securityState);
		assertButtons("-SE---");
		assertNull(dialog());
	}

	@Test
	public void openFollowsTypeRightAndClientId() {
		ServerStandIn.DeviceRecord d1 = account.devices.get(0);
		// As a sub user without right 100 on D1, the connect is refused with a message and nothing
		// is enabled; granting 100 on the device record lets it connect.
		account.subUser = true;
		start();
		waitMsg(R.string.no_permission_vigilance);
		assertFalse(cur().connected);
		assertButtons("------");
		d1.permissions.add("100");
		open();
		assertButtons("E--SE-");
		// A type 2 device is refused as a standalone device even with the right.
		d1.type = 2;
		start();
		waitMsg(R.string.standalone_dev_vigilance);
		assertButtons("------");
		// With negativeClientId set, the start ends on a MenuFragment for the security menu, whose
		// side menu entry is disabled.
		account.negativeClientId = true;
		start();
		waitFor(() -> content() instanceof MenuFragment);
		assertEquals(R.id.security_menu, ((MenuFragment) content()).getMenuId());
		assertFalse(view(R.id.security_menu).isEnabled());
	}

	@Test
	public void pickAnotherDevice() throws Exception {
		// A second DeviceStandIn gives D2 its own address, so switching connects somewhere else.
		DeviceStandIn other = new DeviceStandIn(2);
		server.addDevice("alice", "D2", "Back door", 1, other.getAddress(), other::getSecurityState);
		open();
		Device d1 = cur();
		// Position 1 in the device list is D2, since D1 was added first.
		click(R.id.select_security_area_text);
		((ListView) view(R.id.device_list)).performItemClick(null, 1, 1);
		// The switch disconnects D1, connects D2 and stores it as lastDevice; D2's record does not
		// set dispatch or access control support, so those buttons are hidden.
		waitFor(() -> cur().deviceIndex.equals("D2") && cur().connected && statusDone());
		assertFalse(d1.connected);
		assertEquals("Back door", area());
		assertButtons("-SE---");
		assertEquals("D2", prefs().getString("lastDevice", null));
		assertEquals(View.GONE, view(R.id.request_btn).getVisibility());
		assertEquals(View.GONE, view(R.id.access_control_btn).getVisibility());
		// other is closed here because stopAll closes only the shared device.
		other.close();
	}

	@Test
	public void pickRefusesUnsupportedStandaloneAndUnpermitted() {
		account.subUser = true;
		account.devices.get(0).permissions.add("100");
		// D2 to D4 share D1's address and each is refused for its own reason: D2 is marked
		// unsupported, D3 has type 2, and D4 lacks right 100 for this sub user.
		server.addDevice("alice", "D2", "Garage", 1, device.getAddress(), device::getSecurityState).supported = false;
		server.addDevice("alice", "D3", "Camera", 2, device.getAddress(), device::getSecurityState);
		server.addDevice("alice", "D4", "Shed", 1, device.getAddress(), device::getSecurityState);
		open();
		ListView list = view(R.id.device_list);
		list.performItemClick(null, 1, 1);
		waitToast(R.string.external_device_not_support);
		list.performItemClick(null, 2, 2);
		waitMsg(R.string.standalone_dev_vigilance);
		list.performItemClick(null, 3, 3);
		waitMsg(R.string.no_permission_vigilance);
		// After every refusal D1 stays selected and connected.
		assertEquals("D1", cur().deviceIndex);
		assertTrue(cur().connected);
	}

	@Test
	public void refreshReadsServer() {
		open();
		// Server and device change after connecting; a refresh reads both again, whether it comes
		// from refresh_btn or from menu item 5.
		account.devices.get(0).name = "Main door";
		device.setSecurityState(2);
		click(R.id.refresh_btn);
		waitFor(() -> area().equals("Main door"));
		assertButtons("-SE---");
		account.devices.get(0).name = "Gate";
		device.setSecurityState(1);
		menu(5);
		waitFor(() -> area().equals("Gate"));
		assertButtons("E--SE-");
	}

	@Test
	public void secureAndAtHome() {
		// With doors 1 and 3 open, the at-home request fails with a message listing "1, 3" and
		// leaves the state at 1.
		device.setDoorOpen(1, true);
		device.setDoorOpen(3, true);
		open();
		click(R.id.security_athome_btn);
		// Each mode first asks for confirmation, with the mode's name in the message.
		assertEquals(s(R.string.security_confirm, s(R.string.security_athome)), msg());
		answer(AlertDialog.BUTTON_POSITIVE);
		waitMsg(R.string.security_error_door_open, "1, 3");
		assertEquals(s(R.string.security_failed, s(R.string.security_athome)), shadowOf(dialog()).getTitle().toString());
		assertEquals(1, device.getSecurityState());
		assertButtons("E--SE-");
		device.setDoorOpen(1, false);
		device.setDoorOpen(3, false);
		click(R.id.security_secure_btn);
		assertEquals(s(R.string.security_confirm, s(R.string.security_secure)), msg());
		answer(AlertDialog.BUTTON_POSITIVE);
		waitMsg(R.string.security_succeed, s(R.string.security_secure));
		assertEquals(2, device.getSecurityState());
		assertButtons("-SE---");
	}

	@Test
	public void releaseAfterConfirmation() {
		device.setSecurityState(3);
		open();
		// Release goes through ReleaseSecure for a result: a cancelled result keeps at-home state
		// 3, while an OK result releases to state 1.
		for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			click(R.id.security_release_btn);
			IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(ReleaseSecure.class.getName(), started.intent.getComponent().getClassName());
			// Only the low 16 bits of the request code are compared.
			assertEquals(34576, started.requestCode & 0xffff);
			shadowOf(main).receiveResult(started.intent, result, null);
			idle();
			if (result == Activity.RESULT_CANCELED) {
				assertEquals(3, device.getSecurityState());
				assertButtons("--E--S");
			}
		}
		waitMsg(R.string.security_succeed, s(R.string.security_release));
		assertEquals(1, device.getSecurityState());
		assertButtons("E--SE-");
	}

	@Test
	public void doorOpenOnlyWhenReleased() {
		// Door opening is accepted only in state 1; states 2 and 3 each give their own refusal
		// toast, so the device counts just one request.
		open();
		click(R.id.access_control_btn);
		waitToast(R.string.access_control_opened_msg);
		device.setSecurityState(2);
		click(R.id.access_control_btn);
		waitToast(R.string.access_control_deny_lock);
		device.setSecurityState(3);
		click(R.id.access_control_btn);
		waitToast(R.string.access_control_deny_athome);
		assertEquals(1, device.getDoorOpenRequests());
	}

	@Test
	public void buttonsAndMenuItems() {
		open();
		// Dispatch is reached both from request_btn and from menu item 1, and each opens
		// DispatchPopup for D1.
		for (Runnable dispatch : new Runnable[] {() -> click(R.id.request_btn), () -> menu(1)}) {
			dispatch.run();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(DispatchPopup.class.getName(), intent.getComponent().getClassName());
			assertEquals("D1", intent.getStringExtra("deviceIndex"));
		}
		click(R.id.cs_btn);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(s(R.string.customer_service_tel), dial.getDataString());
		// The door request can reach the device after the toast shows, hence the separate wait.
		menu(6);
		waitToast(R.string.access_control_opened_msg);
		waitFor(() -> device.getDoorOpenRequests() == 1);
		menu(4);
		assertEquals(s(R.string.security_confirm, s(R.string.security_athome)), msg());
		// Cancelling the at-home confirmation changes nothing; confirming secure moves the device
		// to state 2, which enables release for menu item 3.
		answer(AlertDialog.BUTTON_NEGATIVE);
		menu(2);
		assertEquals(s(R.string.security_confirm, s(R.string.security_secure)), msg());
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> device.getSecurityState() == 2 && view(R.id.security_release_btn).isEnabled());
		menu(3);
		assertEquals(ReleaseSecure.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(R.id.setting_btn);
		waitFor(() -> content() instanceof EnvSettingFragment);
	}

	@Test
	public void droppedConnectionReconnects() {
		open();
		Device d1 = cur();
		// The device side cuts the link; the app shows the disconnected message and reconnects
		// once it is confirmed.
		device.dropConnections();
		waitMsg(R.string.dvr_disconnected);
		assertFalse(d1.connected);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> d1.connected && view(R.id.security_secure_btn).isEnabled());
		assertButtons("E--SE-");
	}

	@Test
	public void serverAndDeviceErrors() throws Exception {
		// With the device closed before start, connecting fails with the dvr_error message, yet
		// ConnectTask still finishes.
		device.close();
		start();
		waitMsg(R.string.dvr_error);
		waitFor(this::statusDone);
		assertFalse(cur().connected);
		assertButtons("------");
		// The new DeviceStandIn reuses the number after the colon in the old address, so the
		// server's record still matches it.
		device = new DeviceStandIn(1, Integer.parseInt(device.getAddress().split(":")[1]));
		click(R.id.refresh_btn);
		waitFor(() -> cur().connected && statusDone());
		// With the server stopped, refresh and door opening each end in a network error toast, and
		// no door request reaches the device.
		server.stop();
		for (int id : new int[] {R.id.refresh_btn, R.id.access_control_btn}) {
			// Counting toasts makes each pass wait for a new toast instead of accepting the
			// identical one from the previous pass.
			int toasts = ShadowToast.shownToastCount();
			click(id);
			waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(s(R.string.network_error_occur), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, device.getDoorOpenRequests());
	}
}
