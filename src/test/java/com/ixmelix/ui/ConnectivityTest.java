/*
 * Checks that losing the hub sends the landing screen to the connectivity screen with reconnect
 * false and the hub-unreachable message. The hub is stopped after login, and a direct connect
 * attempt must fail before the landing screen reacts.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.StandIns;
import com.ixmelix.ixmelix3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	@Test
	public void losingHubOpensConnectivityScreen() throws Exception {
		House house = StandIns.login();
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		// Takes the landing screen's first start out of the queue, so the intent read later can
		// only come from the lost hub.
		assertEquals(LoginActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
		StandIns.hub.stop();
		assertFalse(ErrorCode.None == SmartLincManager.getInstance().connectToSmartLinc(house));
		// Runs the tasks queued on the main looper, so work the failed connection posted there
		// happens before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(landing).getNextStartedActivity();
		assertEquals(ConnectivityActivity.class.getName(), started.getComponent().getClassName());
		// Default true, so a missing extra fails the check.
		assertFalse(started.getBooleanExtra("reconnect", true));
		ConnectivityActivity screen = Robolectric.buildActivity(ConnectivityActivity.class, started).setup().get();
		assertEquals(screen.getString(R.string.hubUnreachable),
				((TextView) screen.findViewById(R.id.connectivityMessage)).getText().toString());
	}
}
