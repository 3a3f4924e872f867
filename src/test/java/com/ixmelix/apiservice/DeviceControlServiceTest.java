/*
 * Drives DeviceControlService through its Messenger interface, as a bound client app would.
 * register() binds the service, builds a reply Messenger on the main looper and sends the register
 * message. Each test then sends command messages and waits until the replies list grows by one
 * before checking the reply code and the hub device's onLevel. Replies are checked by position:
 * the register reply is at index 0 and each later command adds the next one. PubNubStandIn is
 * started before each test and stopped after it.
 */
package com.ixmelix.apiservice;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ixmelix.PubNubStandIn;
import com.ixmelix.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HubModel;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlServiceTest {
	/**
	 * Copies of every reply, in the order the client handler got them; Message.obtain copies each
	 * one because the looper recycles the original once handleMessage returns.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	private Messenger api;
	private Messenger client;

	@Before
	public void setUp() throws Exception {
		PubNubStandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		PubNubStandIn.stop();
	}

	@Test
	public void aBoundClientTurnsADeviceOnAndDimsIt() throws Exception {
		PubNubStandIn.login();
		register();
		assertEquals(IxmelixApiCommandFactory.MSG_RESPONSE_SUCCESS, replies.get(0).what);
		send(api, IxmelixApiCommandFactory.makeTurnOnCommandMsg("lights", "1A2B3C"), client);
		final HubModel.Device lamp = StandIns.hub.device("1A2B3C");
		StandIns.waitFor(() -> replies.size() == 2);
		assertEquals(IxmelixApiCommandFactory.MSG_RESPONSE_SUCCESS, replies.get(1).what);
		assertEquals(255, lamp.onLevel);

		send(api, IxmelixApiCommandFactory.makeDimToCommandMsg("lights", "1A2B3C", 128), client);
		StandIns.waitFor(() -> replies.size() == 3);
		assertEquals(IxmelixApiCommandFactory.MSG_RESPONSE_SUCCESS, replies.get(2).what);
		assertEquals(128, lamp.onLevel);

		send(api, IxmelixApiCommandFactory.makeLockCommandMsg("lights", "1A2B3C"), client);
		StandIns.waitFor(() -> replies.size() == 4);
		// The lock command leaves the lamp at level 255, up from the 128 it was dimmed to.
		assertEquals(255, lamp.onLevel);
	}

	@Test
	public void aCommandWithoutADeviceIsRefusedAndTheNextOneStillRuns() throws Exception {
		PubNubStandIn.login();
		register();
		// A turn-on with a null device id is sent first; the reply after it must be an error, and
		// the next command must still succeed.
		send(api, IxmelixApiCommandFactory.makeTurnOnCommandMsg("lights", null), client);
		StandIns.waitFor(() -> replies.size() == 2);
		assertEquals(IxmelixApiCommandFactory.MSG_RESPONSE_ERROR, replies.get(1).what);
		send(api, IxmelixApiCommandFactory.makeTurnOnCommandMsg("lights", "1A2B3C"), client);
		StandIns.waitFor(() -> replies.size() == 3);
		assertEquals(IxmelixApiCommandFactory.MSG_RESPONSE_SUCCESS, replies.get(2).what);
		assertEquals(255, StandIns.hub.device("1A2B3C").onLevel);
	}

	/** Binds to the service and registers the client "lights"; commands go once the service's command thread runs. */
	private void register() throws Exception {
		Intent intent = new Intent();
		final DeviceControlService service = Robolectric.buildService(DeviceControlService.class, intent).create().get();
		api = new Messenger(service.onBind(intent));
		client = new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				replies.add(Message.obtain(msg));
			}
		});
		send(api, IxmelixApiCommandFactory.makeRegisterCommandMsg("lights", "key"), client);
		// The wait also covers the command thread's handler, so later sends are not made before
		// that thread can take them.
		StandIns.waitFor(() -> replies.size() == 1 && service.mCommandThread.mHandler != null);
	}

	private static void send(Messenger to, Message msg, Messenger replyTo) throws Exception {
		// replyTo names the client Messenger, whose handler fills replies.
		msg.replyTo = replyTo;
		to.send(msg);
	}
}
