/*
 * Exercises EditHouse and the screens its rows open, checking that each change reaches the hub
 * server and house 101 in the cloud from StandIns. setUp logs in, builds EditHouse and waits until
 * its mask field is filled from the hub. open() clicks a row and builds the screen it started;
 * save() types a value, presses Save and waits for that screen to finish. Tests then read the
 * hub's and the cloud's fields directly. Other tests cover DST, a room the cloud refuses, the
 * location screen and the about and device help screens.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmelix.CommException;
import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.StandIns;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.location.EditHubLocation;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CameraServer;

@RunWith(RobolectricTestRunner.class)
public class HouseSettingsTest {
	/**
	 * The logged-in house; tests use its IP, port and authentication after a save, which shows the
	 * app updated this same object.
	 */
	private House house;
	private EditHouse editHouse;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		house = StandIns.login();
		editHouse = Robolectric.buildActivity(EditHouse.class).setup().get();
		// The mask is filled in only once the hub answers, after setup has returned, hence the
		// wait.
		StandIns.waitFor(() -> "255.0.0.0".equals(((TextView) editHouse.findViewById(R.id.maskField)).getText().toString()));
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	/** Clicks a row of EditHouse and runs the screen it opens (built from the intent it started). */
	private <T extends Activity> T open(int row, Class<T> screen) {
		editHouse.findViewById(row).performClick();
		// getNextStartedActivity removes the intent, so each open() sees only the screen its own
		// click started.
		Intent started = shadowOf(editHouse).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	private static void save(final Activity screen, int field, String value) throws Exception {
		((EditText) screen.findViewById(field)).setText(value);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemSave));
		// The asserts after save() read the hub and the cloud, so the screen must have finished
		// first.
		StandIns.waitFor(() -> screen.isFinishing());
	}

	@Test
	public void renameHouseAndChangePortGoToHubAndCloud() throws Exception {
		save(open(R.id.nameRow, EditHouseName.class), R.id.nameField, "Beach House");
		assertEquals("Beach House", StandIns.hub.houseName);
		assertEquals("Beach House", StandIns.cloud.house(101).getString("HouseName"));

		// A free port lets the hub rebind on it for real.
		int port = CameraServer.freePort();
		save(open(R.id.portRow, EditHousePort.class), R.id.portField, "" + port);
		assertEquals(port, StandIns.hub.networkPort);
		assertEquals(port, StandIns.cloud.house(101).getInt("Port"));
		// the hub now answers on its new port
		assertTrue(SmartLincManager.getSmartLincPage(house.IP, house.port, house.authentication, "config.htm", 1, 5000).contains("" + port));
	}

	@Test
	public void aHubReachedFromOutsideIsGivenItsLocalAddress() throws Exception {
		house.Local_IP = "192.168.1.20";	// the phone reaches the hub from outside its network
		save(open(R.id.portRow, EditHousePort.class), R.id.portField, "" + CameraServer.freePort());
		// EditHousePort sends the house's Local_IP along with the port, so the hub keeps that
		// address rather than the one the phone reaches it by.
		assertEquals("192.168.1.20", StandIns.hub.ip);
		final boolean dhcp = StandIns.hub.dhcp;
		editHouse.findViewById(R.id.btnDHCP).performClick();
		// The DHCP button also sends the network setting; the wait ends once the hub's flag flips,
		// and the hub's address must still be the local one.
		StandIns.waitFor(() -> StandIns.hub.dhcp != dhcp);
		assertEquals("192.168.1.20", StandIns.hub.ip);
	}

	@Test
	public void hubUserNameThenPasswordAreTakenByTheHubWhichRefusesTheOldOnes() throws Exception {
		// Kept to show afterwards that the hub refuses the old login.
		String oldAuth = house.authentication;
		save(open(R.id.hubUsernameRow, EditHubUsername.class), R.id.usernameField, "porch");
		// The password is changed after the user name, so its save goes to a hub that already has
		// the new user name.
		save(open(R.id.hubPasswordRow, EditHubPassword.class), R.id.passField, "Sand5tone");

		assertEquals("porch", StandIns.hub.user);
		assertEquals("Sand5tone", StandIns.hub.password);
		assertEquals("porch", StandIns.cloud.house(101).getString("HubUserName"));
		assertEquals("Sand5tone", StandIns.cloud.house(101).getString("HubPassword"));
		try {
			SmartLincManager.getSmartLincPage(house.IP, house.port, oldAuth, "config.htm", 1, 5000);
			fail("the hub still takes the old user and password");
		} catch (CommException e) {
			// A refused login comes back as CommException carrying ErrorCode.Unauthorized, not as
			// a page.
			assertEquals(ErrorCode.Unauthorized, e.getError());
		}
		// The new login does fetch the hub's config page.
		assertTrue(SmartLincManager.getSmartLincPage(house.IP, house.port, house.authentication, "config.htm", 1, 5000).contains("Edit IP"));
	}

	@Test
	public void locationSetsSunTimesOnTheHub() throws Exception {
		EditHubLocation location = open(R.id.locationRow, EditHubLocation.class);
		((EditText) location.findViewById(R.id.latitudeField)).setText("59.91");
		((EditText) location.findViewById(R.id.longitudeField)).setText("10.75");
		save(location, R.id.cityField, "Oslo");
		// EditHubLocation was opened for a result, so its intent comes from
		// getNextStartedActivityForResult and its result is handed to EditHouse by hand; EditHouse
		// then sends the location to the hub.
		shadowOf(editHouse).receiveResult(shadowOf(editHouse).getNextStartedActivityForResult().intent,
				shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());

		StandIns.waitFor(() -> "Oslo".equals(StandIns.hub.city));
		// far north: June's sunrise comes hours before December's (in Irvine about one hour)
		SimpleDateFormat clock = new SimpleDateFormat("hh:mma", Locale.US);
		// sunrise holds one time per month: index 5 is June and 11 December. The assert needs a
		// gap over 3 h, that is 10,800,000 ms.
		long june = clock.parse(StandIns.hub.model.sunrise[5]).getTime();
		long december = clock.parse(StandIns.hub.model.sunrise[11]).getTime();
		assertTrue(december - june > 3 * 3600000L);
	}

	@Test
	public void dstSwitchIsSavedToTheCloud() throws Exception {
		// The cloud house starts with DST on; one click turns it off in the cloud and in the House
		// object.
		assertTrue(StandIns.cloud.house(101).getBoolean("DaylightSavings"));
		editHouse.findViewById(R.id.btnDST).performClick();
		StandIns.waitFor(() -> !StandIns.cloud.house(101).getBoolean("DaylightSavings"));
		assertFalse(house.daylightSavings);
	}

	@Test
	public void aNewRoomTheCloudRefusesIsNotTakenAsSaved() throws Exception {
		// the house was removed from the account on another phone
		StandIns.cloud.accounts.get(StandIns.USER).put("Houses", new JSONArray());
		EditRoom room = Robolectric.buildActivity(EditRoom.class).setup().get();
		// The item at index rooms.size() is the one after the last room, the New room entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(house.rooms.size());	// New room
		room.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemSave));
		Screens.waitForMessage("Unknown house");
		// The refusal shows as a message and the room screen stays open.
		assertFalse(room.isFinishing());
	}

	/** DeviceHelp as the device's edit screen opens it. */
	private static DeviceHelp openDeviceHelp(String iid) {
		// EditDevice is built with the device's iid as its extra, and DeviceHelp from the intent
		// its help row starts.
		EditDevice device = Robolectric.buildActivity(EditDevice.class, new Intent().putExtra("iid", iid)).setup().get();
		device.findViewById(R.id.helpRow).performClick();
		return Robolectric.buildActivity(DeviceHelp.class, shadowOf(device).getNextStartedActivity()).setup().get();
	}

	@Test
	public void aboutAndDeviceHelpScreensOpen() throws Exception {
		EditGeneral general = Robolectric.buildActivity(EditGeneral.class).setup().get();
		general.findViewById(R.id.aboutRow).performClick();
		EditAbout about = Robolectric.buildActivity(EditAbout.class, shadowOf(general).getNextStartedActivity()).setup().get();
		// The OS field is only checked as non-empty.
		assertTrue(((TextView) about.findViewById(R.id.osField)).getText().length() > 0);
		about.findViewById(R.id.helpRow).performClick();
		Intent help = shadowOf(about).getNextStartedActivity();
		assertEquals(about.getString(R.string.help_url), help.getStringExtra("url"));
		WebViewer viewer = Robolectric.buildActivity(WebViewer.class, help).setup().get();
		assertEquals(about.getString(R.string.appHelp), viewer.getTitle());

		// 5E6F70 is the leak sensor in house 101; its header, guide, manual and video links are
		// checked in turn.
		DeviceHelp leak = openDeviceHelp("5E6F70");
		assertEquals("Water Heater Leak", ((TextView) leak.findViewById(R.id.header)).getText().toString());
		leak.findViewById(R.id.guideRow).performClick();
		Intent guide = shadowOf(leak).getNextStartedActivity();
		assertEquals(DeviceQuickStartGuide.class.getName(), guide.getComponent().getClassName());
		assertTrue(guide.getStringExtra("url").endsWith("leakdocs.html#qsg"));
		Robolectric.buildActivity(DeviceQuickStartGuide.class, guide).setup();
		leak.findViewById(R.id.manualRow).performClick();
		assertTrue(shadowOf(leak).getNextStartedActivity().getStringExtra("url").endsWith("leakdocs.html#manual"));
		leak.findViewById(R.id.videoRow).performClick();
		DeviceHelpVideoList videos = Robolectric.buildActivity(DeviceHelpVideoList.class, shadowOf(leak).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) videos.findViewById(R.id.video7Label)).getText().toString().endsWith("MultiUnlink"));
		// Row 8 of the video list is hidden for this device.
		assertFalse(videos.findViewById(R.id.video8Row).isShown());

		// a type with no help yet (the open/close sensor) says so and opens nothing
		DeviceHelp door = openDeviceHelp("4D5E6F");
		door.findViewById(R.id.guideRow).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		// assertEquals with null passes only when the click started no activity.
		assertEquals(null, shadowOf(door).getNextStartedActivity());
	}
}
