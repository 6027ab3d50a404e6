package com.tallazo.security.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.activity.Main;
import com.tallazo.security.data.PrefHelper;
import com.tallazo.security.server.ServerConfig;
import com.tallazo.security.stubs.DeviceStandIn;
import com.tallazo.security.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does only the host's part. Starts the server and device stand-ins, leaves the
 * account id in the app's preferences as the sign-in would, launches Main and prints the texts on
 * screen. Run with: mvn -B -q test -Dtest=StartExample [-DstartMenuIndex=0..4]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		ServerStandIn server = new ServerStandIn(0);
		DeviceStandIn device = new DeviceStandIn(1);
		ServerConfig.API_URL = server.getUrl();
		ServerStandIn.Account account = server.addAccount("demo", "Demo User");
		account.admin = true;
		account.permissions.add("100");
		account.permissions.add("200");
		account.permissions.add("300");
		server.addDevice("demo", "D1", "Front door", 1, device.getAddress(), device::getSecurityState);

		// What the sign-in leaves behind
		PrefHelper.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("userId", "demo").apply();
		String startMenu = System.getProperty("startMenuIndex");
		// Without the property no index is stored, so Main uses its default index 1; a value that
		// is not a number makes parseInt throw and fails the test.
		if (startMenu != null)
			PrefHelper.getPreferences(RuntimeEnvironment.getApplication()).edit()
					.putInt("startMenuIndex", Integer.parseInt(startMenu)).apply();

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The account loads on a background thread; then the start screen opens.
		for (int i = 0; i < 100 && main.getSupportFragmentManager().findFragmentById(R.id.main_content) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Gives further background work half a second to post back, then drains the looper once
		// more.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== Side menu");
		print(main.findViewById(R.id.side_menu_container));
		System.out.println("== Screen: "
				+ main.getSupportFragmentManager().findFragmentById(R.id.main_content).getClass().getSimpleName());
		print(main.findViewById(R.id.main_content));
		// The latest dialog may already be dismissed, so it is printed only while showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog");
			print(dialog.getWindow().getDecorView());
		}
		device.close();
		server.stop();
	}

	/**
	 * Walks the tree depth first; a view that is not VISIBLE hides its whole subtree, and the text
	 * of a disabled view is prefixed with "(off)".
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println((view.isEnabled() ? "  " : "  (off) ") + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
