/*
 * Shows one IP camera's live video with its settings and lets the user edit them, streaming
 * through HDVideoStreamManager for HD cameras and VideoStreamManager otherwise. onCreate loads the
 * camera from the account's house, or in wizard mode first saves the camera passed in the intent
 * through SaveCameraTask, then sizes the video frame and starts the stream. Each edit opens a
 * sub-activity with request code 0, and onActivityResult tells the edits apart by result code. It
 * stages the new values in shared fields (param, value, newUserName, newPassword, currentSettings)
 * and starts an AsyncTask. Each of those tasks shows a progress dialog and calls pauseVideo before
 * it talks to the camera or server, and on completion calls resumePlayback to restart the stream
 * and refresh the fields.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.Const;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.DeleteTask;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.TheApp;
import com.ixmelix.VideoSource;
import com.ixmelix.camera.CameraCGI;
import com.ixmelix.camera.CameraUtil;
import com.ixmelix.camera.HDVideoStreamManager;
import com.ixmelix.camera.ISurfaceView;
import com.ixmelix.camera.VideoStreamManager;
import com.ixmelix.comm.HttpUtil;
import com.ixmelix.ixmelix3.R;
import com.jallevan.sdk.UtilLog;

import java.io.IOException;
import java.net.URLEncoder;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONException;

/**
 * An activity representing a single camera detail.
 */
public class CameraActivity extends NavBarActivity implements View.OnClickListener {
	/**
	 * Created only in onCreate and only for HD cameras, so it stays null for other cameras and
	 * every use is null-checked.
	 */
	public HDVideoStreamManager hdVideoStreamManager;

	private static final int NO_FLIP = 0;
	private static final int VERTICAL_FLIP = 1;
	private static final int HORIZONTAL_FLIP = 2;
	private static final int VERTICAL_HORIZONTAL_FLIP = 3;

	private LinearLayout hdcamview;

	/**
	 * Popup menu shown by onSettingsClick: item 1 reveals the info view, wires the delete row and
	 * rereads camera settings; item 2 opens EditGeneral.
	 */
	private QuickAction quickAction;
	private LinearLayout isP2pUsedLayout;
	private View p2pUsedDividerView;

	private TextView p2pPortField;

	/**
	 * Picker scale for contrast: ReadStatusTask maps raw camera values onto 0..6, and onContrast
	 * passes the same 6 as "max".
	 */
	private final int MAX_CONTRAST = 6;
	/**
	 * Picker scale for brightness: ReadStatusTask maps raw camera values onto 0..15, and
	 * onBrightness passes the same 15 as "max".
	 */
	private final int MAX_BRIGHTNESS = 15;
	/**
	 * The PARAM_ codes are stored in param and pick the branch UpdateCameraTask runs.
	 */
	private final int PARAM_BRIGHTNESS = 1;
	private final int PARAM_CONTRAST = 2;
	private final int PARAM_FLIPMODE = 3;
	private final int PARAM_MIRRORMODE = 4;

	private House house;
	private Camera camera = null;
	private ProgressBar webcamProgress = null;
	private VideoSource webcamSource = null;

	private ImageButton cameraUpButton = null;
	private ImageButton cameraDownButton = null;
	private ImageButton cameraLeftButton = null;
	private ImageButton cameraRightButton = null;

	private TextView nameLabel = null;
	private TextView iconLabel = null;
	private TextView displayTypeLabel = null;
	private TextView roomMemberLabel = null;
	private TextView sceneMemberLabel = null;
	private TextView brightnessLabel = null;
	private TextView contrastLabel = null;
	private TextView cameraTypeLabel = null;
	private TextView localUrlLabel = null;
	private TextView remoteUrlLabel = null;
	private TextView portLabel = null;
	private TextView userLabel = null;
	private TextView passwordLabel = null;

	private TextView titleField = null;
	private TextView nameField = null;
	private ImageView iconField = null;
	private TextView displayTypeField = null;
	private ToggleButton mirrorButton = null;
	private ToggleButton flipButton = null;
	private TextView cameraTypeField = null;
	private TextView cameraModelField = null;
	private TextView localUrlField = null;
	private TextView remoteUrlField = null;
	private TextView portField = null;
	private TextView userField = null;
	private TextView passwordField = null;
	private TextView brightnessField = null;
	private TextView contrastField = null;
	private View cameraInfoView = null;

	private ReadStatusTask statusTask = null;
	/**
	 * Holds the most recent UpdateCameraTask; resumePlayback checks its status before restarting a
	 * non-HD stream.
	 */
	private UpdateCameraTask SaveDeviceTask = null;
	private UpdateCameraUsersTask updateUserTask = null;
	private HDUpdateCameraUsersTask hdupdateUserTask = null;
	private SaveCameraTask saveTask = null;

	/**
	 * Last settings read from the camera, with brightness and contrast converted to picker scale
	 * by ReadStatusTask; edits write into it before they are sent.
	 */
	CameraCGI.CameraSettings currentSettings = new CameraCGI.CameraSettings();
	private TextView roomMemberCount = null;
	/**
	 * Staged by onActivityResult (codes 11 and 12) and read by both user-update tasks; the field
	 * that was not edited is set to the camera's current value.
	 */
	private String newUserName;
	private String newPassword;
	private boolean isWizard = false;
	/**
	 * Comes from the "cameraID" extra (0 if absent) or is written by SaveCameraTask after the
	 * server save; initCamera looks the camera up by it.
	 */
	private int cameraID = 0;
	/**
	 * When set, the info view starts visible, settings are read at once and the delete row is
	 * shown.
	 */
	private boolean editMode = false;
	private int[] cameraControls = { R.id.cameraUpButton, R.id.cameraDownButton, R.id.cameraLeftButton, R.id.cameraRightButton };
	private ImageView webcamStatus = null;
	private FrameLayout webcamFrame = null;
	private ISurfaceView webcamSurface = null;
	private ToggleButton useP2PButton = null;

