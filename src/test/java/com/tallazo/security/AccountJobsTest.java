/*
 * Robolectric tests of the account work on Main's settings screen. They cover loading the account,
 * the rights that enable buttons and start-menu rows, the dialogs that change the event times, the
 * dispatch message and the vigilance password, the debug log upload, and error handling. Each test
 * changes the test server's account, then reopens screens or presses dialog buttons. It polls for
 * the expected toast or dialog instead of assuming when background work ends.
 */
package com.tallazo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.data.UserInfo;
import com.tallazo.security.server.ServerConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

public class AccountJobsTest extends AppTest {
	/**
	 * The toast shown for any failed request, whether from a network failure or an HTTP error
	 * status.
	 */
	private static final String NET = "A network error occurred.";

	@Test
	public void accountLoadSetsRightsButtonsAndStartMenus() {
		startMain(1);
		UserInfo u = AppContext.getUserInfo();
		assertEquals("Alice", u.userName);
		assertEquals(account.clientId, u.clientId);
		assertEquals(Set.of("100", "200", "300"), u.permissions);
		assertEquals("Front door", AppContext.getSecurityDevice().name);
		reopen();
		// The order follows enabled(): manage user, manage device, dispatch message, event time.
		assertEquals(List.of(true, true, true, true), enabled());
		assertEquals(List.of("Live security", "Event log", "Gallery", "Settings"), rows());
		// Without admin and without the right "200", only device management stays enabled, and the
		// Live security row leaves the start menu.
		account.admin = false;
		account.permissions.remove("200");
		// The changes are on the server, so they take effect only when reopen reloads the account.
		reopen();
		assertEquals(List.of(false, true, false, false), enabled());
		assertEquals(List.of("Event log", "Gallery", "Settings"), rows());
	}

	@Test
	public void errorsShowMessagesOrEndSession() {
		startMain(3);
		loaded();
		AlertDialog d = open(R.id.event_time_btn);
		set(d, R.id.event_time_prev_input, "30");
		// A 404 after the successful load must not count as success
		ServerConfig.API_URL = server.getUrl() + "gone/";
		// The cached previous time keeps its loaded value of 10.
		ok(d);
		toast(NET);
		assertEquals(10, AppContext.getUserInfo().eventPrevTime);
		ServerConfig.API_URL = server.getUrl();
		account.admin = false;
		// The server refuses a non-admin, and its result message appears in a dialog.
		ok(d);
		message("admin only");
		// The session's client_id no longer matches the server's, which triggers the session error
		// dialog.
		account.clientId++;
		ok(d);
		message(main.getString(R.string.session_error));
		ShadowToast.reset();
		// A port with no server makes the account load fail, which shows the network toast.
		ServerConfig.API_URL = "http://127.0.0.1:1/api/";
		reopen();
		toast(NET);
		ServerConfig.API_URL = server.getUrl();
		// A closed account brings up the account error dialog, whose OK logs out and finishes
		// Main.
		account.closed = true;
		reopen();
		message(main.getString(R.string.account_error));
		ok(dialog());
		assertTrue(main.isFinishing());
	}

	@Test
	public void eventTimeIsCheckedThenStored() {
		startMain(3);
		loaded();
		AlertDialog d = open(R.id.event_time_btn);
		assertEquals("10", input(d, R.id.event_time_prev_input).getText().toString());
		assertEquals("20", input(d, R.id.event_time_post_input).getText().toString());
		// Each pair breaks the rule once, with a time above 120 or an empty field, on either
		// input.
		for (String[] in : new String[][]{{"121", "20"}, {"", "20"}, {"10", "121"}, {"10", ""}})
			eventTime(d, in[0], in[1]);
		// Four bad pairs give four toasts, and the same dialog stays open.
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals("Enter times from 0 to 120.", ShadowToast.getTextOfLatestToast());
		assertSame(d, dialog());
		// The bounds 0 and 120 are both accepted.
		eventTime(d, "0", "120");
		toast("The event time was changed.");
		// The value changes both on the server and in the cached UserInfo.
		assertEquals(List.of(0, 120), List.of(account.eventPrevTime, account.eventPostTime));
		UserInfo u = AppContext.getUserInfo();
		assertEquals(List.of(0, 120), List.of(u.eventPrevTime, u.eventPostTime));
		assertFalse(d.isShowing());
	}

	@Test
	public void dispatchMessageIsStored() {
		startMain(3);
		loaded();
		AlertDialog d = open(R.id.dispatch_message_btn);
		EditText in = (EditText) shadowOf(d).getView();
		assertEquals("Help at home", in.getText().toString());
		in.setText("Call 112");
		ok(d);
		toast("The dispatch message was changed.");
		assertEquals("Call 112", account.dispatchMessage);
		assertFalse(d.isShowing());
	}

