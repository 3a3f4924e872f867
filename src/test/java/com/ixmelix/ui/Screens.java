package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;

import com.ixmelix.IxmelixService.House;
import com.ixmelix.StandIns;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.IdentityHashMap;
import java.util.Map;

/** Moves between the app's screens as the system does: the screen below pauses, then gets the result and resumes. */
final class Screens {
	private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<Activity, ActivityController<?>>();

	private Screens() {
	}

	/**
	 * Signs in as the login screen does: loads the account, then polls the main thermostat, here
	 * at the ten-minute pace the tab bar sets once a reading is known, so that no screen adds a
	 * reading of its own to the hub's one message buffer while a test drives it.
	 */
	static void login() throws Exception {
		final House house = StandIns.login();
		TheApp.getInstance().thermostatUpdateInterval = 600000;
		TheApp.getInstance().startDefaultThermostatUpdateTimer();
		StandIns.waitFor(() -> house.defaultThermostatTemperature != 0);
	}

	/** Types the seeded user and this password into the login screen and taps Login. */
	static void signIn(LoginActivity login, String password) {
		((EditText)login.findViewById(R.id.username)).setText(StandIns.USER);
		((EditText)login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Opens the screen that from started last. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		controllers.get(from).pause();
		return open(type, parcelled(intent));
	}

	/** The intent as the system delivers it to another screen: through a parcel. */
	static Intent parcelled(Intent intent) {
		if (intent == null)
			return null;
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Hands the finished child's result to the screen that started it. */
	static void back(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), parcelled(shadowOf(child).getResultIntent()));
		controllers.get(parent).resume();
	}

	static void save(Activity activity) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemSave));
	}

	/** Waits until the latest dialog shows the message. */
	static void waitForMessage(final String message) throws Exception {
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	static JSONObject find(JSONArray list, String key, int id) throws Exception {
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getInt(key) == id)
				return list.getJSONObject(i);
		return null;
	}
}
