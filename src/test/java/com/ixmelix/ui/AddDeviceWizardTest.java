/*
 * Walks the add-device wizard screen by screen under Robolectric, against the hub and cloud
 * servers from StandIns. Each step clicks a button; next() then polls the shadow for the activity
 * that step started, checks its class and builds it from that intent. The started field keeps that
 * intent, so tests can read its extras or hand a child screen's result back through receiveResult.
 * Assertions check the hub's links and the DeviceList of cloud house 101. Other tests start a
 * single wizard screen with devtype and devid extras to reach a failure path: a stopped hub, a
 * device missing from the cloud, a device that never joins, or a countdown that runs out.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmelix.StandIns;
import com.ixmelix.ixmelix3.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenuItem;

import standin.HubModel;
import standin.HubServer;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceWizardTest {
	/**
	 * Intent that next() found last; receiveResult needs it to pair a child screen's result with
	 * the request that opened it.
	 */
	private Intent started;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		StandIns.login();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	/**
	 * Waits (up to a minute: the link screens poll the hub for a while) for the screen the activity
	 * opens next, checks which it is and shows it.
	 */
	private <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// getNextStartedActivity removes the intent it returns, so it is read once per pass;
		// idling the main looper runs posted work, and the sleep lets the servers' threads answer.
		while ((started = shadowOf(from).getNextStartedActivity()) == null) {
			// Once the minute is over the assertion fails instead of letting the loop spin
			// forever.
			assertTrue("no screen after " + from.getClass().getSimpleName(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// Building from the started intent hands the new screen the extras the previous screen put
		// in.
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	private static JSONObject cloudDevice(String iid) throws Exception {
		// Linear search of house 101's DeviceList by IxmelixID; returns null when no entry
		// matches.
		JSONArray list = StandIns.cloud.house(101).getJSONArray("DeviceList");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("IxmelixID").equals(iid))
				return list.getJSONObject(i);
		return null;
	}

	private static boolean hubLinkedTo(String iid) {
		// True when any hub link names the device as its other end, whatever its role or group.
		for (HubModel.Link l : StandIns.hub.model.links)
			if (l.other.equals(iid))
				return true;
		return false;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void addDimmer() throws Exception {
		WizardAddDevice add = Robolectric.buildActivity(WizardAddDevice.class).setup().get();
		add.findViewById(R.id.addWiredIn).performClick();
		WizardAddDeviceIntro intro = next(add, WizardAddDeviceIntro.class);
		intro.findViewById(R.id.btnNext).performClick();
		WizardAddDeviceLink link = next(intro, WizardAddDeviceLink.class);
		// No click leaves the link screen: it opens the signal test by itself once the device
		// joins.
		WizardSignalTest test = next(link, WizardSignalTest.class);
		assertTrue(hubLinkedTo("7A8B9C"));
		assertEquals(1, cloudDevice("7A8B9C").getInt("DevCat"));

		EditDevice edit = next(test, EditDevice.class);
		// The count is read only after EditDevice opened, so the test ran all 10 rounds by then.
		assertEquals("Signal test 10 of 10", text(test, R.id.testCount));
		edit.findViewById(R.id.nameRow).performClick();
		EditDeviceName name = next(edit, EditDeviceName.class);
		((EditText) name.findViewById(R.id.valueField)).setText("Porch Light");
		name.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemSave));
		// Robolectric does not deliver a finished child's result to its parent, so the name
		// screen's result code and intent are passed to edit by hand, paired with the intent that
		// opened it.
		shadowOf(edit).receiveResult(started, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
		// The rename reaches the cloud after the save returns, so the test waits for the new name.
		StandIns.waitFor(() -> "Porch Light".equals(cloudDevice("7A8B9C").getString("DeviceName")));

		edit.findViewById(R.id.btnNext).performClick();
		WizardAddDeviceWithAlertsDisabledSuccess done = next(edit, WizardAddDeviceWithAlertsDisabledSuccess.class);
		done.findViewById(R.id.btnNext).performClick();
		WizardCongrats congrats = next(done, WizardCongrats.class);
		assertEquals("Porch Light was added to your home.", text(congrats, R.id.bodyText));
	}

	@Test
	public void addOpenCloseSensorWithAlerts() throws Exception {
		StandIns.hub.model.waiting.remove(0);	// the dimmer stays away, the open/close sensor joins
		WizardAddDevice add = Robolectric.buildActivity(WizardAddDevice.class).setup().get();
		add.findViewById(R.id.addSensor).performClick();
		WizardAddSensorDevice sensors = next(add, WizardAddSensorDevice.class);
		sensors.findViewById(R.id.addOpenCloseSensor).performClick();
		WizardAddDeviceIntro intro = next(sensors, WizardAddDeviceIntro.class);
		intro.findViewById(R.id.btnNext).performClick();
		WizardAddDeviceLink link = next(intro, WizardAddDeviceLink.class);
		WizardSignalTest test = next(link, WizardSignalTest.class);
		EditDevice edit = next(test, EditDevice.class);
		assertTrue(hubLinkedTo("8B9CAD"));
		assertNotNull(cloudDevice("8B9CAD"));

		edit.findViewById(R.id.btnNext).performClick();
		WizardAddSensorSuccess success = next(edit, WizardAddSensorSuccess.class);
		success.findViewById(R.id.emailRow).performClick();
		// The email and name rows are checked only for the screen they start; those screens are
		// not run, and reading each intent removes it so the next click is checked alone.
		assertEquals(EditEmail.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
		success.findViewById(R.id.nameRow).performClick();
		assertEquals(EditDeviceName.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
		success.findViewById(R.id.btnNext).performClick();
		WizardAlertTest alertTest = next(success, WizardAlertTest.class);
		// By the time the alert test screen opens, the sensor's alerts are already in the cloud,
		// three of them in this order.
		JSONArray alerts = cloudDevice("8B9CAD").getJSONArray("AlertList");
		String states = "";
		for (int i = 0; i < alerts.length(); i++)
			states += alerts.getJSONObject(i).getString("DeviceState") + " ";
		assertEquals("1101 1301 1102 ", states);
		// Only the first alert is checked for the logged-in user.
		assertTrue(alerts.getJSONObject(0).toString().contains(StandIns.USER));

		alertTest.findViewById(R.id.btnNext).performClick();
		WizardAddDoorSensorSuccessVideo video = next(alertTest, WizardAddDoorSensorSuccessVideo.class);
		video.findViewById(R.id.btnSkip).performClick();
		next(video, WizardCongrats.class);
	}

	@Test
	public void aDoorSensorRenamedOnItsLastStepKeepsTheName() throws Exception {
		// Starting the last step directly with devtype 2 and a devid already in house 101 skips
		// linking.
		WizardAddDoorSensorSuccess success = Robolectric.buildActivity(WizardAddDoorSensorSuccess.class,
				new Intent().putExtra("devtype", 2).putExtra("devid", "4D5E6F")).setup().get();
		success.findViewById(R.id.nameRow).performClick();
		EditDeviceName name = next(success, EditDeviceName.class);
		((EditText) name.findViewById(R.id.valueField)).setText("Back Door");
		name.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemSave));
		shadowOf(success).receiveResult(started, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
		success.findViewById(R.id.btnNext).performClick();
		next(success, WizardAddDoorSensorSuccessVideo.class);
		// The new name reaches the next screen as its "name" extra and is also saved in the cloud.
		assertEquals("Back Door", started.getStringExtra("name"));
		assertEquals("Back Door", cloudDevice("4D5E6F").getString("DeviceName"));
	}

	@Test
	public void aDoorSensorsAlertsWaitOnTheirStepForTheHub() throws Exception {
		WizardAddDoorSensorSuccess success = Robolectric.buildActivity(WizardAddDoorSensorSuccess.class,
				new Intent().putExtra("devtype", 2).putExtra("devid", "4D5E6F")).setup().get();
		// The port is kept so that a new hub server can come back on the address the app already
		// uses.
		int port = StandIns.hub.port();
		StandIns.hub.stop();
		success.findViewById(R.id.btnNext).performClick();
		Screens.waitForMessage("Cannot connect to Hub.");
		// With the hub down, Next shows a message and opens no screen; a second click after the
		// hub returns moves on.
		assertNull(shadowOf(success).getNextStartedActivity());

		StandIns.hub = HubServer.start(port);
		success.findViewById(R.id.btnNext).performClick();
		next(success, WizardAddDoorSensorSuccessVideo.class);
	}

	@Test
	public void leakAlertsTheCloudRefusesKeepTheWizardOnItsStep() throws Exception {
		// the sensor was removed from the account on another phone
		JSONArray list = StandIns.cloud.house(101).getJSONArray("DeviceList");
		// Counts down so that removing an entry does not shift entries not yet checked.
		for (int i = list.length() - 1; i >= 0; i--)
			if (list.getJSONObject(i).getString("IxmelixID").equals("5E6F70"))
				list.remove(i);
		WizardAddSensorSuccess success = Robolectric.buildActivity(WizardAddSensorSuccess.class,
				new Intent().putExtra("devtype", 1).putExtra("devid", "5E6F70")).setup().get();
		success.findViewById(R.id.btnNext).performClick();
		Screens.waitForMessage("Unknown device");
		// The cloud's refusal shows as a message and the wizard starts no screen.
		assertNull(shadowOf(success).getNextStartedActivity());
	}

	@Test
	public void sensorThatNeverJoinsIsNotFound() throws Exception {
		StandIns.hub.model.waiting.clear();	// the link screen gives up after 40 polls of the hub's buffer
		WizardAddDeviceLink link = Robolectric.buildActivity(WizardAddDeviceLink.class,
				new Intent().putExtra("devtype", 5)).setup().get();
		// next() allows up to a minute, time for the link screen to give up.
		WizardSignalTestFailed failed = next(link, WizardSignalTestFailed.class);
		// With notFound set, Try again is hidden while reposition, extender and help stay on
		// offer.
		assertTrue(started.getBooleanExtra("notFound", false));
		assertEquals(View.GONE, failed.findViewById(R.id.btnTryAgain).getVisibility());
		// The failed screen stays the one clicked; next() consumes each click's intent before the
		// next click.
		failed.findViewById(R.id.btnRepostion).performClick();
		next(failed, WizardReposition.class);
		failed.findViewById(R.id.btnAddExtender).performClick();
		next(failed, WizardAddExtender.class);
		failed.findViewById(R.id.btnHelp).performClick();
		next(failed, WebViewer.class);

		// a wired-in dimmer is offered to try again in place of moving it
		failed = Robolectric.buildActivity(WizardSignalTestFailed.class, new Intent().putExtra("devtype", 7)).setup().get();
		assertEquals(View.GONE, failed.findViewById(R.id.btnRepostion).getVisibility());
		failed.findViewById(R.id.btnTryAgain).performClick();
		next(failed, WizardAddDeviceIntro.class);
		// Try again goes back to the intro and carries devtype 7 along.
		assertEquals(7, started.getIntExtra("devtype", 0));
	}

	/** The intro's four-minute countdown runs on the looper's clock, as does the time it measures. */
	@Test
	@Config(instrumentedPackages = "com.ixmelix.ui.WizardAddDeviceIntro")
	public void smokeBridgeThatNeverJoinsTimesOut() throws Exception {
		StandIns.hub.model.waiting.clear();
		WizardAddDeviceIntro intro = Robolectric.buildActivity(WizardAddDeviceIntro.class,
				new Intent().putExtra("devtype", 3)).setup().get();
		// Each poll moves the looper clock ten seconds, so the four-minute countdown runs out
		// after about 24 polls (240 s / 10 s) rather than four real minutes.
		StandIns.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Timeout", shadowOf(timeout).getTitle().toString());
		// Confirming the timeout dialog finishes the intro; idle() runs the work the click posted.
		timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(intro.isFinishing());
	}

	@Test
	public void linkingWithoutHubFails() throws Exception {
		// With the hub stopped before the intro starts, linking fails and the intro opens the
		// link-failed screen without a click.
		StandIns.hub.stop();
		WizardAddDeviceIntro intro = Robolectric.buildActivity(WizardAddDeviceIntro.class,
				new Intent().putExtra("devtype", 3)).setup().get();
		WizardAddDeviceLinkFailed failed = next(intro, WizardAddDeviceLinkFailed.class);
		failed.findViewById(R.id.btnNext).performClick();
		next(failed, WizardSignalTestFailed.class);
		// devtype 3 is carried through both failure screens.
		assertEquals(3, started.getIntExtra("devtype", 0));
	}
}
