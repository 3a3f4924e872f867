/*
 * Robolectric tests that walk the app's screens from the landing screen through the EULA, login,
 * the tab screens and the device controls, with StandIns.start before each test and StandIns.stop
 * after. Each following screen is built from the intent the previous one started, after checking
 * that the intent names the expected class. Helpers find grid items by walking the view tree for
 * shown itemName labels, read an item's light from the content description of its itemStatus view,
 * and tap grid items or press dialog buttons with raw touch events while moving the main looper's
 * clock. Hub-side effects are read from HubModel.Device fields and polled with StandIns.waitFor,
 * because they can arrive after the triggering call returns.
 */
package com.ixmelix.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ixmelix.Convert;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.StandIns;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.HubModel;
import standin.HubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	/**
	 * Runs even when a test fails, so every StandIns.start is matched by a StandIns.stop.
	 */
	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	@Test
	public void firstRunTakesTheEulaThenLogsInOnlyWithTheRightPassword() throws Exception {
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		// Without a saved login, the landing screen must wait for a tap rather than start a screen
		// on its own.
		assertNull(shadowOf(landing).getNextStartedActivity());
		landing.findViewById(R.id.btnNoAccount).performClick();
		// open asserts the intent's target class before building it, so a wrong screen fails here
		// rather than at a later lookup.
		EulaActivity eula = open(EulaActivity.class, next(landing));
		eula.findViewById(R.id.btnAccept).performClick();
		assertTrue(TheApp.getInstance().isEulaAccepted());
		LoginActivity login = open(LoginActivity.class, next(eula));

		Screens.signIn(login, "wrong");
		final TextView error = (TextView)ShadowDialog.getLatestDialog().findViewById(R.id.connectionError);
		// Polled rather than read once, since the error may become visible only after signIn has
		// returned.
		StandIns.waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(login.getString(R.string.connectFailAccount), error.getText().toString());
		// A failed sign-in must leave the user on the login screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		Screens.signIn(login, StandIns.PASSWORD);
		ViewFavorites favorites = open(ViewFavorites.class, next(login));
		// The expected order is the depth-first order in which labels walks the grid's children.
		assertEquals(asList("Evening", "Front Door", "Living Room Lamp", "Porch Camera"), shown(favorites));
	}

	@Test
	public void aSavedLoginLogsInByItselfFromTheSecondStartOn() throws Exception {
		// an earlier run logged in with "stay logged in", saved as LoadAccountTask saves it
		StandIns.login();
		Account.getInstance().keepLoggedIn = true;
		// Saves keepLoggedIn = true with the rest of the settings, so startApp can reload it after
		// clearing the in-memory account.
		TheApp.getInstance().saveSettingsToLocal();

		// the first start after installing (or upgrading) asks once to log in again
		LoginActivity login = open(LoginActivity.class, next(startApp()));
		// The first restart must show this dialog instead of signing in silently.
		assertEquals(login.getString(R.string.avoidconnectionissues),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// from then on the saved login signs in to the cloud by itself and opens the favorites
		StandIns.cloud.house(101).put("HouseName", "Lake House");
		// The house was renamed in the cloud only after the save, so "Lake House" below proves
		// this start fetched the account again rather than reusing the saved copy.
		login = open(LoginActivity.class, next(startApp()));
		open(ViewFavorites.class, next(login));
		assertEquals("Lake House", Account.getInstance().getHouse(null).houseName);
	}

	@Test
	public void eachTabOpensItsScreenListingTheHousesItems() throws Exception {
		StandIns.login();
		ViewFavorites favorites = Robolectric.buildActivity(ViewFavorites.class).setup().get();
		favorites.findViewById(R.id.btnRooms).performClick();
		ViewRooms rooms = open(ViewRooms.class, next(favorites));
		assertEquals(asList("Kitchen", "Living Room"), shown(rooms));
		tap(rooms, "Kitchen");
		// The same ViewRooms instance now lists the Kitchen's items instead of the rooms.
		assertEquals(asList("Coffee Maker", "Porch Camera", "Water Heater Leak"), shown(rooms));

		// the house's tab order leaves the devices tab out of the bar; its button still opens the screen
		rooms.tabDevices.performClick();
		ViewDevices devices = open(ViewDevices.class, next(rooms));
		assertEquals(asList("Coffee Maker", "Front Door", "Hall Keypad", "Living Room Lamp", "Thermostat",
				"Water Heater Leak"), shown(devices));
		devices.findViewById(R.id.btnScenes).performClick();
		ViewScenes scenes = open(ViewScenes.class, next(devices));
		assertEquals(asList("Evening"), shown(scenes));
		StandIns.hub.model.broadcast("5E6F70", 2, true);	// the leak sensor gets wet
		scenes.findViewById(R.id.btnCheckin).performClick();
		final ViewCheckin checkin = open(ViewCheckin.class, next(scenes));
		assertEquals(asList("Front Door", "Water Heater Leak"), shown(checkin));
		// The leak sensor's light can change only after the broadcast reaches the screen, so it is
		// polled.
		StandIns.waitFor(() -> "on".equals(status(checkin, "Water Heater Leak")));
		checkin.findViewById(R.id.btnFavorites).performClick();
		assertEquals(asList("Evening", "Front Door", "Living Room Lamp", "Porch Camera"),
				shown(open(ViewFavorites.class, next(checkin))));
	}

	@Test
	public void thePaddleSwitchesAndDimsTheHubsDeviceAndTheStatusFollows() throws Exception {
		final ViewDevices devices = devicesWithTheLampOff();
		final HubModel.Device lamp = StandIns.hub.device("1A2B3C");

		tap(devices, "Living Room Lamp");
		// A hold of 0 sends a plain tap with no long press.
		press(devices.alertDialog.findViewById(R.id.btnOn), 0);
		// Waiting for both the hub's level and the screen's light lets the next tap start from a
		// settled state.
		StandIns.waitFor(() -> lamp.onLevel == 255 && "on".equals(status(devices, "Living Room Lamp")));

		// holding the off paddle dims until it is let go
		tap(devices, "Living Room Lamp");
		// Holds for 1000 ms past the long-press timeout; dimming stops when the button is
		// released.
		press(devices.alertDialog.findViewById(R.id.btnOff), 1000);
		// A level strictly between 0 and 255 shows that the lamp dimmed partway and did not end
		// fully off or fully on.
		StandIns.waitFor(() -> lamp.onLevel > 0 && lamp.onLevel < 255);
		devices.alertDialog.findViewById(R.id.moreControl).performClick();
		ControlIxmelix control = open(ControlIxmelix.class, next(devices));
		final TextView level = (TextView)control.findViewById(R.id.onLevel);
		// The control screen must show the hub's level converted by Convert.getOnLevelPercent, so
		// the text is compared with that conversion of the same value.
		StandIns.waitFor(() -> (Convert.getOnLevelPercent(lamp.onLevel) + "%").equals(level.getText().toString()));
	}

	@Test
	public void paddlesTappedWhileACommandIsOnItsWayAreSentInTheOrderTapped() throws Exception {
		final ViewDevices devices = devicesWithTheLampOff();
		final HubModel.Device lamp = StandIns.hub.device("1A2B3C");
		// Holding the model's monitor blocks any hub code that synchronizes on it, so the three
		// taps (off, off, on) queue up in the app before any is answered.
		synchronized (StandIns.hub.model) {	// the hub answers nothing until the last tap
			for (int paddle : new int[] { R.id.btnOff, R.id.btnOff, R.id.btnOn }) {
				tap(devices, "Living Room Lamp");
				press(devices.alertDialog.findViewById(paddle), 0);
			}
		}
		// The final level of 255 means the last-tapped on was the last command applied.
		StandIns.waitFor(() -> lamp.onLevel == 255);
		final long settled = System.currentTimeMillis() + 2000;
		// Waits two more seconds and then re-checks, so an off command applied after the on would
		// show up as a level below 255.
		StandIns.waitFor(() -> System.currentTimeMillis() > settled);
		assertEquals(255, lamp.onLevel);
	}

	@Test
	public void aDevicesStatusFollowsItsPaddleAfterASceneOnTheSameScreen() throws Exception {
		StandIns.login();
		final ViewFavorites favorites = Robolectric.buildActivity(ViewFavorites.class).setup().get();
		final HubModel.Device lamp = StandIns.hub.device("1A2B3C");
		StandIns.waitFor(() -> "off".equals(status(favorites, "Living Room Lamp")));
		tap(favorites, "Evening");
		press(favorites.alertDialog.findViewById(R.id.btnOn), 0);
		// The scene leaves the lamp at 191, so the later wait for 255 can pass only from the
		// paddle's own command.
		StandIns.waitFor(() -> lamp.onLevel == 191 && "success".equals(status(favorites, "Evening")));

		tap(favorites, "Living Room Lamp");
		press(favorites.alertDialog.findViewById(R.id.btnOn), 0);
		StandIns.waitFor(() -> lamp.onLevel == 255 && "on".equals(status(favorites, "Living Room Lamp")));
	}

	@Test
	public void aPaddleWorksAgainOnceTheHubIsBackAfterACommandFailed() throws Exception {
		final ViewDevices devices = devicesWithTheLampOff();
		// Saved so the restarted hub listens where the app already sends its commands.
		int port = StandIns.hub.port();
		StandIns.hub.stop();
		tap(devices, "Living Room Lamp");
		press(devices.alertDialog.findViewById(R.id.btnOn), 0);
		Screens.waitForMessage("Cannot connect to Hub.");

		// Reassigning StandIns.hub points the lookups below, and StandIns.stop, at the new server.
		StandIns.hub = HubServer.start(port);
		// Looked up on the new server, because the stopped server's model no longer receives
		// commands.
		final HubModel.Device lamp = StandIns.hub.device("1A2B3C");
		tap(devices, "Living Room Lamp");
		press(devices.alertDialog.findViewById(R.id.btnOn), 0);
		// the status read that follows the command ends too, before this hub goes for the next test's
		StandIns.waitFor(() -> lamp.onLevel == 255 && "on".equals(status(devices, "Living Room Lamp")));
	}

	/** The device list once it shows the lamp's status, off. */
	private static ViewDevices devicesWithTheLampOff() throws Exception {
		StandIns.login();
		final ViewDevices devices = Robolectric.buildActivity(ViewDevices.class).setup().get();
		// Returns only after the first status read has reached the screen, so tests start from a
		// known "off".
		StandIns.waitFor(() -> "off".equals(status(devices, "Living Room Lamp")));
		return devices;
	}

	/** The app started again: the account comes from what the phone saved. */
	private static LandingActivity startApp() {
		// Clearing the in-memory account leaves only what saveSettingsToLocal wrote, which
		// loadSettingsFromLocal then restores.
		Account.getInstance().houses.clear();
		Account.getInstance().credentials = null;
		Account.getInstance().keepLoggedIn = false;
		TheApp.getInstance().loadSettingsFromLocal();
		return Robolectric.buildActivity(LandingActivity.class).setup().get();
	}

	private static Intent next(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda, which can assign only to an
		// effectively final variable's contents; polling covers screens that start the next one
		// after background work.
		StandIns.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Builds with the intent exactly as given: it is not parcelled, and no controller is kept
		// for pausing or resuming.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The names of the items the screen's grid shows. */
	private static List<String> shown(Activity screen) {
		List<String> names = new ArrayList<String>();
		for (TextView label : labels(screen.getWindow().getDecorView(), new ArrayList<TextView>())) {
			names.add(label.getText().toString());
		}
		return names;
	}

	private static List<TextView> labels(View v, List<TextView> found) {
		// Only shown labels count, so items hidden on the current screen are left out of the list.
		if (v.getId() == R.id.itemName && v.isShown()) {
			found.add((TextView)v);
		}
		// The instanceof test in the loop condition guards the cast, so leaf views end the
		// recursion.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			labels(((ViewGroup)v).getChildAt(i), found);
		}
		return found;
	}

	private static View item(Activity screen, String name) {
		for (TextView label : labels(screen.getWindow().getDecorView(), new ArrayList<TextView>())) {
			if (label.getText().toString().equals(name)) {
				// The first matching label wins; its parent is taken to be the item's cell in the
				// grid.
				return (View)label.getParent();
			}
		}
		throw new AssertionError(name + " not shown");
	}

	/** The item's status light as the screen shows it ("on", "off", …), or null while none shows. */
	private static String status(Activity screen, String name) {
		View light = item(screen, name).findViewById(R.id.itemStatus);
		// String.valueOf turns a missing content description into "null", which matches no
		// expected status.
		return light.isShown() ? String.valueOf(light.getContentDescription()) : null;
	}

	private static void tap(Activity screen, String name) {
		View item = item(screen, name);
		GridView grid = (GridView)item.getParent();
		// The position comes from the grid itself, so a tap reaches the right adapter item even
		// when the grid's order differs from the label order.
		grid.performItemClick(item, grid.getPositionForView(item), 0);
		// Runs the queued main-thread work so the item's dialog exists before press looks up its
		// buttons.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the button, holding it past a long press for holdMillis when that is not 0. */
	private static void press(View button, long holdMillis) throws Exception {
		long down = SystemClock.uptimeMillis();
		// Both events use the same down time and the point (5, 5), so they form one gesture inside
		// the button.
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		if (holdMillis > 0) {
			// Moving the main looper past the long-press timeout lets the long press fire on
			// Robolectric's clock; the real sleep that follows gives work running in real time the
			// hold period.
			idle(ViewConfiguration.getLongPressTimeout());
			Thread.sleep(holdMillis);
		}
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		// Idling past the double-tap timeout runs any click handling that the view posts after the
		// up event.
		idle(ViewConfiguration.getDoubleTapTimeout());
	}

	private static void idle(int millis) {
		// The extra 50 ms moves the clock strictly past the timeout, so a task scheduled exactly
		// at the timeout also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 50));
	}
}
