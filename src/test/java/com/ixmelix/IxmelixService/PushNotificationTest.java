/*
 * Drives push messages through the app's own receiver and intent service and checks that logging
 * in registers a push handle with the cloud. The deliver helper sets the PNS_ENABLED preference
 * and then hands GcmBroadcastReceiver a GCM-style intent. It runs the service the receiver started
 * and returns every notification that was posted. The cloud's account data is read under its lock.
 */
package com.ixmelix.IxmelixService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ixmelix.StandIns;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.LoginActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	/**
	 * Returns null until the app has registered, because optJSONArray gives null for a missing
	 * key.
	 */
	private static JSONArray cloudHandles() throws Exception {
		synchronized (StandIns.cloud) {
			return StandIns.cloud.accounts.get(StandIns.USER).optJSONArray("PnsHandles");
		}
	}

	/** Delivers a push message as the GCM service does and lets GcmIntentService handle it. */
	private List<Notification> deliver(boolean pnsEnabled, String msg) {
		// commit writes the preference at once, so the service reads the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PNS_ENABLED", pnsEnabled).commit();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("msg", msg).putExtra("device_name", "Front Door").putExtra("house_id", "101");
		new GcmBroadcastReceiver().onReceive(app, message);
		// The receiver must have started a service, and this takes the intent it used.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// Creates the service and runs its intent handling on this thread, so any notification is
		// posted before the next line.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void loginRegistersPushToken() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(StandIns.USER);
		((EditText) login.findViewById(R.id.password)).setText(StandIns.PASSWORD);
		// Registration runs in the background, so waitFor turns the main looper until the cloud
		// holds exactly one handle.
		login.findViewById(R.id.btnLogin).performClick();
		StandIns.waitFor(() -> cloudHandles() != null && cloudHandles().length() == 1);
		// Asking a new GCM instance for its registration gives the ID to compare with the handle
		// the app sent.
		GCM gcm = new GCM();
		gcm.RegisterGCM(app);
		JSONObject handle = cloudHandles().getJSONObject(0);
		assertEquals(gcm.GetRegistrationId(), handle.getString("handle"));
		assertEquals("gcm", handle.getString("pns_type"));
	}

	@Test
	public void alertMessageShowsNotification() throws Exception {
		List<Notification> shown = deliver(true, "Front Door opened");
		assertEquals(1, shown.size());
		assertEquals("Front Door opened", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void noNotificationWhenTurnedOff() throws Exception {
		// With PNS_ENABLED false, the same message posts no notification.
		assertTrue(deliver(false, "Front Door opened").isEmpty());
	}
}
