/*
 * Exercises a device's settings screens through the Screens helpers, logged in against the
 * StandIns hub and cloud. Each change is checked where it lands: house 101's cloud device, room
 * and alert lists, or the hub model's device records, link table and entry table. A test opens a
 * screen by the device's hub id ("iid") and moves to child screens with Screens.next. It saves,
 * returns with Screens.back, and then polls with StandIns.waitFor until the write appears. Several
 * tests seed the cloud account or the hub model first, so the screen starts from a known state.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.DeviceGroup;
import com.ixmelix.StandIns;
import com.ixmelix.ixmelix3.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HubModel;

/** A device's screens, reached as the app reaches them, against the hub and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		Screens.login();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	/**
	 * Looks the device up by cloud DeviceID; removedDeviceIsUnlinkedAndDeleted waits for this to
	 * come back null.
	 */
	static JSONObject cloudDevice(int id) throws Exception {
		return Screens.find(StandIns.cloud.house(101).getJSONArray("DeviceList"), "DeviceID", id);
	}

	/**
	 * The hub id maps to a cloud DeviceID in this data, e.g. 1A2B3C to 301, 2B3C4D to 302, 4D5E6F
	 * to 304.
	 */
	static EditDevice editDevice(String iid) {
		return Screens.open(EditDevice.class, new Intent().putExtra("iid", iid));
	}

	@Test
	public void sensorShowsHubStatusAndRefreshes() throws Exception {
		final ControlSensor sensor = Screens.open(ControlSensor.class, new Intent().putExtra("iid", "4D5E6F"));
		final TextView status = (TextView)sensor.findViewById(R.id.btnSimulate);
		// Waits for the first status read before changing anything, so the later opened text can
		// only come from the refresh.
		StandIns.waitFor(() -> status.getText().toString().equals(sensor.getString(R.string.closed)));
		StandIns.hub.model.broadcast("4D5E6F", 1, true);	// the door opens
		// Only the refresh menu item makes the screen read the hub again.
		shadowOf(sensor).clickMenuItem(R.id.menuRefresh);
		StandIns.waitFor(() -> status.getText().toString().equals(sensor.getString(R.string.opened)));
	}

	@Test
	public void renameIconAndRoomAreSavedToTheCloud() throws Exception {
		EditDevice edit = editDevice("2B3C4D");
		edit.findViewById(R.id.nameRow).performClick();
		EditDeviceName name = Screens.next(edit, EditDeviceName.class);
		((EditText)name.findViewById(R.id.valueField)).setText("Kettle");
		// Save, then back to EditDevice; the cloud name is polled because it can land after the
		// screen returns.
		Screens.save(name);
		Screens.back(edit, name);
		StandIns.waitFor(() -> "Kettle".equals(cloudDevice(302).getString("DeviceName")));

		edit.findViewById(R.id.iconRow).performClick();
		EditDeviceIcon icon = Screens.next(edit, EditDeviceIcon.class);
		GridView grid = (GridView)icon.findViewById(R.id.iconGrid);
		// Position 9 with id 9 is expected to become the cloud Icon value 9.
		grid.performItemClick(null, 9, 9);
		Screens.back(edit, icon);
		StandIns.waitFor(() -> cloudDevice(302).getInt("Icon") == 9);

		edit.findViewById(R.id.roomRow).performClick();
		AddRoomMembership rooms = Screens.next(edit, AddRoomMembership.class);
		LinearLayout items = (LinearLayout)rooms.findViewById(R.id.itemLayout);
		((CheckBox)items.getChildAt(1)).setChecked(true);	// Living Room
		final JSONArray roomList = StandIns.cloud.house(101).getJSONArray("RoomList");
		// Checking the box alone, with no save, must put device 302 into room 202's device list in
		// the cloud.
		StandIns.waitFor(() -> Screens.find(Screens.find(roomList, "RoomID", 202).getJSONArray("DeviceList"), "DeviceID", 302) != null);
	}

	@Test
	public void rampRateIsWrittenToTheDeviceThroughTheHub() throws Exception {
		EditDevice edit = editDevice("1A2B3C");
		edit.findViewById(R.id.rampRow).performClick();
		EditRampRate ramp = Screens.next(edit, EditRampRate.class);
		// EditDevice passes the device's current ramp rate in the rate extra, 28 for this lamp.
		assertEquals(28, ramp.getIntent().getIntExtra("rate", 0));
		// button4 is expected to give rate 25, written to cloud device 301 and to the hub's record
		// of 1A2B3C.
		ramp.findViewById(R.id.button4).performClick();
		Screens.save(ramp);
		Screens.back(edit, ramp);
		StandIns.waitFor(() -> cloudDevice(301).getInt("RampRate") == 25);
		assertEquals(25, StandIns.hub.device("1A2B3C").rampRate);
	}

	@Test
	public void alertsTurnOffAndOnAndContactsAreEdited() throws Exception {
		// Entry 4 of the hub model's table belongs to this sensor; bit 0x20 of its flags must
		// agree with the cloud's AlertsEnabled.
		final HubModel.Entry entry = StandIns.hub.model.table[4];
		EditDevice edit = editDevice("4D5E6F");
		edit.findViewById(R.id.alertsRow).performClick();
		EditAlerts alerts = Screens.next(edit, EditAlerts.class);
		// The button toggles, so the first click turns alerts off and the second turns them on
		// again; each wait needs the cloud and the hub bit to agree.
		alerts.findViewById(R.id.btnEnableAlerts).performClick();
		StandIns.waitFor(() -> !cloudDevice(304).getBoolean("AlertsEnabled") && (entry.flags & 0x20) == 0);
		alerts.findViewById(R.id.btnEnableAlerts).performClick();
		StandIns.waitFor(() -> cloudDevice(304).getBoolean("AlertsEnabled") && (entry.flags & 0x20) != 0);

		alerts.findViewById(R.id.alertOnRowEdit).performClick();
		final EditAlert alert = Screens.next(alerts, EditAlert.class);
		((EditText)alert.findViewById(R.id.emailField)).setText("");
		// With the email empty, saving keeps the screen open and shows an alert.
		Screens.save(alert);
		assertFalse(alert.isFinishing());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		((EditText)alert.findViewById(R.id.emailField)).setText("door@example.com");
		((EditText)alert.findViewById(R.id.smsField)).setText("2015550123");
		Screens.save(alert);

		StandIns.waitFor(() -> alert.isFinishing());
		// Alert 501 of device 304 must list both new contacts and no longer any address starting
		// with owner@.
		String opened = Screens.find(cloudDevice(304).getJSONArray("AlertList"), "AlertID", 501).getJSONArray("NotifyList").toString();
		assertTrue(opened, opened.contains("door@example.com") && opened.contains("2015550123") && !opened.contains("owner@"));
	}

	@Test
	public void theFirstAlertOnADeviceUploadsItsDefaultAlerts() throws Exception {
		EditDevice edit = editDevice("1A2B3C");
		edit.findViewById(R.id.alertsRow).performClick();
		EditAlerts alerts = Screens.next(edit, EditAlerts.class);
		// Turning on one alert for a device with none enables alerts and leaves two alerts in the
		// cloud.
		alerts.findViewById(R.id.btnOnToggle).performClick();
		StandIns.waitFor(() -> cloudDevice(301).getBoolean("AlertsEnabled") && cloudDevice(301).getJSONArray("AlertList").length() == 2);
	}

	@Test
	public void scheduleBecomesAHubTimer() throws Exception {
		EditDevice edit = editDevice("2B3C4D");
		edit.findViewById(R.id.scheduleRow).performClick();
		final EditSchedule schedule = Screens.next(edit, EditSchedule.class);
		schedule.findViewById(R.id.onTimeRow).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);	// sunset
		schedule.findViewById(R.id.offTimeRow).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);	// sunrise
		LinearLayout days = (LinearLayout)schedule.findViewById(R.id.dayLayout);
		((CheckBox)days.getChildAt(1)).setChecked(true);	// Monday
		Screens.save(schedule);
		StandIns.waitFor(() -> schedule.isFinishing());
		// Entry 2 of the hub model's table holds this device's timer.
		HubModel.Entry timer = StandIns.hub.model.table[2];
		assertTrue(timer.timer);
		// One character per day; with only Monday checked the first is t, while ScenesTest's
		// Sunday gives fffffft.
		assertEquals("tffffff", timer.days);
		assertEquals(1, timer.onFlag);
		assertEquals(3, timer.offFlag);
		assertEquals("sunset", cloudDevice(302).getString("OnTime"));
	}

	@Test
	public void scheduleRefusesEqualTimesAndAsksBeforeTakingAnotherTimersTime() throws Exception {
		// dayMask 2 is bit 1, the same index as the Monday box checked below, so the lamp's new
		// schedule (device 301) clashes with this timer.
		Device coffee = Account.getInstance().getHouse(null).getDevice("2B3C4D");
		coffee.onTime = "sunset";	// the coffee maker's timer: Mondays at sunset
		coffee.dayMask = 2;
		EditSchedule schedule = Screens.open(EditSchedule.class, new Intent().putExtra("type", "Device").putExtra("id", "301"));
		((CheckBox)((LinearLayout)schedule.findViewById(R.id.dayLayout)).getChildAt(1)).setChecked(true);
		schedule.findViewById(R.id.onTimeRow).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);	// sunset
		schedule.findViewById(R.id.offTimeRow).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);	// sunset again
		Screens.save(schedule);
		// Equal on and off times are refused with the sameTimes message before any clash is looked
		// for.
		assertEquals(schedule.getString(R.string.sameTimes), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		schedule.findViewById(R.id.offTimeRow).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);	// sunrise
		Screens.save(schedule);
		// Once the times differ, the clash raises a question naming the other device's timer.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("Coffee Maker"));
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Declining keeps the screen open and the cloud OnTime at 00:00.
		assertFalse(schedule.isFinishing());
		assertEquals("00:00", cloudDevice(301).getString("OnTime"));
	}

	@Test
	public void keypadButtonBecomesAlwaysOn() throws Exception {
		EditDevice edit = editDevice("3C4D5E");
		((LinearLayout)edit.findViewById(R.id.keypadButtons)).getChildAt(2).performClick();
		final EditKeypadButton button = Screens.next(edit, EditKeypadButton.class);
		// The toggle check shows once the button's current mode has been read.
		StandIns.waitFor(() -> button.findViewById(R.id.toggleCheck).isShown());
		button.findViewById(R.id.onOnlyRow).performClick();
		StandIns.waitFor(() -> button.findViewById(R.id.onOnlyCheck).isShown());
		HubModel.Device keypad = StandIns.hub.device("3C4D5E");
		// Bit 4 must be set in both ext[9] and ext[12] after the third row is set to on only.
		assertEquals(4, keypad.ext[9] & 4);
		assertEquals(4, keypad.ext[12] & 4);
	}

	@Test
	public void keypadButtonWithAStoredModeKeepsTheOtherButtonsModes() throws Exception {
		Device keypad = Account.getInstance().getHouse(null).getDevice("3C4D5E");
		// The cloud holds group 3 in toggle mode while the hub already has bit 8 set in both
		// bytes, so the test shows that bit 4 is added and bit 8 kept.
		DeviceGroup stored = new DeviceGroup(3, keypad.house);
		stored.groupState = 0;	// toggle, as the cloud keeps button 3's mode
		keypad.deviceGroups.add(stored);
		final HubModel.Device hubKeypad = StandIns.hub.device("3C4D5E");
		hubKeypad.ext[9] |= 8;	// button 4 is always on
		hubKeypad.ext[12] |= 8;
		EditDevice edit = editDevice("3C4D5E");
		((LinearLayout)edit.findViewById(R.id.keypadButtons)).getChildAt(2).performClick();
		final EditKeypadButton button = Screens.next(edit, EditKeypadButton.class);
		button.findViewById(R.id.onOnlyRow).performClick();
		StandIns.waitFor(() -> button.findViewById(R.id.onOnlyCheck).isShown());
		assertEquals(4, hubKeypad.ext[12] & 4);
		assertEquals(8, hubKeypad.ext[9] & 8);
		assertEquals(8, hubKeypad.ext[12] & 8);
	}

	@Test
	public void removedDeviceIsUnlinkedAndDeleted() throws Exception {
		final EditDevice edit = editDevice("2B3C4D");
		edit.findViewById(R.id.removeRow).performClick();
		final RemoveDevice remove = Screens.next(edit, RemoveDevice.class);
		final HubModel model = StandIns.hub.model;
		// the user holds the module's set button until the hub has it
		StandIns.waitFor(() -> {
			if (!"2B3C4D".equals(model.lastLinked))
				model.send("02622B3C4D0F0901");
			return cloudDevice(302) == null;
		});
		// No group 1 link to the device may remain in the hub's table.
		for (HubModel.Link link : model.links)
			assertFalse(link.group == 1 && link.other.equals("2B3C4D"));
		// RemoveDevice ends with result code 1; back hands it to EditDevice, which finishes with
		// the DELETE_DEVICE action.
		StandIns.waitFor(() -> shadowOf(remove).getResultCode() == 1);
		Screens.back(edit, remove);
		assertTrue(edit.isFinishing());
		assertEquals("DELETE_DEVICE", shadowOf(edit).getResultIntent().getAction());
	}
}