	@Test
	public void vigilancePasswordIsCheckedThenChanged() {
		// Stored in encoded form, the same form in which the app sends passwords.
		account.vigilancePassword = UserInfo.encodePassword("1234");
		startMain(3);
		loaded();
		AlertDialog d = open(R.id.vigilance_password_btn);
		// The local checks run in order (current password, new password, match) before anything
		// reaches the server.
		password(d, "", "5678", "5678");
		toast("Enter the current password.");
		password(d, "1234", "", "");
		toast("Enter the new password.");
		password(d, "1234", "5678", "5679");
		toast("The new passwords do not match.");
		// A wrong current password passes the local checks, and the server refuses it with its own
		// message.
		password(d, "9999", "5678", "5678");
		message("wrong vigilance password");
		password(d, "1234", "5678", "5678");
		toast("The security password was changed.");
		assertEquals(UserInfo.encodePassword("5678"), account.vigilancePassword);
		assertFalse(d.isShowing());
	}

	@Test
	public void sendLogFollowsDebugModeAndSendsReportWithLog() throws Exception {
		startMain(3);
		loaded();
		View send = view(R.id.send_log_btn);
		assertEquals(View.GONE, send.getVisibility());
		// A long click on the title toggles debug mode, which also shows or hides the send-log
		// button.
		view(R.id.title_text).performLongClick();
		toast("Debug Mode Enabled");
		assertEquals(View.VISIBLE, send.getVisibility());
		// This log line must appear in the uploaded report.
		Log.i("3R_Test", "door event");
		AlertDialog d = open(R.id.send_log_btn);
		((EditText) shadowOf(d).getView()).setText("door sticks");
		ok(d);
		toast("로그가 전송되었습니다");
		String log = server.getLogs().get(0).text;
		// The report carries the user, the memo and the captured log lines.
		assertTrue(log.contains("User: alice (Alice)") && log.contains("Memo: door sticks") && log.contains("I/3R_Test: door event\n"));
		// A refused upload is a failure
		account.closed = true;
		// sendLog also requires the server's success, so the refusal shows the network toast and
		// no second log is stored.
		ok(open(R.id.send_log_btn));
		toast(NET);
		assertEquals(1, server.getLogs().size());
		view(R.id.title_text).performLongClick();
		assertFalse(DebugConfig.enabled);
		assertEquals(View.GONE, send.getVisibility());
	}

	@Test
	public void apiCommandReachesServer() {
		startMain(1);
		// A long click on the logo opens a command dialog, and "api" sends one connection request
		// to the server.
		view(R.id.logo_img).performLongClick();
		idle();
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText("api");
		ok(d);
		waitFor(() -> server.getConnectionRequests() == 1);
		assertFalse(d.isShowing());
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Presses OK, then idles so the work the click starts gets to run.
	 */
	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static EditText input(AlertDialog d, int id) {
		return d.findViewById(id);
	}

	private static void set(AlertDialog d, int id, String text) {
		input(d, id).setText(text);
	}

	private static void toast(String text) {
		// The toast can appear only after background work, so the check polls.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void message(String text) {
		waitFor(() -> text.equals(String.valueOf(shadowOf(dialog()).getMessage())));
	}

	/** Waits until the settings screen's account load is over. */
	private static void loaded() {
		// The load counts as over once the latest dialog is no longer a showing ProgressDialog.
		waitFor(() -> !(dialog() instanceof ProgressDialog && dialog().isShowing()));
	}

	private AlertDialog open(int id) {
		view(id).performClick();
		idle();
		return dialog();
	}

	/** Opens the settings screen anew through the side menu. */
	private void reopen() {
		// Going through the gallery leaves the settings screen, so the next click builds it and
		// loads the account again.
		open(R.id.gallery_menu);
		open(R.id.env_setting_menu);
		loaded();
	}

	private void eventTime(AlertDialog d, String prev, String post) {
		set(d, R.id.event_time_prev_input, prev);
		set(d, R.id.event_time_post_input, post);
		ok(d);
	}

	private void password(AlertDialog d, String user, String pass, String confirm) {
		set(d, R.id.user_pw_input, user);
		set(d, R.id.new_pw_input, pass);
		set(d, R.id.confirm_input, confirm);
		ok(d);
	}

	private List<Boolean> enabled() {
		// The order here is the order of the lists compared in
		// accountLoadSetsRightsButtonsAndStartMenus.
		return IntStream.of(R.id.manage_user_btn, R.id.manage_device_btn, R.id.dispatch_message_btn,
				R.id.event_time_btn).mapToObj(id -> view(id).isEnabled()).toList();
	}

	private List<String> rows() {
		// The start menu dialog shows a list whose items are the row labels as strings.
		ListView list = (ListView) shadowOf(open(R.id.start_menu_btn)).getView();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			out.add((String) list.getItemAtPosition(i));
		return out;
	}
}
