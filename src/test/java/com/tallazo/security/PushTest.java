/*
 * Tests the push side of the app: Firebase token refresh, building notifications from push data
 * maps, converting push data to and from Bundles, the alert rules read from preferences, and how a
 * tapped notice travels from NotiStarter into Main. Notifications are built with PushNotification
 * and posted through a listener the test supplies, so Robolectric's NotificationManager shadow
 * records them. The alert helper rewrites every alert preference and then asks PushNotification
 * whether an event code should alert. Firebase singletons are static, so they are cleared after
 * each test to keep them out of the next.
 */
package com.tallazo.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.doyotechnology.firedetect.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.setting.NoticeList;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.data.PushData;
import com.tallazo.security.data.TokenStore;
import com.tallazo.security.fcm.FcmInstanceIdService;
import com.tallazo.security.fcm.PushNotification;
import com.tallazo.security.fragment.EnvSettingFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

public class PushTest extends AppTest {
	@After
	public void clearFirebase() {
		FirebaseInstanceId.clearInstancesForTest();
		FirebaseApp.clearInstancesForTest();
	}

	@Test
	public void tokenRefreshStoresTokenAndSavesFile() throws Exception {
		// The manifest must route the instance-id event action to FcmInstanceIdService; this is
		// checked by resolving the intent within this package.
		Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context().getPackageName());
		assertEquals(FcmInstanceIdService.class.getName(),
				context().getPackageManager().resolveService(event, 0).serviceInfo.name);
		// FirebaseInitProvider is set up by hand so that FirebaseApp is initialised before the
		// service runs; the authority must match the provider's manifest entry.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.doyotechnology.firedetect.firebaseinitprovider");
		TokenStore.save("old");
		// TokenStore.save runs first so the refresh starts from a previously saved token.
		Robolectric.setupService(FcmInstanceIdService.class).onTokenRefresh();
		assertNull(AppContext.getFcmToken());

