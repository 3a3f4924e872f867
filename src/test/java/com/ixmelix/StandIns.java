package com.ixmelix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.CloudServer;
import standin.HubServer;

/**
 * Starts fresh cloud and hub stand-ins on 127.0.0.1 for a test, points the app at them and clears
 * the app's account; logs in through the app's own cloud load.
 */
public final class StandIns {
	public static final String USER = "owner@example.com";
	public static final String PASSWORD = "owner5ecret";

	public static HubServer hub;
	public static CloudServer cloud;

	private StandIns() {
	}

	public static void start() throws Exception {
		// Stops any servers left by a test that failed before its tearDown.
		stop();
		hub = HubServer.start(0);
		// The cloud gets the hub's port, so the house it serves points at this hub.
		cloud = CloudServer.start(0, hub.port());
		System.setProperty("ixmelix.webServiceURL", cloud.url());
		// Account and SmartLincManager are singletons that outlive a test, so they are reset here.
		Account.getInstance().houses.clear();
		Account.getInstance().credentials = null;
		Account.getInstance().keepLoggedIn = false;
		// Reports the network as up.
		SmartLincManager.getInstance().setConnectivityStatus(true);
	}

	public static void stop() throws Exception {
		if (hub != null) {
			hub.stop();
			hub = null;
		}
		if (cloud != null) {
			cloud.stop();
			cloud = null;
		}
	}

	/** Loads the seeded account from the cloud stand-in and returns its house. */
	public static House login() {
		assertEquals(ErrorCode.None, TheApp.getInstance().loadSettingsFromCloud(USER, PASSWORD, true));
		return Account.getInstance().getHouse(null);
	}

	/**
	 * Runs the main looper until the condition holds, letting its clock keep pace with real time so
	 * that the results background tasks post there, and the screens' delayed posts and timers, run
	 * as they would on a device.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after one minute of real time.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			// Advances the looper's clock by the same 20 ms just slept.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
