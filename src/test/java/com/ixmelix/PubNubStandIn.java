package com.ixmelix;

import com.ixmelix.IxmelixService.House;
import com.ixmelix.hub2.util.PubNubHelper;

import standin.PubNubServer;

/**
 * Starts the stand-ins of StandIns plus the PubNub stand-in, whose second-generation hub runs on
 * StandIns.hub's model; points PubNub's host at it (http.proxyHost/http.proxyPort) and makes the
 * seeded house a second-generation one.
 */
public final class PubNubStandIn {
	public static PubNubServer pubnub;

	private PubNubStandIn() {
	}

	public static void start() throws Exception {
		StandIns.start();
		// Port 0 takes a free port. The second-generation hub shares StandIns.hub's model, so both
		// hub kinds see the same devices.
		pubnub = PubNubServer.start(0, StandIns.hub);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(pubnub.port()));
		// This must follow StandIns.start(), which creates the cloud, and precede login, so the
		// app loads house 101 as hubType 2.
		StandIns.cloud.house(101).put("hubType", 2);
	}

	/** StandIns.login(), then waits until the app's PubNub client listens on the hub's reply channel. */
	public static House login() throws Exception {
		final House house = StandIns.login();
		StandIns.waitFor(() -> pubnub.joined(house.ixmelixHubID + "-cc-r"));
		return house;
	}

	public static void stop() throws Exception {
		PubNubHelper.shutDown();
		if (pubnub != null) {
			pubnub.stop();
			pubnub = null;
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		StandIns.stop();
	}
}
