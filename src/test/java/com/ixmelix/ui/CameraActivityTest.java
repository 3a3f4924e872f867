/*
 * Opens CameraActivity on a standard-definition camera served by SdCamera and checks the live
 * frames, panning and settings changes on the camera and in the cloud. setUp points the first
 * camera of house 101 at the server's videostream.cgi before logging in. The child editor screens
 * are started from the intent the camera screen last sent. They are saved through their menu, and
 * their result is handed back to the camera screen, as the system would.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmelix.StandIns;
import com.ixmelix.camera.HDVideoStreamManagerTest;
import com.ixmelix.camera.ISurfaceView;
import com.ixmelix.ixmelix3.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import standin.SdCamera;

/** A standard-definition camera's screen against the camera stand-in: live view, pan, settings. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	private SdCamera sd;
	private ActivityController<CameraActivity> controller;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		sd = SdCamera.start(0, "admin", "cam5ecret");
		// Must run before login so the app loads this URL with the account.
		cloudCamera().put("Url", "http://127.0.0.1:" + sd.port() + "/videostream.cgi");
		StandIns.login();
		HDVideoStreamManagerTest.phoneOnWifi();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null)
			controller.pause().stop().destroy();
		sd.stop();
		StandIns.stop();
	}

	static JSONObject cloudCamera() throws Exception {
		// Reads the cloud's live data, so the checks see whatever the app has saved since login.
		return StandIns.cloud.house(101).getJSONArray("CameraList").getJSONObject(0);
	}

	private CameraActivity open() {
		controller = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("cameraID", 601)).setup();
		return controller.get();
	}

	private static void touch(View v, int action) {
		// A touch at 0,0 with zero times, since only the action matters to the direction buttons.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Opens the screen that from started last, as the system would. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Fails unless the last screen started is of the expected type, then builds that screen
		// with the same intent so its extras arrive.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Saves the child screen and hands its result to the screen that started it. */
	private static void save(Activity parent, Activity child) {
		child.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemSave));
		// Passes the child's original intent, result code and result data to the parent's result
		// handling.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Settings tab, "Edit this": the camera's settings are read and shown. */
	private static void editThis(CameraActivity camera) throws Exception {
		camera.findViewById(R.id.btnSettings).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) menu.getContentView().findViewById(R.id.tracks)).getChildAt(0).performClick();
		final TextView brightness = (TextView) camera.findViewById(R.id.brightnessField);
		// A filled brightness field shows that the settings have been read from the camera.
		StandIns.waitFor(() -> brightness.getText().length() > 0);
	}

	@Test
	public void liveViewShowsFramesAndPans() throws Exception {
		CameraActivity camera = open();
		final ISurfaceView surface = (ISurfaceView) camera.findViewById(R.id.webcamSurface);
		StandIns.waitFor(() -> surface.getBitmapImage() != null);
		assertEquals(320, surface.getBitmapImage().getWidth());
		View right = camera.findViewById(R.id.cameraRightButton);
		// Holding the button keeps the camera moving until the touch is released.
		touch(right, MotionEvent.ACTION_DOWN);
		StandIns.waitFor(() -> sd.moving());
		touch(right, MotionEvent.ACTION_UP);
		StandIns.waitFor(() -> !sd.moving());
		// Only the pan has changed, so a right press moves the camera horizontally and not
		// vertically.
		assertTrue(sd.pan() > 0);
		assertEquals(0, sd.tilt());
	}

	@Test
	public void aPasswordWithAnAmpersandStillReachesTheCamera() throws Exception {
		// The camera's own password and the cloud's Creds both change, and logging in again makes
		// the app use the new one.
		sd.users.get(0)[1] = "cam&5ecret";
		cloudCamera().put("Creds", "admin:cam&5ecret");
		StandIns.login();
		CameraActivity camera = open();
		final ISurfaceView surface = (ISurfaceView) camera.findViewById(R.id.webcamSurface);
		StandIns.waitFor(() -> surface.getBitmapImage() != null);
		editThis(camera);
		camera.findViewById(R.id.mirrorButton).performClick();
		// A mirror change that takes effect shows the ampersand password reached the camera in a
		// usable form.
		StandIns.waitFor(() -> sd.flip == 1);
	}

	@Test
	public void brightnessContrastMirrorAndFlipChangeOnTheCamera() throws Exception {
		CameraActivity camera = open();
		editThis(camera);
		// The camera's brightness 128 of 255 shows as 7 on the picker's scale, whose top is 15.
		assertEquals("7", ((TextView) camera.findViewById(R.id.brightnessField)).getText().toString());	// 128 of 255
		camera.findViewById(R.id.brightnessField).performClick();
		EditNumberPicker picker = next(camera, EditNumberPicker.class);
		((SeekBar) picker.findViewById(R.id.valueBar)).setProgress(15);
		save(camera, picker);
		// The picker's top value 15 must reach the camera as its full 255.
		StandIns.waitFor(() -> sd.brightness == 255);

		camera.findViewById(R.id.contrastField).performClick();
		picker = next(camera, EditNumberPicker.class);
		((SeekBar) picker.findViewById(R.id.valueBar)).setProgress(2);
		save(camera, picker);
		StandIns.waitFor(() -> sd.contrast == 2);

		camera.findViewById(R.id.mirrorButton).performClick();
		StandIns.waitFor(() -> sd.flip == 1);
		camera.findViewById(R.id.flipButton).performClick();
		// The setting combines both changes: mirror alone gives 1, and flip on top of it gives 3.
		StandIns.waitFor(() -> sd.flip == 3);
	}

	@Test
	public void renameAndNewUserPasswordAndPortReachCameraAndCloud() throws Exception {
		CameraActivity camera = open();
		editThis(camera);
		camera.findViewById(R.id.nameField).performClick();
		EditCameraName name = next(camera, EditCameraName.class);
		name.valueField.setText("Front Door");
		save(camera, name);
		StandIns.waitFor(() -> cloudCamera().getString("CameraName").equals("Front Door"));

		camera.findViewById(R.id.userField).performClick();
		EditCameraUserName user = next(camera, EditCameraUserName.class);
		user.valueField.setText("keeper");
		save(camera, user);
		// The cloud stores the camera's credentials as user:password, and the camera's first user
		// gets the new name.
		StandIns.waitFor(() -> cloudCamera().getString("Creds").equals("keeper:cam5ecret"));
		assertEquals("keeper", sd.users.get(0)[0]);

		camera.findViewById(R.id.passwordField).performClick();
		EditCameraPassword password = next(camera, EditCameraPassword.class);
		password.valueField.setText("n3wSecret");
		save(camera, password);
		StandIns.waitFor(() -> cloudCamera().getString("Creds").equals("keeper:n3wSecret"));
		assertEquals("n3wSecret", sd.users.get(0)[1]);

		// Picks a port that is free now, so the camera server can move to it.
		final int newPort = SdCamera.freePort();
		camera.findViewById(R.id.portField).performClick();
		final EditCameraPort port = next(camera, EditCameraPort.class);
		port.valueField.setText("" + newPort);
		// The result is not passed back here, because the port editor finishes itself once the
		// change is done, which the next line waits for.
		port.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemSave));
		StandIns.waitFor(() -> port.isFinishing());
		assertEquals(newPort, sd.port());
		// The cloud URL keeps its host and path and takes the new port.
		assertEquals("http://127.0.0.1:" + newPort + "/videostream.cgi", cloudCamera().getString("Url"));
	}
}