	private VideoStreamManager streamManager = null;
	private final String QSG_URL = "http://www.ixmelix.com/cameradocs.html";
	/**
	 * True from UpdateCameraTask.onPreExecute until its onPostExecute.
	 */
	private boolean updateCamera = false;
	/**
	 * Set on the UI thread just before an UpdateCameraTask starts and read in its doInBackground,
	 * so only one settings change can be staged at a time.
	 */
	private int param;
	/**
	 * New brightness or contrast value taken from the picker result; -1 means the extra was
	 * missing.
	 */
	private int value;
	/**
	 * Set by pauseVideo so that resumePlayback restarts an HD stream once, and cleared after that
	 * restart.
	 */
	private boolean isPause = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.camera, true);
		findViewById(R.id.helpRow).setOnClickListener(onDeviceHelp);
		findViewById(R.id.helpLabel).setOnClickListener(onDeviceHelp);
		roomMemberCount = (TextView) findViewById(R.id.roomMemberCount);
		cameraUpButton = (ImageButton) findViewById(R.id.cameraUpButton);
		cameraDownButton = (ImageButton) findViewById(R.id.cameraDownButton);
		cameraLeftButton = (ImageButton) findViewById(R.id.cameraLeftButton);
		cameraRightButton = (ImageButton) findViewById(R.id.cameraRightButton);
		webcamFrame = (FrameLayout) findViewById(R.id.webcamFrame);
		webcamSurface = (ISurfaceView) findViewById(R.id.webcamSurface);

		hdcamview = (LinearLayout) webcamFrame.findViewById(R.id.hdcamview);
		cameraInfoView = findViewById(R.id.cameraInfoView);

		nameLabel = (TextView) findViewById(R.id.nameLabel);
		iconLabel = (TextView) findViewById(R.id.iconLabel);
		displayTypeLabel = (TextView) findViewById(R.id.displayTypeLabel);
		roomMemberLabel = (TextView) findViewById(R.id.roomMemberLabel);
		sceneMemberLabel = (TextView) findViewById(R.id.sceneMemberLabel);
		brightnessLabel = (TextView) findViewById(R.id.brightnessLabel);
		contrastLabel = (TextView) findViewById(R.id.contrastLabel);
		cameraTypeLabel = (TextView) findViewById(R.id.cameraTypeLabel);
		localUrlLabel = (TextView) findViewById(R.id.localUrlLabel);
		remoteUrlLabel = (TextView) findViewById(R.id.remoteUrlLabel);
		portLabel = (TextView) findViewById(R.id.portLabel);
		userLabel = (TextView) findViewById(R.id.userLabel);
		passwordLabel = (TextView) findViewById(R.id.passwordLabel);

		titleField = (TextView) findViewById(R.id.titleText);
		nameField = (TextView) findViewById(R.id.nameField);
		iconField = (ImageView) findViewById(R.id.iconField);
		displayTypeField = (TextView) findViewById(R.id.displayTypeField);
		mirrorButton = (ToggleButton) findViewById(R.id.mirrorButton);
		flipButton = (ToggleButton) findViewById(R.id.flipButton);
		cameraTypeField = (TextView) findViewById(R.id.cameraTypeField);
		cameraModelField = (TextView) findViewById(R.id.cameraModelField);
		localUrlField = (TextView) findViewById(R.id.localUrlField);
		remoteUrlField = (TextView) findViewById(R.id.remoteUrlField);
		portField = (TextView) findViewById(R.id.portField);
		userField = (TextView) findViewById(R.id.userField);
		passwordField = (TextView) findViewById(R.id.passwordField);
		brightnessField = (TextView) findViewById(R.id.brightnessField);
		contrastField = (TextView) findViewById(R.id.contrastField);

		nameLabel.setOnClickListener(this);
		iconLabel.setOnClickListener(this);
		displayTypeLabel.setOnClickListener(this);
		roomMemberLabel.setOnClickListener(this);
		sceneMemberLabel.setOnClickListener(this);
		brightnessLabel.setOnClickListener(this);
		contrastLabel.setOnClickListener(this);
		cameraTypeLabel.setOnClickListener(this);
		cameraModelField.setOnClickListener(this);
		localUrlLabel.setOnClickListener(this);
		remoteUrlLabel.setOnClickListener(this);
		portLabel.setOnClickListener(this);
		userLabel.setOnClickListener(this);
		passwordLabel.setOnClickListener(this);

		nameField.setOnClickListener(this);
		iconField.setOnClickListener(this);
		displayTypeField.setOnClickListener(this);
		brightnessField.setOnClickListener(this);
		contrastField.setOnClickListener(this);
		mirrorButton.setOnClickListener(this);
		flipButton.setOnClickListener(this);
		cameraTypeField.setOnClickListener(this);
		localUrlField.setOnClickListener(this);
		remoteUrlField.setOnClickListener(this);
		portField.setOnClickListener(this);
		userField.setOnClickListener(this);
		passwordField.setOnClickListener(this);

		Intent intent = getIntent();
		// Missing extras fall back to camera 0, not edit mode and not wizard.
		cameraID = intent.getIntExtra("cameraID", 0);
		editMode = intent.getBooleanExtra("editMode", false);
		isWizard = intent.getBooleanExtra("isWizard", false);
		house = Account.getInstance().getHouse(null);

		// In wizard mode the camera is unmarshalled from the intent and saved in the background.
		// Its fields are filled only when SaveCameraTask.onPostExecute calls initCamera, which
		// then replaces camera with the copy found in the house.
		if (isWizard) {

			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
			camera = intent.getParcelableExtra("camera");

			UtilLog.d("onCreate " + "isWizard " + "camera.deviceType=" + camera.deviceType + " camera.ip=" + camera.ip + " camera.username=" + camera.username
					+ " camera.webPort=" + camera.webPort + " camera.mediaPort=" + camera.mediaPort + " camera.uid=" + camera.uid
					+ " camera.dhcp=" + camera.dhcpenable);

			saveTask = new SaveCameraTask();
			// Honeycomb and later get the thread-pool executor so tasks run in parallel; older
			// releases use plain execute. Every task in this class repeats this pattern.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camera);
			else
				saveTask.execute(camera);
		} else
			initCamera();

		// The lookup in initCamera, or the wizard extra, may yield no camera; finishing and
		// returning keeps the rest of onCreate from dereferencing null.
		if (camera == null) {
			finish();
			return;
		}

		UtilLog.d("onCreate " + " camera.deviceType=" + camera.deviceType + " camera.ip=" + camera.ip + " camera.username=" + camera.username
				+ " camera.webPort=" + camera.webPort + " camera.mediaPort=" + camera.mediaPort + " camera.uid=" + camera.uid);

		// The P2P row is shown only for HD cameras; each view is null-checked so a layout without
		// these rows still works.
		if (camera.isHighDef()) {

			isP2pUsedLayout = (LinearLayout) findViewById(R.id.p2pUsedRow);
			p2pUsedDividerView = findViewById(R.id.p2pUsedDivider);
			if (p2pUsedDividerView != null)
				p2pUsedDividerView.setVisibility(View.VISIBLE);

			if (isP2pUsedLayout != null) {
				isP2pUsedLayout.setVisibility(View.VISIBLE);
				useP2PButton = (ToggleButton) findViewById(R.id.p2pUsedButton);
				if (useP2PButton != null) {
					// isP2pUsed is stored as an int, 1 meaning on.
					useP2PButton.setChecked((camera.isP2pUsed == 1) ? true : false);
					useP2PButton.setOnClickListener(this);
				}

				p2pPortField = (TextView) findViewById(R.id.p2pPortField);
				if (p2pPortField != null)
					p2pPortField.setText(String.valueOf(camera.p2pPort));
			}
		}

		// Size the media view from the screen height: 16:9 for HD cameras, 4:3 otherwise

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// The screen height in pixels is used as the base length for both dimensions.
		int w = metrics.heightPixels;
		int h;

		// Example with a height of 1280: HD gives h = round(1280 * 0.5625) = 720, non-HD gives h =
		// 960.
		if (camera.isHighDef())
			h = Math.round(w * 0.5625f);
		else
			h = Math.round(w * 0.75f);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webcamFrame.getLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		// Continuing the example, HD gets width 720 and height (int)(720 * 0.5625) = 405, a 16:9
		// box; non-HD gets width 960 and height 720, a 4:3 box.
		if (camera.isHighDef()) {
			params.width = (int) (w * 0.5625f);
			params.height = (int) (h * 0.5625f);
		} else {
			params.width = (int) (w * 0.75f);
			params.height = (int) (h * 0.75f);
		}

		webcamFrame.setLayoutParams(params);

		// When the architecture name contains "86", clearing camera skips the stream setup below,
		// and onResume then finishes the activity because camera is null.
		if (System.getProperty("os.arch").contains("86"))
			camera = null;

		if (camera != null) {
			if (camera.isHighDef()) {
				hdVideoStreamManager = new HDVideoStreamManager(this, house, camera);
				hdVideoStreamManager.startStream(camera);
			} else {
				streamManager = new VideoStreamManager(this, house, camera);
				streamManager.startCamera(camera);
			}
		}

		// The ids 1 and 2 given here are the actionId values tested in the click listener below.
		ActionItem nextItem = new ActionItem(1, getString(R.string.editThis));
		ActionItem prevItem = new ActionItem(2, getString(R.string.editGeneral));

		quickAction = new QuickAction(this, 1);
		quickAction.addActionItem(nextItem);
		quickAction.addActionItem(prevItem);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {

				// Same delete wiring as initCamera uses in edit mode; the camera is removed only
				// after the user confirms the dialog.
				if (actionId == 1) {
					cameraInfoView.setVisibility(View.VISIBLE);
					View v = findViewById(R.id.deleteDeviceRowLayout);
					if (v != null)
						v.setVisibility(View.VISIBLE);

					v = findViewById(R.id.deleteDeviceRow);
					if (v != null)
						v.setOnClickListener(new View.OnClickListener() {

							public void onClick(View view) {
								AlertDialog alertDialog = new AlertDialog.Builder(CameraActivity.this).setNegativeButton(getString(R.string.cancel), null)
										.setTitle(getString(R.string.confirm_remove)).setMessage(String.format(getString(R.string.remove_message), camera.cameraName))
										.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												removeCamera(camera.ID);
											}
										}).create();

								alertDialog.show();

							}
						});

					// A fresh status read starts each time "edit this" is chosen, so the fields
					// reflect the camera's current state.
					statusTask = new ReadStatusTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
					else
						statusTask.execute(new Void[] { null });

				} else {
					((TheApp) getApplication()).trackEvent("MENU", "Edit Settings");
					Intent intent = new Intent(CameraActivity.this, EditGeneral.class);
					intent.putExtra("fromTab", 5);
					startActivity(intent);
				}
			}
		});

		// Outside edit mode the info view stays hidden until the quick action reveals it.
		if (editMode)
			cameraInfoView.setVisibility(View.VISIBLE);
		else
			cameraInfoView.setVisibility(View.GONE);

		selectSettings();
	}

	@SuppressLint("NewApi")
	private void initCamera() {
		if (house != null) {
			camera = house.findCameraByID(cameraID);
			if (camera != null) {

				UtilLog.d("onCreate " + "initCamera " + "camera.deviceType=" + camera.deviceType + " camera.ip=" + camera.ip + " camera.username=" + camera.username
						+ " camera.webPort=" + camera.webPort + " camera.mediaPort=" + camera.mediaPort + " camera.uid=" + camera.uid
						+ " camera.url=" + camera.url + " camera.port=" + camera.port);
				titleField.setText(camera.cameraName);
				nameField.setText(camera.cameraName);
				localUrlField.setText(camera.url.replace("http://", ""));
				camera.ip = camera.url.replace("http://", "");
				portField.setText("" + camera.port);
				userField.setText(camera.username);
				// A model of 0 is shown as "Unknown"; any other value is shown as its number.
				cameraModelField.setText((camera.model == 0) ? "Unknown" : String.valueOf(camera.model));
				passwordField.setText("************");
				remoteUrlField.setText(house.Remote_IP);

				// The bounds check keeps an out-of-range icon index from reaching Const.ICONS; in
				// that case the existing image stays.
				if (camera.icon >= 0 && camera.icon < Const.ICONS.length)
					iconField.setImageResource(Const.getIcon(camera.icon));

			}
		}

		if (editMode) {

			// Cancels any earlier read so a second one does not race it; cancel(false) lets a
			// running background step finish but suppresses its onPostExecute.
			if (statusTask != null) {
				statusTask.cancel(false);
				statusTask = null;
			}
			statusTask = new ReadStatusTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			else
				statusTask.execute((Void[]) null);

			View v = findViewById(R.id.deleteDeviceRowLayout);
			if (v != null)
				v.setVisibility(View.VISIBLE);

			v = findViewById(R.id.deleteDeviceRow);
			if (v != null)
				v.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						AlertDialog alertDialog = new AlertDialog.Builder(CameraActivity.this).setNegativeButton(getString(R.string.cancel), null)
								.setTitle(getString(R.string.confirm_remove)).setMessage(String.format(getString(R.string.remove_message), camera.cameraName))
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										removeCamera(camera.ID);
									}
								}).create();

						alertDialog.show();

					}
				});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		if (isWizard) {
			getSupportMenuInflater().inflate(R.menu.done, menu);
			result = true;
		} else {
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (isWizard) {
			Intent intent = new Intent(this, WizardIpCameraFinish.class);
			intent.putExtra("camera", this.camera);
			startActivity(intent);
			setResult(Activity.RESULT_OK);
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		if (!isWizard) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseVideo();
	}

	private void pauseVideo() {

		isPause = true;
		((TheApp) getApplication()).setIsSaveCameraWizard(false);

		if (camera != null && !camera.isHighDef()) {
			if (streamManager != null) {
				streamManager.stopCamera();
			}
		} else if (camera != null) {
			if (hdVideoStreamManager != null)
				hdVideoStreamManager.stopStream(false);
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();

		if (camera == null)
			finish();
		else {
			resumePlayback();
		}
	}

	void resumePlayback() {
		if (this.camera != null) {
			// The count shown is the camera's rooms plus one; e.g. two rooms display 3.
			int count = 0 + 1;
			count = camera.rooms.size() + 1; // plus 1 for self

			roomMemberCount.setText(String.valueOf(count));

			if (!camera.isHighDef()) {
				// The non-HD stream restarts unless an UpdateCameraTask exists, has not finished
				// and updateCamera is still true.
				if (SaveDeviceTask == null || (SaveDeviceTask != null && SaveDeviceTask.getStatus() == AsyncTask.Status.FINISHED) || !updateCamera) {
					streamManager.startCamera(this.camera);
				}
			} else {
				// An HD stream restarts only if pauseVideo ran since the last restart, so repeated
				// calls do not start it twice.
				if (isPause) {
					if (hdVideoStreamManager != null)
						hdVideoStreamManager.startStream(camera);

					isPause = false;
				}
			}

			// Fields are refreshed because sub-activities and tasks may have changed the camera's
			// name, address, credentials or icon.
			if (this.camera != null) {
				titleField.setText(camera.cameraName);
				nameField.setText(camera.cameraName);
				localUrlField.setText(camera.url.replace("http://", ""));
				portField.setText("" + camera.port);
				userField.setText(camera.username);
				passwordField.setText("***********");
				remoteUrlField.setText(house.Remote_IP);

				if (this.camera.icon >= 0 && this.camera.icon < Const.ICONS.length)
					iconField.setImageResource(Const.getIcon(this.camera.icon));
			}

			if (camera.isHighDef())
				cameraTypeField.setText(R.string.ixmelixHdIpCamera);
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			switch (resultCode) {
			// RESULT_OK comes back from the number picker; its "type" extra picks PARAM_BRIGHTNESS
			// or PARAM_CONTRAST and currentSettings is updated before the send.
			case Activity.RESULT_OK: {
				String type = data.getStringExtra("type");
				int newValue = data.getIntExtra("value", -1);
				param = -1;
				if (type != null && type.equals("Brightness")) {
					Log.d("IPCAM", "Brightness - " + String.valueOf(newValue));
					param = PARAM_BRIGHTNESS;
					currentSettings.brightness = newValue;
				} else if (type != null && type.equals("Contrast")) {
					Log.d("IPCAM", "Contrast - " + String.valueOf(newValue));
					param = PARAM_CONTRAST;
					currentSettings.contrast = newValue;
				}

				value = newValue;
				// A camera update starts only when a known type arrived and the value extra was
				// present (not -1).
				if (param > 0 && value >= 0) {
					SaveDeviceTask = new UpdateCameraTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						SaveDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
					else
						SaveDeviceTask.execute(new Void[] { null });
				}
			}
				// Returning here skips the server save below; only the camera itself is updated.
				return;

			case 6: { // camera name edited

				String name = data.getStringExtra("name");
				// Only a non-empty name that differs from the current one is applied.
				if (name != null && name.length() > 0 && !name.equals(camera.cameraName)) {
					camera.cameraName = name;
					titleField.setText(camera.cameraName);
					nameField.setText(camera.cameraName);
				}
			}
				break;

			case 9: // camera icon edited
				// If the extra is missing, the default is Const.getIcon(0), and the bounds check
				// then decides whether the icon view changes.
				camera.icon = data.getIntExtra("icon", Const.getIcon(0));
				if (camera.icon >= 0 && camera.icon < Const.ICONS.length)
					iconField.setImageResource(Const.getIcon(camera.icon));
				break;

			case 11: // camera user name edited
				newUserName = data.getStringExtra("name");
				// Only the user name changed, so the current password is sent unchanged with it.
				newPassword = camera.password;

				if (camera.isHighDef()) {
					hdupdateUserTask = new HDUpdateCameraUsersTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						hdupdateUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					else
						hdupdateUserTask.execute((Void[]) null);
				} else {
					updateUserTask = new UpdateCameraUsersTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						updateUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					else
						updateUserTask.execute((Void[]) null);
				}
				return;

			case 12: // camera password edited
				newPassword = data.getStringExtra("password");
				UtilLog.d("onActivityResult EDIT_PASSWORD");
				// Only the password changed, so the current user name is sent unchanged with it.
				newUserName = camera.username;
				if (camera.isHighDef()) {
					hdupdateUserTask = new HDUpdateCameraUsersTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						hdupdateUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					else
						hdupdateUserTask.execute((Void[]) null);
				} else {
					updateUserTask = new UpdateCameraUsersTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						updateUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					else
						updateUserTask.execute((Void[]) null);
				}
				return;

			// Any other result code leaves the camera untouched and saves nothing.
			default:
				return;
			}

			// Reached only by result codes 6 and 9 through their break. It saves the whole camera
			// record behind a non-cancelable progress dialog.
			new SaveWebDataItemTask() {
				ProgressDialog progressDlg = null;

				@Override
				protected void onPreExecute() {
					progressDlg = new ProgressDialog(CameraActivity.this);
					progressDlg.setCancelable(false);
					progressDlg.show();
					progressDlg.setMessage("Updating camera...");
				}

				@Override
				protected void onPostExecute(String result) {
					// Dismissing can throw if the activity window is already gone; the exception
					// is swallowed so onPostExecute cannot crash.
					if (progressDlg != null) {
						try {
							if (progressDlg != null) {
								progressDlg.dismiss();
								progressDlg = null;
							}
						} catch (Exception ex) { // just in case
						}
					}
				}
			}.execute(camera);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == nameLabel || v == nameField) {
			onName();
		} else if (v == iconLabel || v == iconField) {
			onIcon();
		} else if (v == displayTypeLabel || v == displayTypeField) {
			onDisplayType();
		} else if (v == roomMemberLabel) {
			onRoomMembership();
		} else if (v == sceneMemberLabel) {
			onSceneMembership();
		} else if (v == brightnessLabel || v == brightnessField) {
			onBrightness();
		} else if (v == contrastLabel || v == contrastField) {
			onContrast();
		} else if (v == mirrorButton) {
			onMirror();
		} else if (v == flipButton) {
			onFlip();
		} else if (v == cameraTypeLabel || v == cameraTypeField) {
			onCameraType();
		} else if (v == localUrlLabel || v == localUrlField) {
			onLocalUrl();
		} else if (v == remoteUrlLabel || v == remoteUrlField) {
			onRemoteUrl();
		} else if (v == portLabel || v == portField) {
			onPort();
		} else if (v == userLabel || v == userField) {
			onUser();
		} else if (v == passwordLabel || v == passwordField) {
			onPassword();
		} else if (v == useP2PButton) {
			onUseP2p();
		}
	}

	@Override
	protected void onSettingsClick() {
		quickAction.show(tabSettings);
	}

	// Prompts to change camera's name.
	private void onName() {
		Intent intent = new Intent(this, EditCameraName.class);
		intent.putExtra("msg", "Edit camera name");
		intent.putExtra("name", camera.cameraName);
		startActivityForResult(intent, 0);
	}

	// Select a new icon to associate with camera.
	private void onIcon() {
		Intent intent = new Intent(this, EditDeviceIcon.class);
		intent.putExtra("msg", "Edit camera icon");
		intent.putExtra("name", camera.cameraName);
		intent.putExtra("icon", camera.icon);
		startActivityForResult(intent, 0);
	}

	// Select how camera should be displayed.
	private void onDisplayType() {
		showNotImplementedDialog();
	}

	// Adds camera to a room.
	private void onRoomMembership() {
		Intent intent = new Intent(this, AddRoomMembership.class);
		intent.putExtra("hubiid", house.ixmelixHubID);
		intent.putExtra("camera", true);
		intent.putExtra("cameraID", camera.ID);
		startActivityForResult(intent, 0);
	}

	// Adds camera to a scene.
	private void onSceneMembership() {
		showNotImplementedDialog();
	}

	// Toggles the camera's mirror setting.
	@SuppressLint("NewApi")
	private void onMirror() {
		if (camera.isHighDef()) {
			currentSettings.mirrorFlipSettings.isMirror = mirrorButton.isChecked();
			param = PARAM_MIRRORMODE;
		} else {
			currentSettings.mirrorFlipSettings.isMirror = (currentSettings.mirrorFlipSettings.isMirror) ? false : true;
			param = PARAM_FLIPMODE;
		}
		SaveDeviceTask = new UpdateCameraTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			SaveDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		else
			SaveDeviceTask.execute((Void[]) null);
	}

	@SuppressLint("NewApi")
	private void onFlip() {
		if (camera.isHighDef()) {
			currentSettings.mirrorFlipSettings.isFlip = flipButton.isChecked();
			param = PARAM_FLIPMODE;
		} else {
			currentSettings.mirrorFlipSettings.isFlip = (currentSettings.mirrorFlipSettings.isFlip) ? false : true;
			param = PARAM_FLIPMODE;
		}
		SaveDeviceTask = new UpdateCameraTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			SaveDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		else
			SaveDeviceTask.execute((Void[]) null);
	}

	// Adjusts brightness level for camera.
	private void onBrightness() {
		// The stream is paused before the picker opens. The chosen value returns through
		// onActivityResult as RESULT_OK with type "Brightness".
		pauseVideo();
		Intent intent = new Intent(this, EditNumberPicker.class);
		// currentSettings.brightness is already on the 0..15 picker scale after a status read.
		intent.putExtra("value", currentSettings.brightness);
		// 0..100 for HD cameras, 0..255 for old models
		intent.putExtra("base", (camera.isHighDef()) ? 100.0 : 255.0);
		// Matches MAX_BRIGHTNESS, the scale ReadStatusTask converts into.
		intent.putExtra("max", 15);
		intent.putExtra("type", "Brightness");
		startActivityForResult(intent, 0);
	}

	private void onContrast() {
		pauseVideo();

		Intent intent = new Intent(this, EditNumberPicker.class);
		intent.putExtra("value", currentSettings.contrast);
		// 0..100 for HD cameras, 0..6 for old models
		intent.putExtra("base", (camera.isHighDef()) ? 100.0 : 6.0);
		// Matches MAX_CONTRAST, the scale ReadStatusTask converts into.
		intent.putExtra("max", 6);
		intent.putExtra("type", "Contrast");
		startActivityForResult(intent, 0);
	}

	// Select the camera type.
	private void onCameraType() {
		showNotImplementedDialog();
	}

	// Prompts to change camera's local IP address. Only allowed when the app
	// is not connected remotely.
	private void onLocalUrl() {

		// Reads the connection state from the account's house at click time rather than from the
		// cached field.
		if (Account.getInstance().getHouse(null).connectedRemote) {
			showMessage(getString(R.string.cameraLocalOnlyIP));
		} else {

			Intent intent = new Intent(this, EditCameraIP.class);
			intent.putExtra("hubiid", house.ixmelixHubID);
			intent.putExtra("cameraID", camera.ID);
			startActivityForResult(intent, 0);
		}
	}

	// Change camera's remote URL.
	private void onRemoteUrl() {
		showNotImplementedDialog();
	}

	// Prompts to change camera's HTTP Port. Only allowed when the app is not
	// connected remotely.
	private void onPort() {
		if (Account.getInstance().getHouse(null).connectedRemote) {
			showMessage(getString(R.string.cameraLocalOnlyPort));
		} else {
			Intent intent = new Intent(this, EditCameraPort.class);
			intent.putExtra("hubiid", house.ixmelixHubID);
			intent.putExtra("cameraID", camera.ID);
			startActivityForResult(intent, 0);
		}
	}

	// Prompts to change camera's username.
	private void onUser() {
		Intent intent = new Intent(this, EditCameraUserName.class);
		intent.putExtra("msg", "Camera UserName");
		intent.putExtra("name", camera.username);
		startActivityForResult(intent, 0);
	}

	// Prompts to change camera's password.
	private void onPassword() {
		Intent intent = new Intent(this, EditCameraPassword.class);
		intent.putExtra("msg", "Camera Password");
		intent.putExtra("password", camera.password);
		startActivityForResult(intent, 0);
	}

	// Stores whether the camera should be reached over P2P and saves the camera.
	private void onUseP2p() {
		if (camera != null) {
			// The toggle's state is stored as 1 or 0 and the whole camera record is saved to the
			// server.
			camera.isP2pUsed = (useP2PButton.isChecked()) ? 1 : 0;
			new SaveWebDataItemTask() {
				ProgressDialog progressDlg = null;

				@Override
				protected void onPreExecute() {
					progressDlg = new ProgressDialog(CameraActivity.this);
					progressDlg.setCancelable(false);
					progressDlg.show();
					progressDlg.setMessage("Updating camera...");
				}

				@Override
				protected void onPostExecute(String result) {
					if (progressDlg != null) {
						try {
							if (progressDlg != null) {
								progressDlg.dismiss();
								progressDlg = null;
							}
						} catch (Exception ex) { // just in case
						}
					}
				}
			}.execute(camera);
		}
	}

	/**
	 * Opens QSG_URL in the in-app WebViewer under the documentation title.
	 */
	private final View.OnClickListener onDeviceHelp = new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent(CameraActivity.this, WebViewer.class);
			intent.putExtra("webTitle", getString(R.string.documentation));
			intent.putExtra("url", QSG_URL);
			startActivityForResult(intent, 0);
		}
	};

	private void showNotImplementedDialog() {
	}

	/**
	 * Looks the camera up by id in the house list; the local variable shadows the field. If no
	 * camera is found, nothing is deleted and the activity stays open.
	 */
	private void removeCamera(int cameraId) {
		((TheApp) getApplication()).trackEvent("DEVICES", "Remove Camera");

		// Look up the camera in the current house
		Camera camera = this.house.cameras.find(cameraId);
		if (camera != null) {
			new DeleteTask() {
				ProgressDialog progressDlg = null;

				@Override
				protected void onPreExecute() {
					progressDlg = new ProgressDialog(CameraActivity.this);
					progressDlg.setCancelable(false);
					progressDlg.show();
					progressDlg.setMessage("Deleting camera...");
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						if (progressDlg != null) {
							progressDlg.dismiss();
							progressDlg = null;
						}
						// The camera is dropped from the house and local settings are saved after
						// the delete task. The activity finishes even if these steps throw.
						CameraActivity.this.house.cameras.remove(camera);
						((TheApp) CameraActivity.this.getApplication()).saveSettingsToLocal();
					} catch (Exception ex) { // just in case
					}
					CameraActivity.this.finish();
				}
			}.execute(camera);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UtilLog.d("onKeyDown " + "KEYCODE_BACK");

			if (camera != null) {
				if (!camera.isHighDef()) {
					if (streamManager != null)
						streamManager.stopCamera();
				} else if (hdVideoStreamManager != null)
					hdVideoStreamManager.stopStream(false);
			}
		}
		finish();
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			current++;
			if (current > max)
				current = max;
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, current, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int max2 = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int current2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			current2--;
			if (current2 < 0)
				current2 = 0;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current2, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * Changes credentials on an HD camera through CameraUtil. On success it updates the camera,
	 * saves it and resumes playback; on failure it shows an error dialog. The result is 1 for
	 * success and 0 for failure.
	 */
	private class HDUpdateCameraUsersTask extends AsyncTask<Void, Void, Integer> {

		String configURL = null;
		ProgressDialog progressDlg = null;

		@Override
		protected void onPreExecute() {
			progressDlg = new ProgressDialog(CameraActivity.this);
			progressDlg.setCancelable(false);
			progressDlg.show();
			progressDlg.setMessage("Updating Camera Account...");

			// Pausing here means the stream is stopped while the credentials change and resumes
			// only on success.
			pauseVideo();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// newUserName and newPassword were staged by onActivityResult before this task
			// started.
			boolean result = CameraUtil.changeCameraUsernamePassword(camera, newUserName, newPassword);
			if (result) {

				camera.username = newUserName;
				camera.password = newPassword;

				// With no settings loaded there are no user list entries to update, so the result
				// is returned at once.
				if (currentSettings == null)
					return (result == true) ? Integer.parseInt("1") : Integer.parseInt("0");

				// usernameList and passwordList are walked as parallel lists, so they must have
				// the same length.
				for (int iIndex = 0; iIndex < currentSettings.usernameList.size(); iIndex++) {
					String username = currentSettings.usernameList.get(iIndex);
					String password = currentSettings.passwordList.get(iIndex);

					if (username.equals(camera.username) && password.equals(camera.password)) {
						// get the username field, and update it
						username = newUserName;
						password = newPassword;

						currentSettings.usernameList.set(iIndex, username);
						currentSettings.passwordList.set(iIndex, password);
					}
				}
			}
			return (result == true) ? Integer.parseInt("1") : Integer.parseInt("0");

		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only a result of 1 saves the camera to the server and restarts playback.
			if (result == 1) {
				UtilLog.d("HDUpdateCameraUsersTask onPostExecute " + "username=" + camera.username);

				new SaveWebDataItemTask() {
				}.execute(camera);

				if (progressDlg != null) {
					try {
						if (progressDlg != null) {
							progressDlg.dismiss();
							progressDlg = null;
						}
					} catch (Exception ex) { // just in case
					}
				}
				resumePlayback();
			} else {

				if (progressDlg != null) {
					try {
						if (progressDlg != null) {
							progressDlg.dismiss();
							progressDlg = null;
						}
					} catch (Exception ex) { // just in case
					}
				}

				AlertDialog alertDialog = new AlertDialog.Builder(CameraActivity.this).setTitle(getString(R.string.errorTitle))
						.setMessage("Could not set the username and password on your camera.")
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create();

				alertDialog.show();

			}
		}
	}

	/**
	 * Sends a single set_users request to an older camera that holds its own login plus every user
	 * entry. The URL is built on the UI thread in onPreExecute and sent in the background. On
	 * failure the camera's credentials and the changed list entry are rolled back.
	 */
	private class UpdateCameraUsersTask extends AsyncTask<Void, Void, Void> {

		String configURL = null;
		String oldUserName = null;
		String oldPassword = null;
		int changedIndex = -1;
		boolean sent = false;
		ProgressDialog progressDlg = null;

		@Override
		protected void onPreExecute() {
			progressDlg = new ProgressDialog(CameraActivity.this);
			progressDlg.setCancelable(false);
			progressDlg.show();
			progressDlg.setMessage("Updating Camera Account...");

			// The old credentials are kept so onPostExecute can restore them if the request fails.
			oldUserName = camera.username;
			oldPassword = camera.password;
			String root = camera.url;
			// When the house is reached remotely, the host becomes the house IP while camera.port
			// is kept.
			if (house.connectedRemote)
				root = "http://" + house.IP;

			// If encoding throws, the empty strings are used for user and pwd.
			String usr = "";
			String pass = "";
			try {
				usr = URLEncoder.encode(camera.username, "UTF-8");
				pass = URLEncoder.encode(camera.password, "UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			configURL = String.format("%s:%d/set_users.cgi?user=%s&pwd=%s&", root, camera.port, usr, pass);

			if (currentSettings != null) {
				// usernameList, passwordList and permissionList are parallel lists and must have
				// the same length.
				for (int iIndex = 0; iIndex < currentSettings.usernameList.size(); iIndex++) {
					String username = currentSettings.usernameList.get(iIndex);
					String password = currentSettings.passwordList.get(iIndex);
					String permisions = currentSettings.permissionList.get(iIndex);
					// The entry matching the camera's current login is swapped to the new pair,
					// and the camera is switched to it too; later entries are then compared
					// against the new login.
					if (username.equals(camera.username) && password.equals(camera.password)) {
						// get the username field, and update it
						username = newUserName;
						password = newPassword;

						changedIndex = iIndex;
						camera.username = username;
						camera.password = password;
						currentSettings.usernameList.set(iIndex, username);
						currentSettings.passwordList.set(iIndex, password);
					}

					try {

						// Entries are numbered from 1: index 0 appends
						// "user1=...&pwd1=...&pri1=...&", with the name and password URL-encoded.
						configURL = String.format("%suser%d=%s&pwd%d=%s&pri%d=%s&", configURL, iIndex + 1, URLEncoder.encode(username, "UTF-8"), iIndex + 1,
								URLEncoder.encode(password, "UTF-8"), iIndex + 1, permisions);

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			pauseVideo();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpUtil.sendRequest("GET", configURL, null, null, null);
				// sent becomes true only when the request returns without an IOException or
				// JSONException.
				sent = true;
			} catch (IOException e) {
				Log.d("IPCAM", String.valueOf(e.getMessage()));

			} catch (JSONException e) {
				Log.d("IPCAM", e.getMessage());

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Success saves the updated camera to the server; failure restores the old login in
			// both the camera and the list.
			if (sent) {
				new SaveWebDataItemTask() {
				}.execute(camera);
			} else {
				camera.username = oldUserName;
				camera.password = oldPassword;
				if (changedIndex >= 0) {
					currentSettings.usernameList.set(changedIndex, oldUserName);
					currentSettings.passwordList.set(changedIndex, oldPassword);
				}
			}

			// Playback resumes in both outcomes, which also refreshes the user field.
			resumePlayback();

			if (progressDlg != null) {
				try {
					if (progressDlg != null) {
						progressDlg.dismiss();
						progressDlg = null;
					}
				} catch (Exception ex) { // just in case
				}
			}

		}
	}

	/**
	 * Applies one staged change, picked by param and value, to the camera through CameraUtil while
	 * the stream is paused, then shows the new values and resumes playback.
	 */
	private class UpdateCameraTask extends AsyncTask<Void, Void, Void> {

		String configURL = null;
		ProgressDialog progressDlg = null;

		@Override
		protected void onPreExecute() {

			// Setting the flag here keeps resumePlayback from restarting a non-HD stream
			// mid-update.
			updateCamera = true;
			progressDlg = new ProgressDialog(CameraActivity.this);
			progressDlg.setCancelable(false);
			progressDlg.show();
			progressDlg.setMessage("Updating Camera Settings...");

			pauseVideo();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Old cameras: brightness 0..255, contrast 0..6, flip/mirror as one mode.
			// HD cameras: brightness and contrast 0..100, flip and mirror set separately.
			switch (param) {
			case PARAM_BRIGHTNESS:
				CameraUtil.setCameraBrightness(camera, value);
				break;
			case PARAM_CONTRAST:
				UtilLog.d("UpdateCameraTask " + "PARAM_CONTRAST value=" + value);
				CameraUtil.setCameraContrast(camera, value);
				break;
			case PARAM_FLIPMODE:
				// For HD cameras the opposite of the flip toggle's checked state is passed; older
				// cameras send the whole mirrorFlipSettings.
				if (camera.isHighDef())
					CameraUtil.setCameraFlip(camera, (flipButton.isChecked()) ? false : true);
				else
					CameraUtil.setCameraFlipMode(camera, currentSettings.mirrorFlipSettings);
				break;
			// Only HD cameras are handled here; older cameras send mirror changes through
			// PARAM_FLIPMODE.
			case PARAM_MIRRORMODE:
				if (camera.isHighDef())
					CameraUtil.setCameraMirror(camera, (mirrorButton.isChecked()) ? false : true);
				break;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared before resumePlayback so the non-HD stream is allowed to restart.
			updateCamera = false;
			// Shows the values staged in currentSettings, not values read back from the camera.
			brightnessField.setText(String.valueOf(currentSettings.brightness));
			contrastField.setText(String.valueOf(currentSettings.contrast));

			resumePlayback();

			if (progressDlg != null) {
				try {
					if (progressDlg != null) {
						progressDlg.dismiss();
						progressDlg = null;
					}
				} catch (Exception ex) { // just in case
				}
			}
		}
	}

	/**
	 * Reads the camera's current settings in the background, converts brightness and contrast to
	 * the picker scales and fills the toggles and fields.
	 */
	private class ReadStatusTask extends AsyncTask<Void, Void, Void> {

		String configURL = null;
		String paramsURL = null;
		ProgressDialog progressDlg = null;

		@Override
		protected void onPreExecute() {
			// With no camera loaded the task cancels itself and shows no dialog.
			if (camera == null)
				cancel(false);
			else {
				progressDlg = new ProgressDialog(CameraActivity.this);
				progressDlg.setCancelable(false);
				progressDlg.show();

				progressDlg.setMessage("Reading Camera Settings...");
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			UtilLog.d("ReadStatusTask " + "camera.deviceType=" + camera.deviceType + " camera.ip=" + camera.ip + " camera.username=" + camera.username
					+ " camera.webPort=" + camera.webPort + " camera.mediaPort=" + camera.mediaPort + " camera.uid=" + camera.uid);

			// A null result leaves the previous currentSettings in place.
			CameraCGI.CameraSettings settings = CameraUtil.getCameraSettings(camera);
			if (settings != null) {
				currentSettings = settings;
				if (camera.isHighDef()) {
					// HD values run 0..100; e.g. raw brightness 50 gives (int)(50 / 100.0 * 15) =
					// 7, and raw contrast 50 gives (int)(50 / 100.0 * 6) = 3.
					currentSettings.brightness = (int) (currentSettings.brightness / 100.0 * MAX_BRIGHTNESS);
					currentSettings.contrast = (int) (currentSettings.contrast / 100.0 * MAX_CONTRAST);

				} else {
					// Older cameras report brightness 0..255; e.g. 128 gives (int)(128 / 255.0 *
					// 15) = 7. Contrast is left as read.
					currentSettings.brightness = (int) (currentSettings.brightness / 255.0 * MAX_BRIGHTNESS);

				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDlg != null) {
				try {
					progressDlg.setCancelable(true);
					progressDlg.dismiss();
					progressDlg = null;
				} catch (Exception ex) { // just in case
				}
			}

			// UI update code goes here
			if (currentSettings != null) {
				// The toggles are set programmatically, which does not fire their click listeners,
				// so no update task starts here.
				mirrorButton.setChecked(currentSettings.mirrorFlipSettings.isMirror);
				flipButton.setChecked(currentSettings.mirrorFlipSettings.isFlip);
				brightnessField.setText(String.valueOf(currentSettings.brightness));
				contrastField.setText(String.valueOf(currentSettings.contrast));
				cameraModelField.setText((camera.model == 0) ? "Unknown" : String.valueOf(camera.model));
			}

		}
	}

	/**
	 * Adds the wizard's camera to the current house, persists it locally and creates or updates it
	 * on the server. It then calls initCamera so the screen loads the saved camera. It returns an
	 * error message, or null on success or when skipped.
	 */
	private class SaveCameraTask extends AsyncTask<Camera, Void, String> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits for the save to finish.
			progress = ProgressDialog.show(CameraActivity.this, "", "Saving camera...", true, false);
		}

		@Override
		protected String doInBackground(Camera... params) {
			String error = null;

			Account account = Account.getInstance();
			House house = account.getHouse(null);
			Camera camera = params[0];

			// The app-level flag stops a second save of the same wizard camera; it is set just
			// below and cleared again by pauseVideo.
			if (((TheApp) getApplication()).getIsSaveCameraWizard() || house == null || camera == null)
				return null;

			((TheApp) getApplication()).setIsSaveCameraWizard(true);
			// The camera takes the house and its credentials and is marked favorite before it is
			// stored.
			camera.house = house;
			camera.credentials = house.credentials;
			camera.favorite = true;

			// The camera is added and saved locally before the server call, so it stays in the
			// house even if that call fails.
			house.cameras.add(camera);

			((TheApp) getApplication()).saveSettingsToLocal();

			try {
				// A positive ID means the server already knows the camera and it is updated;
				// otherwise a new entry is created.
				if (camera.ID > 0) {
					camera.update();
				} else {
					// create a new server side entry for this camera
					camera.create();
				}

				// Written from the background thread and read by initCamera in onPostExecute,
				// which runs after this returns.
				CameraActivity.this.cameraID = camera.ID;
			} catch (JSONException ex) {
				error = ex.getMessage();
			} catch (IOException ex) {
				error = ex.getMessage();
			} catch (Exception ex) {
				// Any other exception is also reported through its message, so the dialog may show
				// a null-free text only when a message exists.
				error = ex.getMessage();
			}

			return error;
		}

		@Override
		protected void onPostExecute(String error) {
			try {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
			} catch (Exception ex) {
			}

			// A non-null error is shown in an alert; the camera is still loaded below.
			if (error != null)
				new AlertDialog.Builder(CameraActivity.this).setTitle(getString(R.string.errorTitle)).setMessage(error)
						.setPositiveButton(getString(R.string.ok), null).create().show();

			// initCamera runs after the save whether or not it succeeded, using the cameraID set
			// above or the one from the intent.
			CameraActivity.this.initCamera();
		}
	}
}
