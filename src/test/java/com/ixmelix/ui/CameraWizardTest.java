/*
 * Drives the add-camera wizard under Robolectric against a local HdCamera server and the StandIns
 * hub and cloud. setUp logs in, puts the phone on Wi-Fi, starts the camera with an empty admin
 * password, and points the "fos.discovery" property at the camera's port so the search screen
 * finds it. tearDown undoes each of these steps. The helper next follows each started intent into
 * a freshly built activity. With it, one test walks from search to camera screen, then checks the
 * camera's settings and the cloud's camera list.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.StandIns;
import com.ixmelix.camera.HDVideoStreamManagerTest;
import com.ixmelix.ixmelix3.R;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.HdCamera;

/** The add-camera wizard, from the search on the LAN to the camera in the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CameraWizardTest {
	/**
	 * Started anew in each setUp with port 0; every address the tests build takes the real port
	 * from hd.port().
	 */
	private HdCamera hd;
	/**
	 * Controller of the activity now in front; next replaces it, and tearDown destroys whichever
	 * one is left, if any.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		StandIns.login();
		HDVideoStreamManagerTest.phoneOnWifi();
		hd = HdCamera.start(0, "admin", "");	// as it leaves the factory
		// Sends the wizard's camera search to the local camera; cleared in tearDown so it cannot
		// carry over into another test.
		System.setProperty("fos.discovery", "127.0.0.1:" + hd.port());
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("fos.discovery");
		// Stays null when a failure comes before any activity is built.
		if (screen != null)
			screen.pause().stop().destroy();
		hd.stop();
		StandIns.stop();
	}

	/** Opens the screen the current one started last, as the system would, and pauses the current one. */
	private <T extends Activity> T next(Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each call advances exactly one
		// step, and the assert fails if the previous screen started a different activity.
		Intent intent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The old screen is paused and stopped but not destroyed, as when a new activity covers
		// it; only the last one is destroyed in tearDown.
		screen.pause().stop();
		ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
		screen = next;
		return next.get();
	}

	/** Waits for a screen that gives the restarting camera 10 s before it asks it again. */
	private static void waitLong(Callable<Boolean> condition) throws Exception {
		// Polling begins only after the full sleep, so each call costs at least 10 s.
		Thread.sleep(10000);
		StandIns.waitFor(condition);
	}

	@Test
	public void searchFindsTheCameraSavesWifiAndPasswordAndTheCameraIsCreatedInTheCloud() throws Exception {
		screen = Robolectric.buildActivity(WizardIpCamSearch.class).setup();
		final Activity search = screen.get();
		// The factory camera's blank password makes the search screen ask for a new one in a
		// LoginDialog.
		StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
		LoginDialog blankPassword = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) blankPassword.findViewById(R.id.login_pwd)).setText("hd5ecret");
		blankPassword.findViewById(R.id.ok_button).performClick();
		// The search screen finishes once the camera accepts the password, which then sits first
		// in the admin account's entry.
		StandIns.waitFor(() -> search.isFinishing());
		assertEquals("hd5ecret", hd.accounts.get("admin")[0]);

		WizardIpCamFound found = next(WizardIpCamFound.class);
		found.findViewById(R.id.btnWifi).performClick();
		WizardIpCamWifiPassword wifi = next(WizardIpCamWifiPassword.class);
		((EditText) wifi.findViewById(R.id.wifiPwd1)).setText("wifi-key-1");
		((EditText) wifi.findViewById(R.id.wifiPwd2)).setText("wifi-key-1");
		wifi.findViewById(R.id.btnNext).performClick();
		final WizardIpCamSaveInfo save = next(WizardIpCamSaveInfo.class);
		// peek leaves the started intent in place so the following next call can still take it.
		waitLong(() -> shadowOf(save).peekNextStartedActivity() != null);
		// By the time the save screen moves on, it has written the Wi-Fi network, key and UPnP
		// switch into the camera.
		assertEquals("HomeNet", hd.setting("wifi", "ssid"));
		assertEquals("wifi-key-1", hd.setting("wifi", "psk"));
		assertEquals("1", hd.setting("upnp", "isEnable"));

		WizardIpCamWifiPasswordSaved saved = next(WizardIpCamWifiPasswordSaved.class);
		saved.findViewById(R.id.btnNext).performClick();
		final WizardIpCamWifiConnect connect = next(WizardIpCamWifiConnect.class);
		waitLong(() -> shadowOf(connect).peekNextStartedActivity() != null);
		next(CameraActivity.class);
		// The array is read once and polled; the check expects exactly two entries and takes the
		// second as the camera the wizard created.
		final JSONArray cameras = StandIns.cloud.house(101).getJSONArray("CameraList");
		StandIns.waitFor(() -> cameras.length() == 2);
		JSONObject created = cameras.getJSONObject(1);
		// Credentials are stored as user:password, with the password typed into the dialog above.
		assertEquals("admin:hd5ecret", created.getString("Creds"));
		assertEquals(Camera.HIGH_DEF_VER, created.getInt("Model"));
		assertEquals("http://127.0.0.1:" + hd.port() + "/", created.getString("Url"));
	}

	@Test
	public void manualEntryWithoutAnAddressIsRefused() throws Exception {
		screen = Robolectric.buildActivity(WizardIpCameraManual.class).setup();
		Activity manual = screen.get();
		((EditText) manual.findViewById(R.id.portField)).setText("8090");
		// With only a port filled in, Next starts nothing and shows an alert instead.
		manual.findViewById(R.id.btnNext).performClick();
		assertNull(shadowOf(manual).getNextStartedActivity());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) manual.findViewById(R.id.addressField)).setText("127.0.0.1");
		manual.findViewById(R.id.btnNext).performClick();
		// The refused first click started nothing, so this intent is the one from the second
		// click.
		Intent next = shadowOf(manual).getNextStartedActivity();
		assertEquals(WizardIpCamWifiPassword.class.getName(), next.getComponent().getClassName());
		// The manual flag defaults to false here, so a missing extra fails; the chosen port
		// travels inside the parcelled Camera.
		assertTrue(next.getBooleanExtra("manual", false));
		assertEquals(8090, ((Camera) next.getParcelableExtra("camera")).port);
	}
}
