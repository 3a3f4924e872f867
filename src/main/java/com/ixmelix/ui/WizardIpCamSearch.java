/*
 * Runs a timed search for a new IP camera and, once one is found, checks its credentials before
 * handing it to the next wizard screen. onResume registers a listener on a CameraDetector and
 * starts a 90-second countdown, and onPause unregisters the listener and stops both. startTime
 * keeps the elapsed time, so a resumed search continues the same window. A found camera is copied
 * into the shared camera field and checked on a worker thread. The check then leads to a login
 * prompt, to a blank-password warning that can push new credentials to the camera, or straight to
 * WizardIpCamFound. A timeout or a detector error opens WizardIpCamSearchFailed, and
 * onActivityResult then reads the app-wide wizard status to decide whether to close or search
 * again.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.TheApp;
import com.ixmelix.camera.CameraCGI;
import com.ixmelix.camera.CameraDetector;
import com.ixmelix.camera.CameraHDCGI;
import com.ixmelix.camera.CameraResponse;
import com.ixmelix.camera.CameraSDCGI;
import com.ixmelix.camera.CameraUtil;
import com.ixmelix.comm.HttpUtil;
import com.ixmelix.ixmelix3.R;
import com.jallevan.sdk.UtilLog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;

public class WizardIpCamSearch extends ChildActivity {
	private static boolean IsRun = false;
	/**
	 * A value of -1 means no search window is running: startTimer stamps the current time on its
	 * first call, and onActivityResult resets it to -1 so the next onResume starts a full
	 * countdown again.
	 */
	private long startTime = -1;
	/**
	 * Length of the search window in milliseconds, so 90000 shows as 1:30 on the countdown
	 * display.
	 */
	private static final int COUNT_DOWN = 90000;
	private TextView countdownDisplay;
	private CountDownTimer timer;
	private CameraDetector detector;

	DatagramSocket udpSocket = null;
	private String newUserName = null;
	private String newPassword = null;
	private UpdateCameraUsersTask updateUserTask = null;
	private AuthorizedUserTask authorizeTask = null;
	Camera camera = null;
	boolean isAuthorized = false;
	/**
	 * Replaced by the standard-definition camera's own settings in UpdateCameraUsersTask; its
	 * username, password and permission lists are parallel and read by the same index.
	 */
	CameraCGI.CameraSettings currentSettings = new CameraCGI.CameraSettings();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_ipcam_search, true);

		detector = new CameraDetector(this);

		countdownDisplay = (TextView) findViewById(R.id.countdown);

		View buttCancel = findViewById(R.id.btnCancel);
		buttCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The timer is stopped first so that its onFinish cannot open the failure screen
				// after this activity has closed.
				stopTimer();
				if (detector != null)
					detector.stop();

				((TheApp) getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
				WizardIpCamSearch.this.finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The failure and found screens report back through the app-wide wizard status rather than
		// the result code. EXIT or TO_ADD_DEVICE closes this screen as well. Any other status
		// clears startTime, so the onResume that follows starts a fresh 90-second search.
		int wizStatus = ((TheApp) getApplication()).getWizardStatus();
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.TO_ADD_DEVICE)
			finish();
		else
			startTime = -1;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		// The listener is attached here and cleared in onPause, so detector callbacks only reach
		// the activity while it is in the foreground.
		if (detector != null) {
			detector.setCameraFoundListener(new CameraDetector.CameraFoundListener() {
				@Override
				public void onError(String errorDetail) {
					// A detector error takes the same path as an expired countdown: the detector
					// is stopped and the failure screen is opened for a result.
					if (detector != null)
						detector.stop();

					((TheApp) getApplication()).trackEvent("CAMERA", "No New Camera Found");
					Intent intent = new Intent(WizardIpCamSearch.this, WizardIpCamSearchFailed.class);
					startActivityForResult(intent, 0);
				}

				@Override
				public void onNewCameraFound(final CameraResponse cameraResponse) {
					House house = Account.getInstance().getHouse(null);

					stopTimer();
					countdownDisplay.setVisibility(View.INVISIBLE);
					camera = new Camera(house);
					camera.cameraName = cameraResponse.cameraName;
					// A camera that reports an empty name is stored as "Anonymous".
					if (camera.cameraName.length() == 0)
						camera.cameraName = "Anonymous";
					camera.icon = 25;
					// By default the port comes from cameraPort; for high-definition cameras it is
					// replaced below by webPort.
					camera.url = cameraResponse.getUrl();
					camera.port = cameraResponse.cameraPort;
					// High-definition responses carry extra addressing (ip, web and media ports,
					// uid, mac and the reserve fields), which is copied only in this case.
					if (cameraResponse.highDef) {
						camera.ip = cameraResponse.ip;
						camera.port = cameraResponse.webPort;
						camera.mediaPort = cameraResponse.mediaPort;
						camera.deviceType = cameraResponse.deviceType;
						camera.reserve1 = cameraResponse.reserve1;
						camera.reserve2 = cameraResponse.reserve2;
						camera.reserve3 = cameraResponse.reserve3;
						camera.reserve4 = cameraResponse.reserve4;
						camera.webPort = cameraResponse.webPort;
						camera.devName = cameraResponse.devName;
						camera.uid = cameraResponse.uid;
						camera.mac = cameraResponse.mac;
					}
					if (cameraResponse.highDef)
						camera.model = 2864226;

					// Check the credentials off the UI thread
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The authorization check blocks on the network, so it runs on a plain
							// thread. Its result is stored in the isAuthorized field and read back
							// on the UI thread through runOnUiThread.
							isAuthorized = CameraUtil.isAuthorized(camera);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {									
									if (!isAuthorized) {
										promptForLogin(camera.username);
									} else {
										// An authorized "admin" account with an empty password
										// opens the security dialog, which offers to set new
										// credentials instead of going straight on.
										if (camera.username.equalsIgnoreCase("admin") && camera.password.length() == 0) {
											notifyBlankPassword(camera);
										} else {
											showNextPage();								
										}
									}
								}
							});
						}
					}).start();
				}
			});
			detector.start();
		}

		// The timer is restarted on every resume, and startTimer works out how much of the window
		// is left.
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopTimer();
		if (detector != null) {
			detector.setCameraFoundListener(null);
			detector.stop();
		}
	}

	private void startTimer() {
		// The time is only stamped if no window is running, so a pause and resume continues the
		// window instead of restarting it.
		if (startTime < 0)
			startTime = System.currentTimeMillis();
		
		// Example: if 30000 ms have passed since startTime, remaining = 90000 - 30000 = 60000 and
		// the new timer counts down from 1:00.
		long remaining = COUNT_DOWN - (System.currentTimeMillis() - startTime);
		timer = new CountDownTimer(remaining, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Example: a millisUntilFinished of 75400 gives 75 seconds, which displays as
				// "1:15".
				long seconds = millisUntilFinished / 1000;
				countdownDisplay.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
			}

			@Override
			public void onFinish() {
				if (detector != null)
					detector.stop();

				((TheApp) getApplication()).trackEvent("CAMERA", "No New Camera Found");
				Intent intent = new Intent(WizardIpCamSearch.this, WizardIpCamSearchFailed.class);
				startActivityForResult(intent, 0);
			}
		}.start();
	}

	private void stopTimer() {
		if (timer != null)
			timer.cancel();
	}
	
	private void notifyBlankPassword(final Camera camera) {
		stopTimer();
		countdownDisplay.setVisibility(View.INVISIBLE);

		// The dialog's buttons are titled "No" and "Yes". Confirming hands the entered credentials
		// to OnUpdateCameraUsernamePassword, and declining goes straight to showNextPage.
		LoginDialog login = new LoginDialog(WizardIpCamSearch.this, R.string.cameraNoPassword, true, camera.username,
				null, new OnUpdateCameraUsernamePassword());
		login.setButtonTitle("No", "Yes");
		login.setTitle(R.string.cameraSecurityTitle);
		// The dialog is only shown while the activity is not finishing, and any exception thrown
		// by show is ignored.
		if (!isFinishing())
		{
			try
			{
				login.show();	
			}
			catch(Exception ex) {}
		}		
	}
	
	private Timer loginTimer;

	private void promptForLogin(String username) {
		if (!isFinishing())
		{
			// The dialog is reopened after each failed check through OnLogingDialogDismiss, until
			// the credentials pass or the user cancels.
			LoginDialog login = new LoginDialog(WizardIpCamSearch.this, R.string.loginMessage, true, username, null, new OnLogingDialogDismiss());
			login.show();
		}
	}
	
	private void stopLoginTimer() {
		if (loginTimer != null)
			loginTimer.cancel();
	}

	/**
	 * Maps a status code in arg1 to a message string: 0 marks the camera as authorized and moves
	 * on, and codes 1 to 4 reopen the login prompt.
	 */
	public Handler mStatusMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			UtilLog.d("mStatusMsgHandler handleMessage msg.arg1=" + msg.arg1);
			stopLoginTimer();
			String strHint = "";
			switch (msg.arg1) {
			case 0:
				strHint = getResources().getString(R.string.login_promote_success);
				break;
			case 1:
				strHint = getResources().getString(R.string.login_promote_fail_usr_pwd_error);
				break;
			case 2:
				strHint = getResources().getString(R.string.login_promote_fail_access_deny);
				break;
			case 3:
				strHint = getResources().getString(R.string.login_promote_fail_exceed_max_user);
				break;
			case 4:
				strHint = getResources().getString(R.string.login_promote_fail_connect_fail);
				break;
			}

			// Codes outside 0 to 4 leave strHint empty, so nothing happens for them.
			if (!"".equals(strHint)) {
				switch (msg.arg1) {
				case 0:
					camera.isAuthorized = true;
					showNextPage();
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					promptForLogin(camera.username);				
					break;
				}
			}
		};
	};
	
	private class OnLogingDialogDismiss implements LoginDialog.OnDismissListener {
		@SuppressLint("NewApi")
		@Override
		public void dismiss(boolean ok, String username, String password, boolean withSaveOption,
				boolean keepLoggedIn) {
			if (ok) {
				// A cancelled AsyncTask skips onPostExecute, so cancelling the previous check
				// keeps a stale result from reopening the prompt or moving on.
				if (authorizeTask != null)
				{
					authorizeTask.cancel(false);
					authorizeTask = null;
				}
				
				camera.username = username;
				camera.password = password;
				UtilLog.d("camera model=" + camera.model);
				if (camera != null) {
					camera.username = username;
					camera.password = password;

					authorizeTask = new AuthorizedUserTask();
					// On Honeycomb and later, plain execute runs AsyncTasks one after another, so
					// the thread-pool executor is used to run the check without waiting behind
					// other tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						authorizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					else
						authorizeTask.execute((Void[]) null);
				} else {
					if (detector != null)
						detector.start();

					startTimer();
					countdownDisplay.setVisibility(View.VISIBLE);
				}
			} else {
				((TheApp) getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
				finish();
			}
		}
	}

	private void showNextPage() {
		// Without a camera, the failure screen is shown instead.
		if (camera == null)
		{
			((TheApp) getApplication()).trackEvent("CAMERA", "No New Camera Found");
			Intent intent = new Intent(WizardIpCamSearch.this, WizardIpCamSearchFailed.class);
			startActivityForResult(intent, 0);
			finish();
		}
		else
		{
			UtilLog.d("wizardIpCamSerarch camera.deviceType=" + camera.deviceType + " camera.ip=" + camera.ip
					+ " camera.username=" + camera.username
					+ " camera.webPort=" + camera.webPort + " camera.mediaPort=" + camera.mediaPort + " camera.uid="
					+ camera.uid);
			((TheApp) getApplication()).trackEvent("CAMERA", "New Camera Found");
			Intent intent = new Intent(WizardIpCamSearch.this, WizardIpCamFound.class);
			// The camera is passed to the next screen as an intent extra, so Camera must be
			// parcelable or serializable.
			intent.putExtra("camera", camera);
			startActivityForResult(intent, 0);
			// Finishing right after starting the next screen removes the search screen from the
			// back stack.
			finish();
		}		
	}

	private class AuthorizedUserTask extends AsyncTask<Void, Void, Void> {
		boolean authorized = false;

		@Override
		protected Void doInBackground(Void... params) {
			// Repeats the authorization check with the credentials just entered in the login
			// dialog.
			authorized = CameraUtil.isAuthorized(camera);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d("zaokun", "LoginDialog dismiss!! authorized=" + authorized);
			if (!authorized) {
				promptForLogin(camera.username);
			} else {
				showNextPage();				
			}

			super.onPostExecute(result);
		}
	}
	
	/**
	 * Writes newUserName and newPassword to the camera and then saves the camera record, using
	 * different protocols for high- and standard-definition models.
	 */
	private class UpdateCameraUsersTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDlg = null;
		String configURL = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			if (camera != null) {
				if (camera.isHighDef()) {
					CameraHDCGI command = new CameraHDCGI(camera);
					ArrayList<String> users = command.getUserList();
					UtilLog.d("users=" + users + " camera.username=" + camera.username + " newuser=" + newUserName);
					int iIndex = -1;
					int i = 0;
					if (users != null) {
						for (String user : users) {
							// A partial match is enough, and the last matching entry wins.
							// Example: for users ["admin", "guest"] and newUserName "admin",
							// iIndex is 0, so the password is changed instead of a new account
							// being added.
							if (user.contains(newUserName)) {
								iIndex = i;
							}
							i++;
						}
					}
					boolean success;
					if (iIndex >= 0)
						success = command.changePassword(newUserName, newPassword);
					else
						success = command.addAccount(newUserName, newPassword);
					// The camera keeps its old credentials unless the camera accepted the change.
					if (success) {
						camera.username = newUserName;
						camera.password = newPassword;
					}
				} else {
					CameraSDCGI command = new CameraSDCGI(camera);
					currentSettings = command.getCameraSettings();
					House house = ((TheApp) getApplication()).getAccount().getHouse(null);
					String root = camera.url;
					// When the house is reached remotely, the house IP replaces the camera URL as
					// the host.
					if (house.connectedRemote)
						root = "http://" + house.IP;

					String usr = "";
					String pass = "";
					String oldUserName = camera.username;
					String oldPassword = camera.password;
					try {
						usr = URLEncoder.encode(camera.username, "UTF-8");
						pass = URLEncoder.encode(camera.password, "UTF-8");
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// The query starts with the current credentials and then gains one userN, pwdN
					// and priN triple per slot, numbered from 1. Example: with two slots it ends
					// "...user1=a&pwd1=b&pri1=x&user2=c&pwd2=d&pri2=y&".
					configURL = String.format("%s:%d/set_users.cgi?user=%s&pwd=%s&", root, camera.port, usr, pass);
					if (currentSettings != null) {
						for (int iIndex = 0; iIndex < currentSettings.usernameList.size(); iIndex++) {
							String username = currentSettings.usernameList.get(iIndex);
							String password = currentSettings.passwordList.get(iIndex);
							String permisions = currentSettings.permissionList.get(iIndex);
							// The slot that holds the current credentials is rewritten to the new
							// ones, both on the camera and in currentSettings, before it is added
							// to the query.
							if (username.equals(camera.username) && password.equals(camera.password)) {
								username = camera.username = newUserName;
								password = camera.password = newPassword;
								currentSettings.usernameList.set(iIndex, username);
								currentSettings.passwordList.set(iIndex, password);
							}

							try {
								configURL = String.format("%suser%d=%s&pwd%d=%s&pri%d=%s&", configURL, iIndex + 1,
										URLEncoder.encode(username, "UTF-8"), iIndex + 1,
										URLEncoder.encode(password, "UTF-8"), iIndex + 1, permisions);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

					HttpUtil.HttpResponse response = new HttpUtil.HttpResponse();
					try {
						HttpUtil.sendRequest("GET", configURL, null, null, null);
					} catch (IOException e) {
						response.statusCode = 503;
						Log.d("IPCAM", String.valueOf(e.getMessage()));
					} catch (JSONException e) {
						response.statusCode = 503;
						Log.d("IPCAM", e.getMessage());
					}
					// The status is set to 503 only when sendRequest throws, and in that case the
					// camera's original credentials are restored.
					if (response.statusCode == 503) {
						camera.username = oldUserName;
						camera.password = oldPassword;
					}
				}
				try {
					// An ID of zero or less means the camera is not stored yet. Only
					// standard-definition cameras are created here, stored cameras are updated,
					// and any exception from either call is ignored.
					if (camera.ID <= 0) {
						if (!camera.isHighDef())
							camera.create();						
					} else
						camera.update();
				} catch (Exception ex) {

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDlg != null) {
				try {
					if (progressDlg != null) {
						progressDlg.dismiss();
						progressDlg = null;
					}
				} catch (Exception ex) {

				}
			}
			// The wizard moves on whether or not the credential change succeeded.
			showNextPage();
		}
	}
	
	@SuppressLint("NewApi")
	private class OnUpdateCameraUsernamePassword implements LoginDialog.OnDismissListener {
		@Override
		public void dismiss(boolean ok, String username, String password, boolean withSaveOption,
				boolean keepLoggedIn) {
			// Confirming starts the update task with the entered credentials, and the task moves
			// on to the next page when it finishes. Declining keeps the existing credentials and
			// moves on at once.
			if (ok) {
				newUserName = username;
				newPassword = password;
				updateUserTask = new UpdateCameraUsersTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					updateUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				else
					updateUserTask.execute((Void[]) null);
			} else {
				showNextPage();
			}
		}
	}
}
