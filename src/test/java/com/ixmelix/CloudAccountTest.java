/*
 * Logs in to the local cloud server that StandIns starts and checks the account the app builds
 * from it: one house with its hub credentials, devices, alerts, scenes, rooms and cameras. It also
 * checks the error codes for a wrong password and for an address where nothing listens. Finally it
 * saves edits back through SaveWebDataItemTask and DeleteTask and logs in again to read the
 * cloud's copy. Each test gets fresh servers and an emptied account from setUp.
 */
package com.ixmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.DeleteTask;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Room;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.Scene;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in to the cloud stand-in, loading the account and saving changes back. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
	@Before
	public void setUp() throws Exception {
		// Stops any earlier servers, starts a new hub and cloud on free ports, points
		// ixmelix.webServiceURL at the cloud and clears the shared Account.
		StandIns.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	@Test
	public void logInLoadsHousesDevicesScenesRoomsCamerasAndAlerts() {
		// StandIns.login fails the test unless the load returns ErrorCode.None, then returns the
		// account's default house.
		House house = StandIns.login();
		assertEquals(1, Account.getInstance().houses.size());
		assertEquals("Home", house.houseName);
		assertEquals("0A0B0C", house.ixmelixHubID);
		// The house must hold the same authentication value that SmartLincManager builds from the
		// hub's user name and password.
		assertEquals(SmartLincManager.createAuthentication("hubuser", "hub5ecret"), house.authentication);
		assertEquals("Pat", Account.getInstance().customerInfo.firstName);
		assertEquals(6, house.devices.size());
		assertEquals("Living Room Lamp", house.getDevice("1A2B3C").deviceName);
		assertEquals(2, house.getDevice("4D5E6F").alerts.size());
		Scene evening = house.getSceneById(401);
		assertEquals("Evening", evening.sceneName);
		assertEquals(20, evening.group);
		assertEquals(3, evening.devices.size());
		assertEquals(3, house.rooms.size());
		assertEquals(201, house.getFavoritesRoom().ID);
		assertEquals(3, house.getRoomById(202).devices.size());
		assertEquals(1, house.cameras.size());
		assertEquals("Porch Camera", house.cameras.get(0).cameraName);
	}

	@Test
	public void wrongPasswordIsInvalidLoginAndNoServiceIsNoConnectivity() throws Exception {
		// A refused login leaves credentials in the account but with an empty password.
		assertEquals(ErrorCode.InvalidLogin, TheApp.getInstance().loadSettingsFromCloud(StandIns.USER, "wrong", false));
		assertEquals("", Account.getInstance().credentials.password);

		// Binding port 0 picks a free port and closing the socket frees it again, so nothing
		// listens at the address built from it and the connection fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("ixmelix.webServiceURL", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		assertEquals(ErrorCode.NoConnectivity, TheApp.getInstance().loadSettingsFromCloud(StandIns.USER, StandIns.PASSWORD, false));
	}

	@Test
	public void editedDeviceSceneAndRoomAreSavedToTheCloudAndReadBack() throws Exception {
		House house = StandIns.login();
		Device lamp = house.getDevice("1A2B3C");
		lamp.deviceName = "Reading Lamp";
		house.getSceneById(401).sceneName = "Late Evening";
		Room kitchen = house.getRoomById(203);
		kitchen.roomName = "Galley";
		kitchen.devices.add(lamp);
		Room den = house.addRoom();
		den.roomName = "Den";
		// The task takes any number of items, and a null result within 20 seconds means every save
		// succeeded.
		assertNull(new SaveWebDataItemTask().execute(lamp, house.getSceneById(401), kitchen, den).get(20, TimeUnit.SECONDS));
		// The save must give the new room an ID, which the reload below uses to find it.
		assertTrue(den.ID > 0);

		// Logging in again rebuilds the house from the cloud, so the checks below read what was
		// stored there, not the edited objects.
		house = StandIns.login();
		assertEquals("Reading Lamp", house.getDevice("1A2B3C").deviceName);
		assertEquals("Late Evening", house.getSceneById(401).sceneName);
		assertEquals("Galley", house.getRoomById(203).roomName);
		assertTrue(house.getRoomById(203).devices.contains(house.getDevice("1A2B3C")));
		assertEquals("Den", house.getRoomById(den.ID).roomName);

		assertNull(new DeleteTask().execute(house.getRoomById(den.ID)).get(20, TimeUnit.SECONDS));
		// After the delete, the reloaded house has no room with that ID.
		assertNull(StandIns.login().getRoomById(den.ID));
	}
}
