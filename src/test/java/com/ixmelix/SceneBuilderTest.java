package com.ixmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.ui.scene.SceneNotifications;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HubModel;

/** A new scene linked through SceneBuilder, reporting through the app's SceneNotifications. */
@RunWith(RobolectricTestRunner.class)
public class SceneBuilderTest {
	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	private static SceneDevice member(House house, String id, int group, int onLevel, boolean controller) {
		SceneDevice member = new SceneDevice(house.getDevice(id), onLevel, group);
		member.setController(controller);
		member.setResponder(!controller);
		return member;
	}

	private static boolean linked(HubModel.Device dev, boolean controller, int group, String other) {
		for (HubModel.Link link : dev.links)
			if (link.controller == controller && link.group == group && link.other.equals(other))
				return true;
		return false;
	}

	/** Starts the scene's builder on a screen, as the scene editor does; the flag is set when it reports finished. */
	private static boolean[] build(House house, Scene scene) {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		SceneBuilder builder = new SceneBuilder(house, scene);
		final boolean[] finished = new boolean[1];
		new SceneNotifications(screen, builder).setOnFinishListener(new SceneNotifications.OnFinishListener() {
			@Override
			public void onFinish(SceneNotifications notifications) {
				finished[0] = true;
			}
		});
		builder.start();
		return finished;
	}

	private static House connect() {
		House house = StandIns.login();
		assertEquals(ErrorCode.None, SmartLincManager.getInstance().connectToSmartLinc(house, true));
		// no new device is waiting to join while the hub is in linking mode
		StandIns.hub.model.waiting.clear();
		return house;
	}

	@Test
	public void newSceneLinksTheHubAndAKeypadButtonToADimmer() throws Exception {
		House house = connect();
		// a new scene as the scene editor makes it: keypad button C turns the lamp on at half
		Scene scene = house.addScene();
		scene.sceneName = "Movie";
		scene.group = 12;	// a free group of two digits, which the hub reads in hex
		scene.devices.add(member(house, "3C4D5E", 3, 255, true));
		scene.devices.add(member(house, "1A2B3C", 1, 0x80, false));

		final boolean[] finished = build(house, scene);
		// the builder posts its steps with delays: the main looper's clock keeps pace with the wall clock
		long end = System.currentTimeMillis() + 240000;
		while (!finished[0] && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(finished[0]);

		HubModel hub = StandIns.hub.model;
		assertTrue(linked(hub.device("1A2B3C"), false, scene.group, hub.hubId));
		assertTrue(linked(hub.device("1A2B3C"), false, 3, "3C4D5E"));
		assertTrue(linked(hub.device("3C4D5E"), true, 3, "1A2B3C"));
		assertEquals(scene.ID, house.getDevice("3C4D5E").getDeviceGroup(3).sceneID);
		assertEquals("Movie", StandIns.login().getSceneById(scene.ID).sceneName);

		// the scene runs from the keypad button and from the hub
		hub.broadcast("3C4D5E", 3, true);
		assertEquals(0x80, hub.device("1A2B3C").onLevel);
		assertTrue(SmartLincManager.getInstance().sendSceneCommand(house, scene, IxmelixCommand.TurnOff));
		assertEquals(0, hub.device("1A2B3C").onLevel);
	}

	@Test
	public void aNewSceneTheCloudRefusesIsShownAsNotSaved() throws Exception {
		House house = connect();
		Scene scene = house.addScene();
		scene.sceneName = "Movie";
		scene.group = 12;
		scene.devices.add(member(house, "1A2B3C", 1, 0x80, false));
		// the house was removed from the account on another phone
		StandIns.cloud.accounts.get(StandIns.USER).put("Houses", new JSONArray());
		final boolean[] finished = build(house, scene);
		StandIns.waitFor(() -> finished[0] || (ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Unknown house".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		assertFalse(finished[0]);
	}
}