		FcmInstanceIdService.saveTokenToFile(context(), "tok-1");
		// getExternalFilesDir(".") names the app's external files directory, where the token is
		// expected as UTF-8 text.
		File file = new File(context().getExternalFilesDir("."), "token.txt");
		assertEquals("tok-1", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void notificationCarriesPushAndOpensNotiStarter() {
		NotificationManager manager = context().getSystemService(NotificationManager.class);
		List<Integer> ids = new ArrayList<>();
		// push() supplies title, body and event code 5001; contents is added for the expanded
		// text.
		Map<String, String> data = push("Fire", "Smoke at D1");
		data.put("contents", "Long text");
		PushNotification push = new PushNotification(context(), data);
		// The listener receives the notification and its id; posting here lets the shadow manager
		// record it, and ids captures each id posted.
		push.setListener((p, n, id) -> { manager.notify(id, n); ids.add(id); });
		push.build();
		// Exactly one post, carrying the id the push reports.
		assertEquals(Arrays.asList(push.getNotificationId()), ids);
		Notification n = shadowOf(manager).getNotification(ids.get(0));
		assertEquals("Fire", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Smoke at D1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Long text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// Auto-cancel must be set so that a tap removes the notification.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("3R_push", n.getChannelId());
		assertNotNull(manager.getNotificationChannel("3R_push"));
		// getSavedIntent exposes the intent wrapped in the PendingIntent; without a scheme it
		// names NotiStarter explicitly and carries the push data as a Bundle under pushData.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotiStarter.class.getName(), tap.getComponent().getClassName());
		assertEquals("Fire", tap.getBundleExtra("pushData").getString("title"));

		// Adding a scheme turns the tap into an implicit intent with that URI as its data and no
		// component.
		data.put("scheme", "tallazo://notice/7");
		push = new PushNotification(context(), data);
		tap = shadowOf(push.build().contentIntent).getSavedIntent();
		assertEquals("tallazo://notice/7", tap.getDataString());
		assertNull(tap.getComponent());

		ids.clear();
		// A push without a body yields no notification, so nothing reaches the listener.
		push = new PushNotification(context(), push("Fire", null));
		push.setListener((p, x, id) -> ids.add(id));
		assertNull(push.build());
		assertTrue(ids.isEmpty());
	}

	@Test
	public void bundleAndAlertRules() {
		Map<String, String> data = push("T", "B");
		// These are the seven keys a Bundle round trip keeps; missing ones receive placeholder
		// values key + "-v", while title stays "T" and body stays "B".
		String[] seven = {"title", "body", "contents", "scheme", "device_name", "event_code", "event_time"};
		for (String key : seven)
			data.putIfAbsent(key, key + "-v");
		// notice_flag appears in the first Bundle but is dropped by fromBundle, so the round
		// trip's key set equals the seven keys and isNotice comes back false.
		data.put("notice_flag", "1");
		Bundle all = new PushNotification(context(), data).toBundle();
		assertEquals("1", all.getString("notice_flag"));
		PushNotification back = PushNotification.fromBundle(context(), all);
		Bundle kept = back.toBundle();
		assertEquals(new HashSet<>(Arrays.asList(seven)), kept.keySet());
		for (String key : seven)
			assertEquals(data.get(key), kept.getString(key));
		assertFalse(back.getPushData().isNotice);

		Calendar now = Calendar.getInstance();
		// Current minute of the day, for example 14:30 gives 14 * 60 + 30 = 870.
		int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// With no event code the SOS switch decides the result, while code 5000 alerts only when
		// the vigilance switch is on as well.
		assertTrue(alert(null, true, false, false, m, m));
		assertFalse(alert(null, false, false, false, m, m));
		assertFalse(alert("5000", true, false, false, m, m));
		assertTrue(alert("5000", true, true, false, m, m));
		// across midnight (circular) windows: all day but [now-10, now-5), and all day but [now-5, now+5)
		assertTrue(alert(null, true, false, true, m - 5, m - 10));
		assertFalse(alert(null, true, false, true, m + 5, m - 5));
	}

	@Test
	public void tappedNoticeOpensSettingsThenNoticeList() {
		// The notice is handed to NotiStarter the way a notification tap hands it over: as an
		// extra built by toExtra.
		PushData notice = new PushData();
		notice.isNotice = true;
		notice.title = "News";
		Intent tap = new Intent(context(), NotiStarter.class).putExtra("pushData", notice.toExtra());
		NotiStarter starter = Robolectric.buildActivity(NotiStarter.class, tap).setup().get();
		// NotiStarter acts only as a relay; the intent it starts is reused below to launch Main.
		Intent toMain = shadowOf(starter).getNextStartedActivity();
		assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
		assertTrue(starter.isFinishing());

		controller = Robolectric.buildActivity(Main.class, toMain).setup();
		main = controller.get();
		// For a notice, Main opens the settings screen with the push title as a fragment argument
		// and then starts NoticeList on top of it.
		waitFor(() -> content() instanceof EnvSettingFragment && content().getView() != null);
		assertEquals("News", content().getArguments().getString("title"));
		assertFalse(view(R.id.env_setting_menu).isEnabled());
		assertEquals(NoticeList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		PushData other = new PushData();
		other.title = "Alarm";
		// A second push arriving through onNewIntent replaces the content with a screen titled
		// from it; because isNotice is unset, no NoticeList is started.
		controller.newIntent(new Intent(context(), Main.class).putExtra("pushData", other.toExtra()));
		waitFor(() -> content() != null && content().getView() != null && "Alarm".equals(content().getArguments().getString("title")));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * A null body leaves the key out instead of storing null; every push built here has event code
	 * 5001.
	 */
	private static Map<String, String> push(String title, String body) {
		Map<String, String> data = new HashMap<>();
		data.put("title", title);
		if (body != null)
			data.put("body", body);
		data.put("event_code", "5001");
		return data;
	}

	private boolean alert(String code, boolean sos, boolean vigilance, boolean specific, int start, int end) {
		// Every alert preference is rewritten on each call, so no setting carries over from the
		// previous case.
		prefs().edit().putBoolean("useSosAlert", sos).putBoolean("useVigilanceAlert", vigilance)
				.putBoolean("useSosSpecific", specific).putString("sosStartTime", hhmm(start))
				.putString("sosEndTime", hhmm(end)).commit();
		Map<String, String> data = new HashMap<>();
		// The event code may be null, meaning the push has no code.
		data.put("event_code", code);
		return new PushNotification(context(), data).isAlertEnabled();
	}

	private static String hhmm(int minute) {
		// Adding 1440 before the modulo wraps negative minutes into the day: with m = 3, m - 10 =
		// -7 becomes 1433, formatted as "23 : 53".
		minute = (minute + 1440) % 1440;
		return String.format("%02d : %02d", minute / 60, minute % 60);
	}
}
