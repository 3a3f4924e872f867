/*
 * Runs screens against a second-generation hub reached through PubNubStandIn, which setUp starts
 * and tearDown stops. All but one test log in through PubNubStandIn.login; the other signs in on
 * the login screen. Commands sent from the control, scene and settings screens are checked in
 * StandIns.hub's device records. Status pushes from the PubNub hub model are checked on the
 * check-in and sensor screens. The private helpers find list items by their visible name, read
 * their status light, tap them in their grid, and turn a started intent into a built activity.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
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

import com.ixmelix.PubNubStandIn;
import com.ixmelix.StandIns;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HubModel;

/** The screens with a second-generation hub, which they reach through the PubNub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Hub2ScreensTest {

	@Before
	public void setUp() throws Exception {
		PubNubStandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		PubNubStandIn.stop();
	}

	@Test
	public void logsInAndReachesTheHubOverPubNub() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.signIn(login, StandIns.PASSWORD);
		// next waits for the login screen to start something, and open asserts that it is
		// ViewFavorites.
		open(ViewFavorites.class, next(login));
	}

	@Test
	public void turnsADeviceOnAndOffAndReadsItsLevel() throws Exception {
		PubNubStandIn.login();
		ControlIxmelix control = Robolectric.buildActivity(ControlIxmelix.class, new Intent().putExtra("iid", "1A2B3C")).setup().get();
		final TextView level = (TextView)control.findViewById(R.id.onLevel);
		final HubModel.Device lamp = StandIns.hub.device("1A2B3C");
		// Waits for the screen's first read of the lamp, so the later On text comes from the
		// command.
		StandIns.waitFor(() -> "Off".equals(level.getText().toString()));
		control.findViewById(R.id.btnOn).performClick();
		// On is expected to set level 255 and Off level 0.
		StandIns.waitFor(() -> lamp.onLevel == 255 && "On".equals(level.getText().toString()));
		control.findViewById(R.id.btnOff).performClick();
		StandIns.waitFor(() -> lamp.onLevel == 0 && "Off".equals(level.getText().toString()));
	}

	/** Leaving the app shuts its PubNub client down (LandingActivity.onDestroy); the next command connects again. */
	@Test
	public void aCommandAfterThePubNubClientWasShutDownStillReachesTheHub() throws Exception {
		PubNubStandIn.login();
		// The client is shut down before any screen exists, so the press must connect again on its
		// own.
		PubNubHelper.shutDown();
		ControlIxmelix control = Robolectric.buildActivity(ControlIxmelix.class, new Intent().putExtra("iid", "1A2B3C")).setup().get();
		final TextView level = (TextView)control.findViewById(R.id.onLevel);
		final HubModel.Device lamp = StandIns.hub.device("1A2B3C");
		control.findViewById(R.id.btnOn).performClick();
		StandIns.waitFor(() -> lamp.onLevel == 255 && "On".equals(level.getText().toString()));
	}

	@Test
	public void theCheckInScreenShowsTheSensorsAsTheHubsStatusTableHasThem() throws Exception {
		PubNubStandIn.login();
		// Set on the hub model before the screen opens, so the first read of the status table must
		// show it.
		StandIns.hub.model.broadcast("4D5E6F", 1, true);
		final ViewCheckin checkin = Robolectric.buildActivity(ViewCheckin.class).setup().get();
		StandIns.waitFor(() -> "on".equals(status(checkin, "Front Door")) && "off".equals(status(checkin, "Water Heater Leak")));
	}

	@Test
	public void aSensorsAlertPushUpdatesTheCheckInAndSensorScreens() throws Exception {
		PubNubStandIn.login();
		final ViewCheckin checkin = Robolectric.buildActivity(ViewCheckin.class).setup().get();
		StandIns.waitFor(() -> "off".equals(status(checkin, "Front Door")));
		// Pushed through the PubNub hub model this time; the check-in light reads open rather than
		// the on that comes from the status table.
		PubNubStandIn.pubnub.hub2.broadcast("4D5E6F", 1, true);
		StandIns.waitFor(() -> "open".equals(status(checkin, "Front Door")));

		tap(checkin, "Front Door");
		ControlSensor sensor = open(ControlSensor.class, next(checkin));
		final TextView state = (TextView)sensor.findViewById(R.id.btnSimulate);
		StandIns.waitFor(() -> sensor.getString(R.string.opened).equals(state.getText().toString()));
		PubNubStandIn.pubnub.hub2.broadcast("4D5E6F", 1, false);
		StandIns.waitFor(() -> sensor.getString(R.string.closed).equals(state.getText().toString()));
	}

	@Test
	public void editHouseShowsTheHubsFirmwareNetworkAndTime() throws Exception {
		PubNubStandIn.login();
		PubNubStandIn.pubnub.hub2.firmware = "1015";
		// Sets the hub's clock to 07:30:00 today by storing its offset from now; at 15:00, for
		// example, the offset is minus 7.5 hours, and the screen shows 07:30 at any real time.
		Calendar half = Calendar.getInstance();
		half.set(Calendar.HOUR_OF_DAY, 7);
		half.set(Calendar.MINUTE, 30);
		half.set(Calendar.SECOND, 0);
		StandIns.hub.model.clockOffset = half.getTimeInMillis() - System.currentTimeMillis();
		final EditHouse edit = Robolectric.buildActivity(EditHouse.class).setup().get();
		StandIns.waitFor(() -> "1015".equals(text(edit, R.id.hubVerField)) && "00:0E:F3:0A:0B:0C".equals(text(edit, R.id.hubMACField))
				&& "07:30".equals(text(edit, R.id.hubTimeView)));
	}

	@Test
	public void aScenesButtonsSendItsGroupCommand() throws Exception {
		PubNubStandIn.login();
		ControlScene scene = Robolectric.buildActivity(ControlScene.class, new Intent().putExtra("sceneID", 401)).setup().get();
		final HubModel.Device lamp = StandIns.hub.device("1A2B3C"), coffee = StandIns.hub.device("2B3C4D");
		// Scene buttons get raw touch events and the double-tap wait instead of performClick.
		press(scene.findViewById(R.id.btnOff));
		StandIns.waitFor(() -> lamp.onLevel == 0 && coffee.onLevel == 0);
		press(scene.findViewById(R.id.btnOn));
		// On brings each member to its scene level, 191 for the lamp and 255 for the coffee maker.
		StandIns.waitFor(() -> lamp.onLevel == 191 && coffee.onLevel == 255);
	}

	private static Intent next(final Activity from) throws Exception {
		// A one-slot array lets the lambda hand back the intent it took; getNextStartedActivity
		// removes it, so it can be read only once.
		final Intent[] next = new Intent[1];
		StandIns.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search from v for the first shown itemName view whose text equals name; returns
	 * that view's parent, or null when nothing matches.
	 */
	private static View item(View v, String name) {
		if (v.getId() == R.id.itemName && v.isShown() && ((TextView)v).getText().toString().equals(name)) {
			return (View)v.getParent();
		}
		// The instanceof test in the condition ends the loop at once for leaf views.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			View found = item(((ViewGroup)v).getChildAt(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The item's status light as the screen shows it ("on", "open", …), or null while none shows. */
	private static String status(Activity screen, String name) {
		View light = item(screen.getWindow().getDecorView(), name).findViewById(R.id.itemStatus);
		// The light's state is read from its content description, not its image.
		return light.isShown() ? String.valueOf(light.getContentDescription()) : null;
	}

	private static void tap(Activity screen, String name) {
		View item = item(screen.getWindow().getDecorView(), name);
		// The item's direct parent must be the GridView, or the cast fails.
		GridView grid = (GridView)item.getParent();
		grid.performItemClick(item, grid.getPositionForView(item), 0);
		// Runs the click work posted to the main looper before the caller looks for a started
		// intent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A single tap: down, up, then the double-tap wait. */
	private static void press(View button) {
		// Up comes 50 ms after down at (5, 5); idling past the double-tap timeout plus 50 ms lets
		// a single-tap handler run.
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}
}
