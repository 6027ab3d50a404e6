/*
 * Base for Robolectric tests that run the Main activity against a local ServerStandIn and
 * DeviceStandIn. Before each test it starts both, points ServerConfig.API_URL at the server, seeds
 * the account and the D1 record, and stores the user id in the app preferences. After each test it
 * disconnects the devices AppContext holds, destroys Main if a controller was built, drains the
 * main looper and shuts both down. content() and view() dereference main, so a test sets it first,
 * usually through startMain. Then waitFor polls while background work finishes, and texts reads
 * what a screen shows.
 */
package com.tallazo.security;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import com.doyotechnology.firedetect.R;
import com.tallazo.security.activity.Main;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.data.PrefHelper;
import com.tallazo.security.dra.DeviceManager;
import com.tallazo.security.model.Device;
import com.tallazo.security.server.ServerConfig;
import com.tallazo.security.stubs.DeviceStandIn;
import com.tallazo.security.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Main against the server and device stand-ins: account "alice" (admin, sub
 * user no, rights 100, 200, 300) with the security device "D1" (released, dispatch and access
 * control) behind {@link #device}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ServerStandIn server;
	protected DeviceStandIn device;
	protected ServerStandIn.Account account;
	protected ActivityController<Main> controller;
	protected Main main;

	@Before
	public void startStandIns() throws Exception {
		server = new ServerStandIn(0);
		// API_URL is a static field, so it is rewritten for each test before any activity is
		// built.
		ServerConfig.API_URL = server.getUrl();
		device = new DeviceStandIn(1);
		account = server.addAccount("alice", "Alice");
		account.admin = true;
		account.permissions.add("100");
		account.permissions.add("200");
		account.permissions.add("300");
		account.eventPrevTime = 10;
		account.eventPostTime = 20;
		account.dispatchMessage = "Help at home";
		// The state is passed as a method reference, so the server can read the device's current
		// security state whenever asked rather than a value fixed now.
		ServerStandIn.DeviceRecord record = server.addDevice("alice", "D1", "Front door", 1, device.getAddress(), device::getSecurityState);
		record.dispatchSupported = true;
		record.accessControlSupported = true;
		DebugConfig.enabled = false;
		// The stored user id is what the side menu later shows as "ID  alice".
		prefs().edit().putString("userId", "alice").apply();
	}

	@After
	public void stopAll() {
		// Iterating a copy keeps the loop valid even if disconnecting alters AppContext's device
		// list.
		for (Device d : new ArrayList<>(AppContext.getDevices()))
			DeviceManager.getInstance().disconnect(d);
		// controller stays null when a test never builds Main, as in the notification tests.
		if (controller != null)
			controller.pause().stop().destroy();
		// Idling runs callbacks posted by the teardown before the device and server are closed.
		idle();
		device.close();
		server.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static android.content.SharedPreferences prefs() {
		return PrefHelper.getPreferences(context());
	}

	/** Starts Main with the given start screen and waits until it shows. */
	protected Main startMain(int startMenuIndex) {
		// The index is written before buildActivity so that Main's setup reads it and opens that
		// screen.
		prefs().edit().putInt("startMenuIndex", startMenuIndex).apply();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// Fragment commits run on the main looper, so this polls until the content fragment exists
		// and has created its view.
		waitFor(() -> content() != null && content().getView() != null);
		return main;
	}

	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T content() {
		// The unchecked cast lets callers assign the result to any Fragment subtype; the result is
		// null while the container holds no fragment.
		return (T) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	protected static void idle() {
		// Runs the tasks already queued on the main looper; it does not wait for background
		// threads, which is why waitFor loops around it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background work included), 10 s at most. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The condition is checked right after each idle, so a condition that already holds
			// returns without sleeping.
			idle();
			if (condition.getAsBoolean())
				return;
			// The deadline is checked after the condition, so a condition met on the last pass
			// still succeeds.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			try {
				// The short sleep gives background threads time to post their results before the
				// next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the visible TextViews (buttons included) under a view. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// A view that is not VISIBLE is skipped together with its whole subtree, so texts under a
		// GONE or INVISIBLE parent are left out.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		// Empty texts are dropped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			// Children are visited in order, depth first, so the list follows the layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	protected <T extends View> T view(int id) {
		return main.findViewById(id);
	}
}
