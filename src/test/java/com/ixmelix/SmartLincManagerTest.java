package com.ixmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmelix.DeviceStatus.DeviceStatusItem;
import com.ixmelix.DeviceStatus.DeviceStatusItem.DeviceStatus;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.status.IDeviceStatusReader;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hub commands and their results through SmartLincManager against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmartLincManagerTest {
	/**
	 * A singleton whose state outlives a test, so every test connects afresh through connect().
	 */
	private final SmartLincManager mgr = SmartLincManager.getInstance();

	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	private House connect() {
		House house = StandIns.login();
		assertEquals(ErrorCode.None, mgr.connectToSmartLinc(house, true));
		return house;
	}

	/**
	 * With acceptNak true, a NAK reply still counts as success; see
	 * aRefusedOrUnansweredCommandFails.
	 */
	private CommandInfo send(House house, CommandInfo cmdInfo, boolean acceptNak) throws CommException {
		mgr.sendCommand(house, cmdInfo, true, acceptNak);
		return cmdInfo;
	}

	/**
	 * Builds only the URL string and sends nothing.
	 */
	private static String url(IxmelixCommand command, String id, String param) {
		return SmartLincManager.buildCommandString(new CommandInfo(command, id, param));
	}

	@Test
	public void buildsTheHubUrlOfEachDeviceCommand() {
		// Dots in the device id are dropped; an empty param still yields a cmd2 of 00.
		assertEquals("3?02621A2B3C0F11FF=I=3", url(IxmelixCommand.TurnOn, "1A.2B.3C", "FF"));
		assertEquals("3?02621A2B3C0F1300=I=3", url(IxmelixCommand.TurnOff, "1A2B3C", ""));
		assertEquals("3?02621A2B3C0F1902=I=3", url(IxmelixCommand.GetOnLevel, "1A2B3C", "02"));
		// extended: D1..D14, the last byte the two's complement of cmd1 + cmd2 + D1..D13
		assertEquals("3?02621A2B3C1F2E0001000000000000000000000000D1=I=3",
				SmartLincManager.buildCommandString(new CommandInfo(IxmelixCommand.ExtendedGet, "1A2B3C", 1)));
		// Checksum: 0x2E + 0x00 + 0x01 + 0x05 + 0x1C = 0x50, and 0x100 - 0x50 = 0xB0. The
		// ExtendedGet above gives 0x100 - (0x2E + 0x01) = 0xD1.
		assertEquals("3?02621A2B3C1F2E0001051C00000000000000000000B0=I=3", url(IxmelixCommand.ExtendedSet, "1A2B3C", "01051C"));
		// X10: house C is code 2, unit 3 is code 2, On is command 2
		assertEquals("3?02632200=I=3", url(IxmelixCommand.SetX10Group, "C3", ""));
		assertEquals("3?02632280=I=3", url(IxmelixCommand.TurnOnX10, "C3", ""));
	}

	@Test
	public void connectsToTheHubThenTurnsOnDimsAndReadsADimmer() throws Exception {
		House house = connect();
		// The local address answered, so the connection is direct and not remote.
		assertEquals("127.0.0.1", house.IP);
		assertEquals(StandIns.hub.port(), house.port);
		assertFalse(house.connectedRemote);

		assertTrue(send(house, new CommandInfo(IxmelixCommand.TurnOn, "1A2B3C", "FF"), false).succeeded);
		assertEquals(255, StandIns.hub.device("1A2B3C").onLevel);
		assertTrue(send(house, new CommandInfo(IxmelixCommand.SetOnLevel, "1A2B3C", "80"), false).succeeded);
		assertEquals(0x80, StandIns.hub.device("1A2B3C").onLevel);
		// 0x80 is 128 of 255, which is shown as "50%".
		CommandInfo level = send(house, new CommandInfo(IxmelixCommand.GetOnLevel, "1A2B3C", "02"), false);
		assertTrue(level.succeeded);
		assertEquals(0x80, level.result1);
		assertEquals("50%", level.result1Text);
		// ramp rate 0x1C to level 0x40: the level's high nibble and the rate's code 9 in one byte
		send(house, new CommandInfo(IxmelixCommand.SetOnLevelWithRamp, "1A2B3C", "1C40"), false);
		// Level nibble 4 is stored repeated as 0x44 = 68.
		assertEquals(4 * 17, StandIns.hub.device("1A2B3C").onLevel);

		// the status table: the lamp is on, the front door (an open/close sensor) has just opened
		StandIns.hub.model.broadcast("4D5E6F", 1, true);
		IDeviceStatusReader reader = SmartLincCommandFactory.getDeviceStatusReader(house);
		// A reader from the factory has no address or credentials until they are set here.
		reader.setBaseUri(String.format("http://%s:%d", house.IP, house.port));
		reader.setAutho(house.authentication);
		DeviceStatusItem lamp = new DeviceStatusItem(0x1A2B3C);
		DeviceStatusItem door = new DeviceStatusItem(0x4D5E6F, DeviceStatusItem.DeviceType.OPEN_CLOSE);
		assertTrue(reader.readStatus(new ArrayList<DeviceStatusItem>(Arrays.asList(lamp, door))));
		assertEquals(DeviceStatus.ON, lamp.status);
		assertEquals(1, lamp.page);
		assertEquals(1, lamp.index);
		assertFalse(lamp.isAlert);
		assertEquals(DeviceStatus.ON, door.status);
		assertTrue(door.isAlert);
		assertEquals(4, door.index);
	}

	@Test
	public void readsExtendedIdAndLevelRepliesFromTheMessageBuffer() throws Exception {
		House house = connect();
		// extended set of button 1's ramp rate (D2 = 5), then extended get reads D7 back
		assertTrue(send(house, new CommandInfo(IxmelixCommand.ExtendedSet, "1A2B3C", "010510"), false).succeeded);
		CommandInfo get = send(house, new CommandInfo(IxmelixCommand.ExtendedGet, "1A2B3C", 1), false);
		assertTrue(get.succeeded);
		// 28 hex characters are the 14 data bytes D1..D14.
		assertEquals(28, get.userdata.length());
		// result1 holds the 0x10 written by the extended set above.
		assertEquals(0x10, get.result1);
		assertEquals(255, get.result2);
		assertEquals(127, get.result3);
		assertEquals("7F", get.result3Text);

		CommandInfo id = send(house, new CommandInfo(IxmelixCommand.IDRequest, "1A2B3C"), false);
		assertTrue(id.succeeded);
		assertEquals(1, id.result1);
		assertEquals(0x20, id.result2);
		assertEquals(0x41, id.result3);

		// with no second byte the hub refuses the sx.xml form: the level is read from the buffer
		CommandInfo level = send(house, new CommandInfo(IxmelixCommand.GetOnLevel, "2B3C4D", ""), false);
		assertTrue(level.succeeded);
		assertEquals(255, level.result1);
		assertEquals("On", level.result1Text);
	}

	@Test
	public void aRefusedOrUnansweredCommandFails() throws Exception {
		House house = connect();
		// the module has lost its links to the hub, so it answers with a NAK
		StandIns.hub.device("2B3C4D").links.clear();
		CommandInfo refused = send(house, new CommandInfo(IxmelixCommand.TurnOff, "2B3C4D"), false);
		assertFalse(refused.succeeded);
		// result1 and result2 carry the NAK reply's values.
		assertEquals(0xA, refused.result1);
		assertEquals(0xFF, refused.result2);
		assertTrue(send(house, new CommandInfo(IxmelixCommand.TurnOff, "2B3C4D"), true).succeeded);
		// The level stays 255, so the refused off was never carried out.
		assertEquals(255, StandIns.hub.device("2B3C4D").onLevel);

		// the lamp does not answer: the command is sent once more, then fails
		StandIns.hub.device("1A2B3C").responds = false;
		// Clears the buffer so the count below sees only this command.
		StandIns.hub.model.clearBuffer();
		assertFalse(send(house, new CommandInfo(IxmelixCommand.TurnOn, "1A2B3C", "FF"), false).succeeded);
		// split with limit -1 keeps trailing empty parts, so length - 1 counts the occurrences.
		// Two means the first send plus one retry.
		assertEquals(2, StandIns.hub.model.buffer().split("02621A2B3C0F11FF", -1).length - 1);
	}

	@Test
	public void connectionFallsBackToTheRemoteAddressAndReportsWrongHubCredentials() throws Exception {
		// nothing answers on the local address the cloud gives
		StandIns.cloud.house(101).put("LocalIP", "127.0.0.2");
		House house = StandIns.login();
		assertEquals(ErrorCode.None, mgr.connectToSmartLinc(house, true));
		assertTrue(house.connectedRemote);
		assertEquals("127.0.0.1", house.IP);

		house.setAutorization("hubuser", "wrong");
		// The same house with bad hub credentials gets Unauthorized, not a fallback.
		assertEquals(ErrorCode.Unauthorized, mgr.connectToSmartLinc(house, true));
	}
}
