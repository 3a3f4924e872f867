/*
 * Drives the Sonos screens against the PubNubStandIn hub and cloud. Each test seeds hub slots or
 * cloud JSON as it needs, signs in, and then opens screens through Screens. Screens pauses the
 * lower screen and passes intents through a parcel. Assertions then wait on the hub's player
 * fields or the cloud's device and media-setting JSON. Helpers find a discovery row or grid item
 * by the text of its name view, and send raw touch events to paddle buttons.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixmelix.PubNubStandIn;
import com.ixmelix.StandIns;
import com.ixmelix.ixmelix3.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Hub2;

/** Sonos players on a second-generation hub: adding one, controlling it and learning its presets. */
@RunWith(RobolectricTestRunner.class)
public class SonosTest {
	private static final String KITCHEN = "000E58A1B2C3", DEN = "000E58D4E5F6";

	private Hub2 hub2;

	@Before
	public void setUp() throws Exception {
		PubNubStandIn.start();
		hub2 = PubNubStandIn.pubnub.hub2;
	}

	@After
	public void tearDown() throws Exception {
		PubNubStandIn.stop();
	}

	@Test
	public void discoversAndAddsAPlayer() throws Exception {
		PubNubStandIn.login();
		WizardAddDevice add = Screens.open(WizardAddDevice.class, new Intent());
		add.findViewById(R.id.addSonos).performClick();
		final WizardAddSonosDevice wizard = Screens.next(add, WizardAddSonosDevice.class);
		// The wizard has two pages before discovery; idling the main looper after each click runs
		// posted work so the next page is in place before the next click.
		for (int step = 0; step < 2; step++) {
			wizard.findViewById(R.id.wizard_next_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the hub reports one player after another and ends with serial "none"
		StandIns.waitFor(() -> row(wizard, "Den") != null && row(wizard, "Kitchen") != null
				&& wizard.findViewById(R.id.header).getVisibility() == View.GONE);
		// Picking Kitchen makes the hub store its serial in slot 0 and the cloud gain a device, as
		// the asserts below check.
		row(wizard, "Kitchen").performClick();

		// The edit screen is started only after the add completes asynchronously, so next() would
		// fail if called before an intent is pending.
		StandIns.waitFor(() -> shadowOf(wizard).peekNextStartedActivity() != null);
		final EditSonosDevice edit = Screens.next(wizard, EditSonosDevice.class);
		assertEquals("Kitchen", ((EditText)edit.findViewById(R.id.nameField)).getText().toString());
		assertEquals(KITCHEN, hub2.slots[0].serial);
		JSONObject device = cloudPlayer(KITCHEN);
		assertEquals("Kitchen", device.getString("DeviceName"));
		assertEquals("1400", prop(device, 41));
		assertEquals("0", prop(device, 42));
		// Exactly one media setting exists for key 0A0B0C after the add.
		assertEquals(1, StandIns.cloud.mediaSettings.get("0A0B0C").length());

		((EditText)edit.findViewById(R.id.nameField)).setText("Kitchen Speaker");
		Screens.save(edit);
		// Save is asynchronous: both the screen finishing and the cloud rename must be observed.
		StandIns.waitFor(() -> edit.isFinishing() && "Kitchen Speaker".equals(cloudPlayer(KITCHEN).getString("DeviceName")));
	}

	@Test
	public void aPlayerAlreadyAddedCannotBePickedAndAFullHubTakesNoMore() throws Exception {
		seedPlayer();
		// With Kitchen in slot 0 from seedPlayer, slots 1 to 3 get the second listed player so
		// this test sees a hub with no free slot.
		for (int slot = 1; slot < 4; slot++)
			hub2.slots[slot] = hub2.players.get(1);
		PubNubStandIn.login();
		final WizardAddSonosDevice wizard = Screens.open(WizardAddSonosDevice.class, new Intent());
		for (int step = 0; step < 2; step++) {
			wizard.findViewById(R.id.wizard_next_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		StandIns.waitFor(() -> row(wizard, "Den") != null && row(wizard, "Kitchen") != null);
		// Kitchen's serial is already in a slot, so its row is disabled and marked rather than
		// hidden.
		assertFalse(row(wizard, "Kitchen").isClickable());
		assertEquals("Already set up", ((TextView)row(wizard, "Kitchen").findViewById(R.id.alreadyConfigured)).getText().toString());

		row(wizard, "Den").performClick();
		// On a full hub the tap shows the maxSonosPlayers text in place of starting the edit
		// screen; the next two asserts confirm nothing started and the cloud gained no Den.
		StandIns.waitFor(() -> wizard.getString(R.string.maxSonosPlayers).equals(((TextView)wizard.findViewById(R.id.textView)).getText().toString()));
		assertNull(shadowOf(wizard).getNextStartedActivity());
		assertNull(cloudPlayer(DEN));
	}

	@Test
	public void controlsThePlayerFromTheDevicesScreen() throws Exception {
		seedPlayer();
		PubNubStandIn.login();
		// Kept as a reference so the waits below poll the fields the hub updates as commands
		// arrive.
		final Hub2.Player player = hub2.slots[0];
		ViewDevices devices = Screens.open(ViewDevices.class, new Intent());
		tap(devices, "Kitchen");
		// The grid tap opens a dialog, so the paddle's buttons are looked up in the dialog's
		// window, not the activity's.
		View paddle = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		press(paddle.findViewById(R.id.sonosPaddlePlay));
		StandIns.waitFor(() -> player.playing);
		press(paddle.findViewById(R.id.sonosPaddleNext));
		StandIns.waitFor(() -> player.track == 1);
		press(paddle.findViewById(R.id.sonosPaddleVolUp));
		// Each wait needs the exact value the hub reports, e.g. volume 25 after one step up.
		StandIns.waitFor(() -> player.volume == 25);

		paddle.findViewById(R.id.sonosMoreControl).performClick();
		// More control starts ControlSonos from the devices screen, so next() reads the started
		// intent from devices, not from the dialog.
		ControlSonos control = Screens.next(devices, ControlSonos.class);
		assertEquals("Kitchen", ((TextView)control.findViewById(R.id.deviceName)).getText().toString());
		// Here a plain click is enough, unlike the paddle, which needs press().
		control.findViewById(R.id.sonosPaddlePause).performClick();
		StandIns.waitFor(() -> !player.playing);
		control.findViewById(R.id.sonosPaddleVolDown).performClick();
		StandIns.waitFor(() -> player.volume == 20);
	}

	@Test
	public void learnsAPresetAndStoresItOnTheHubAndInTheCloud() throws Exception {
		seedPlayer();
		// a preset learned before, at channel 0
		hub2.slots[0].channels.put(0, "Morning News");
		StandIns.cloud.mediaSettings.get("0A0B0C").getJSONObject(0).getJSONArray("PresetList").put(new JSONObject().put("PresetID", 392)
				.put("PresetType", 1).put("PresetHubIndex", 0).put("PresetHubName", "Morning News").put("PresetAppName", "News"));
		PubNubStandIn.login();
		EditSonosDevice edit = Screens.open(EditSonosDevice.class, new Intent().putExtra("iid", KITCHEN));
		final ViewGroup presets = (ViewGroup)edit.findViewById(R.id.presetList);
		// Waiting for the one existing row ensures the list has loaded before a second is added.
		StandIns.waitFor(() -> presets.getChildCount() == 1);
		edit.findViewById(R.id.btnAddPreset).performClick();
		final WizardAddSonosPreset wizard = Screens.next(edit, WizardAddSonosPreset.class);
		wizard.findViewById(R.id.wizard_next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView surface = (SurfaceView)wizard.findViewById(R.id.surfaceLearning);
		// Calls surfaceCreated on every callback registered with the learning view's holder, as if
		// its surface had been created.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder());

		// The label field only exists once learning has produced a name, so it is looked up until
		// found.
		StandIns.waitFor(() -> wizard.findViewById(R.id.labelField) != null);
		EditText label = (EditText)wizard.findViewById(R.id.labelField);
		assertEquals("Jazz Radio", label.getText().toString());
		label.setText("Jazz");
		wizard.findViewById(R.id.btnSave).performClick();
		StandIns.waitFor(() -> wizard.isFinishing());

		assertEquals(6, shadowOf(wizard).getResultCode());
		// The result keeps the hub's name and the user's label apart; the edit screen shows them
		// as label (name).
		assertEquals("Jazz Radio", shadowOf(wizard).getResultIntent().getStringExtra("presetName"));
		assertEquals("Jazz", shadowOf(wizard).getResultIntent().getStringExtra("presetLabel"));
		// Channel 0 is untouched and the new preset sits in the next free channel, 1.
		assertEquals("Morning News", hub2.slots[0].channels.get(0));
		assertEquals("Jazz Radio", hub2.slots[0].channels.get(1));
		JSONObject preset = StandIns.cloud.mediaSettings.get("0A0B0C").getJSONObject(0).getJSONArray("PresetList").getJSONObject(1);
		assertEquals(1, preset.getInt("PresetHubIndex"));
		assertEquals("Jazz", preset.getString("PresetAppName"));
		// back() delivers the wizard's result to edit and resumes it, after which the list holds
		// two rows.
		Screens.back(edit, wizard);
		StandIns.waitFor(() -> presets.getChildCount() == 2);
		assertEquals("Jazz (Jazz Radio)", ((TextView)presets.getChildAt(1)).getText().toString());
	}

	/**
	 * The Kitchen player as the add wizard leaves it: in the hub's slot 0 and in the cloud's
	 * devices, with a Sonos media setting for the hub.
	 */
	private void seedPlayer() throws Exception {
		hub2.slots[0] = hub2.players.get(0);
		JSONArray devices = StandIns.cloud.house(101).getJSONArray("DeviceList");
		// Copies the first cloud device through its JSON text, so the new entry starts with the
		// same fields without sharing objects with it.
		JSONObject player = new JSONObject(devices.getJSONObject(0).toString());
		player.put("DeviceID", 390).put("DeviceName", "Kitchen").put("IxmelixID", "").put("SerialNumber", KITCHEN)
				.put("DevCat", 0).put("SubCat", 0).put("Favorite", false);
		JSONArray props = new JSONArray();
		String[] values = { "Speaker", "Sonos", "127.0.0.2", "1400", "0" };
		int[] keys = { 1, 6, 40, 41, 42 };
		// keys and values are paired by index, so the two arrays must keep the same length.
		for (int i = 0; i < keys.length; i++)
			props.put(new JSONObject().put("ExtPropID", keys[i]).put("PropValue", values[i]));
		devices.put(player.put("ExtPropertyList", props));
		// An empty PresetList gives the learning test something to append to.
		StandIns.cloud.mediaSettings.put("0A0B0C", new JSONArray().put(new JSONObject().put("MediaSettingID", 391)
				.put("MediaSettingType", 1).put("MediaSettingName", "Sonos Media").put("PresetList", new JSONArray())));
	}

	/**
	 * Returns the first device whose SerialNumber matches, or null; optString gives an empty
	 * string for devices without a serial, so they never match.
	 */
	private static JSONObject cloudPlayer(String serial) throws Exception {
		JSONArray list = StandIns.cloud.house(101).getJSONArray("DeviceList");
		for (int i = 0; i < list.length(); i++)
			if (serial.equals(list.getJSONObject(i).optString("SerialNumber")))
				return list.getJSONObject(i);
		return null;
	}

	/**
	 * First property with that ExtPropID, or null; getString throws if the entry lacks PropValue.
	 */
	private static String prop(JSONObject device, int key) throws Exception {
		JSONArray props = device.getJSONArray("ExtPropertyList");
		for (int i = 0; i < props.length(); i++)
			if (props.getJSONObject(i).getInt("ExtPropID") == key)
				return props.getJSONObject(i).getString("PropValue");
		return null;
	}

	/** The discovery list's row showing the player's name. */
	private static View row(Activity wizard, String name) {
		View field = find(wizard.getWindow().getDecorView(), R.id.name, name);
		// The row is two levels above its name view, so a layout change there breaks this lookup.
		return field == null ? null : (View)field.getParent().getParent();
	}

	/**
	 * Depth-first search of the view tree; any view with the id must be a TextView or the cast
	 * throws.
	 */
	private static View find(View v, int id, String text) {
		if (v.getId() == id && ((TextView)v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			View found = find(((ViewGroup)v).getChildAt(i), id, text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void tap(Activity screen, String name) {
		View item = find(screen.getWindow().getDecorView(), R.id.itemName, name);
		// The item's parent is the grid cell; performItemClick needs that cell and its position in
		// the grid.
		item = (View)item.getParent();
		GridView grid = (GridView)item.getParent();
		grid.performItemClick(item, grid.getPositionForView(item), 0);
		// Idling lets the click's dialog appear before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on a paddle button, whose command goes out as the finger lifts. */
	private static void press(View button) {
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Down and up at the same point inside the button, 50 ms apart; the command is sent on the
		// up event.
		button.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}
}
