/*
 * Tests the thermostat screens against the StandIns hub and a NestServer. setUp signs in, points
 * HTTPS traffic at the Nest server through the proxy system properties, and swaps in the server's
 * socket factory; tearDown undoes these steps. Screens are built directly with Robolectric. The
 * Nest sign-in chain passes results back by hand with receiveResult. drag turns set-point values
 * into touch points on the slider's arc.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelix.StandIns;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.nest.NestAuthActivity;
import com.ixmelix.nest.NestSignInActivity;
import com.ixmelix.ui.thermostat.SliderView;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HubModel;
import standin.NestServer;

@RunWith(RobolectricTestRunner.class)
public class ThermostatTest {
	private NestServer nest;
	/**
	 * The default factory in place before setUp, put back in tearDown since the setting is
	 * process-wide.
	 */
	private SSLSocketFactory sockets;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		StandIns.login();
		nest = NestServer.start(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		// HTTPS requests then go to the Nest server through a proxy on its own port.
		System.setProperty("https.proxyPort", Integer.toString(nest.port()));
		sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
		// HTTPS connections made through HttpsURLConnection now use sockets built by the Nest
		// server.
		HttpsURLConnection.setDefaultSSLSocketFactory(nest.clientSockets());
	}

	@After
	public void tearDown() throws Exception {
		nest.stop();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
		StandIns.stop();
	}

	@Test
	public void hubThermostatReadAndControl() throws Exception {
		// Same id as the hub device checked below, so screen and hub refer to one thermostat.
		ControlThermostat screen = Robolectric.buildActivity(ControlThermostat.class, new Intent().putExtra("iid", "6F7081")).setup().get();
		TextView temp = (TextView) screen.findViewById(R.id.therm_temp);
		TextView heat = (TextView) screen.findViewById(R.id.therm_heat);
		TextView cool = (TextView) screen.findViewById(R.id.therm_cool);
		// Readings arrive asynchronously, so this waits on heat before reading temperature and
		// humidity once.
		waitForText(heat, "68\u00b0");
		assertEquals("71\u00b0", temp.getText().toString());
		assertEquals("45%", ((TextView) screen.findViewById(R.id.therm_humidity)).getText().toString());

		HubModel.Device dev = StandIns.hub.device("6F7081");
		SliderView slider = (SliderView) screen.findViewById(R.id.thermostat_control_surface);
		drag(slider, 68, 70);
		waitForText(heat, "70\u00b0");
		assertEquals(70, dev.heatPoint);
		screen.findViewById(R.id.therm_cool_button).performClick();
		waitForText(cool, "78\u00b0");
		// Cool mode shows the cool point (78) in place of heat and sets the hub device's mode to
		// 2.
		assertEquals(2, dev.mode);
		drag(slider, 78, 75);
		waitForText(cool, "75\u00b0");
		assertEquals(75, dev.coolPoint);
		screen.findViewById(R.id.therm_fan_button).performClick();
		StandIns.waitFor(() -> dev.fanOn);
	}

	@Test
	public void navBarShowsDefaultThermostatTemperature() throws Exception {
		// Set before the screen is built so the reading the tab shows is 74.
		StandIns.hub.device("6F7081").temperature = 74;
		ViewFavorites screen = Robolectric.buildActivity(ViewFavorites.class).setup().get();
		TextView tab = (TextView) screen.findViewById(R.id.temperature);
		StandIns.waitFor(() -> tab.getVisibility() == View.VISIBLE);
		assertEquals("74\u00b0", tab.getText().toString());
	}

	@Test
	public void addNestThermostatThenControlIt() throws Exception {
		WizardAddSelectThermostat add = Robolectric.buildActivity(WizardAddSelectThermostat.class).setup().get();
		add.findViewById(R.id.linearViewAddNestThermostat).performClick();
		Intent auth = shadowOf(add).getNextStartedActivity();
		NestAuthActivity authScreen = Robolectric.buildActivity(NestAuthActivity.class, auth).setup().get();
		Intent signIn = shadowOf(authScreen).getNextStartedActivity();
		NestSignInActivity page = Robolectric.buildActivity(NestSignInActivity.class, signIn).setup().get();
		// The sign-in form is found by position: children 0 and 1 are the two fields, 2 is the
		// submit view.
		ViewGroup form = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("nest@example.com");
		((EditText) form.getChildAt(1)).setText("nest5ecret");
		form.getChildAt(2).performClick();
		StandIns.waitFor(() -> page.isFinishing());
		// Results go back by hand, innermost first, each after its screen has finished.
		shadowOf(authScreen).receiveResult(signIn, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		StandIns.waitFor(() -> authScreen.isFinishing());
		shadowOf(add).receiveResult(auth, shadowOf(authScreen).getResultCode(), shadowOf(authScreen).getResultIntent());
		StandIns.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);

		WizardNestSelectThermostat select = Robolectric.buildActivity(WizardNestSelectThermostat.class, shadowOf(add).getNextStartedActivity()).setup().get();
		ListView list = (ListView) select.findViewById(R.id.thermostatList);
		assertEquals(2, list.getCount());
		// Two thermostats in either order; picks whichever row is Hallway.
		shadowOf(list).performItemClick("Hallway".equals(list.getItemAtPosition(0)) ? 0 : 1);
		select.findViewById(R.id.btnNext).performClick();
		WizardControlThermostats control = Robolectric.buildActivity(WizardControlThermostats.class, shadowOf(select).getNextStartedActivity()).setup().get();
		TextView heat = (TextView) control.findViewById(R.id.therm_heat);
		waitForText(heat, "68\u00b0");
		assertEquals("69\u00b0", ((TextView) control.findViewById(R.id.therm_temp)).getText().toString());

		// The server's live JSON for Hallway; the waits below poll it as the app's requests change
		// it.
		JSONObject hallway = nest.thermostats.get("n7Hallway0A1B");
		drag((SliderView) control.findViewById(R.id.thermostat_control_surface), 68, 70);
		StandIns.waitFor(() -> hallway.getDouble("target_temperature_f") == 70);
		waitForText(heat, "70\u00b0");
		control.findViewById(R.id.therm_cool_button).performClick();
		StandIns.waitFor(() -> hallway.getString("hvac_mode").equals("cool"));
		control.findViewById(R.id.therm_fan_button).performClick();
		StandIns.waitFor(() -> hallway.getBoolean("fan_timer_active"));
		Button away = (Button) control.findViewById(R.id.therm_home_away_button);
		away.performClick();
		// The button is disabled while a change is pending, so waiting for it to be enabled
		// ensures the second tap is not ignored.
		StandIns.waitFor(() -> away.getText().toString().equals("Away") && away.isEnabled());
		assertEquals("away", nest.structures.get("st-maple").getString("away"));
		away.performClick();
		StandIns.waitFor(() -> away.getText().toString().equals("Home") && away.isEnabled());

		control.findViewById(R.id.btnDone).performClick();
		StandIns.waitFor(() -> shadowOf(control).peekNextStartedActivity() != null);
		JSONArray devices = StandIns.cloud.house(101).getJSONArray("DeviceList");
		// Done stores the chosen thermostat as the last entry of the house's DeviceList.
		assertEquals("n7Hallway0A1B", devices.getJSONObject(devices.length() - 1).getString("SerialNumber"));
	}

	/** Waits until the caption shows text (a pending set point shows a spinner instead). */
	static void waitForText(TextView view, String text) throws Exception {
		// The visibility check matters because a pending set point hides the text behind a
		// spinner.
		StandIns.waitFor(() -> view.getVisibility() == View.VISIBLE && view.getText().toString().equals(text));
	}

	/** Drags the slider's handle at value from to value to, as a finger on the arc does, once the dial's opening sweep is over. */
	static void drag(SliderView slider, int from, int to) throws Exception {
		// Waits 1.5 s of wall-clock time; without it the opening sweep could still be running when
		// touched.
		long settled = System.currentTimeMillis() + 1500;
		StandIns.waitFor(() -> System.currentTimeMillis() > settled);
		// Drawing once into a bitmap of the slider's size runs its draw code before any touch.
		slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(slider, MotionEvent.ACTION_DOWN, from);
		touch(slider, MotionEvent.ACTION_MOVE, to);
		touch(slider, MotionEvent.ACTION_UP, to);
	}

	private static void touch(SliderView slider, int action, int value) {
		// The arc starts at 120° and spans 300°, with 0.5 added to aim inside the value's step;
		// e.g. min 40, max 100 and value 70 give 120 + 30.5 × 300 / 60 = 272.5°.
		double angle = Math.toRadians(120 + (value + 0.5 - slider.getMinValue()) * 300 / (slider.getMaxValue() - slider.getMinValue()));
		// Radius is 85% of half the shorter side, measured from the view's centre.
		float r = Math.min(slider.getWidth(), slider.getHeight()) * 0.85f / 2;
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.getWidth() / 2f + r * (float) Math.cos(angle),
				slider.getHeight() / 2f + r * (float) Math.sin(angle), 0));
	}
}
