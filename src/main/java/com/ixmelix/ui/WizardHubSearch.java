/*
 * Runs the hub-search step of a setup wizard. Most resumes start a background search for hubs and
 * a 90-second on-screen countdown, and whichever ends first calls one decision routine. That
 * routine sends several hubs to a chooser screen and no hubs to a no-connection or not-found
 * screen. A single hub goes into a credentials dialog (Hub2) or straight into a background setup
 * task. The setup task adds the hub to the account as a house, reads its details, arranges port
 * forwarding for non-Hub2 hubs, saves the house, then opens the next screen or removes the house
 * again on failure. Fields shared by the tasks, the dialog and the activity carry the credentials,
 * the connection and the skip-reset flag passed to later screens.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmelix.CommException;
import com.ixmelix.ConnectionInfo;
import com.ixmelix.ErrorCode;
import com.ixmelix.HubInfo;
import com.ixmelix.ImportSmartLincHtmlPages;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.NetLinc;
import com.ixmelix.PortForwardSetup;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.UserAccount;
import com.ixmelix.hub2.bean.HouseExtProperty;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.response.Hub2GeneralInfoResponse;
import com.ixmelix.hub2.bean.response.Hub2NetworkInfoResponse;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.hub2.util.StringUtil;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.CommonUtils;
import com.ixmelix.util.NetworkStatus;
import com.qrcode.twocode.camera.MipcaActivityCapture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

public class WizardHubSearch extends ChildActivity {
	/**
	 * Length of the search window in milliseconds: 90000 ms is 90 seconds.
	 */
	private final int COUNT_DOWN = 90000;
	private CountDownTimer timer;
	private TextView timerDisplay;
	/**
	 * -1 means no countdown has started yet; a saved value survives recreation so the countdown
	 * resumes instead of starting over.
	 */
	private long startTime = -1;
	private View authorView;
	/**
	 * Written from FindHubTask: 0 leaves the decision to the number of hubs found, 3 and 4 pick
	 * the no-connection screen.
	 */
	private int searchStatus = 0;
	private ArrayList<ConnectionInfo> searchResult = null;
	private FindHubTask searchingTask = null;
	private AlertDialog msgBox = null;
	private SetupHubTask setupTask = null;
	/**
	 * Set by the credentials dialog's OK button before SetupHubTask starts, and copied by that
	 * task onto the house.
	 */
	private String userName="";
	private String passWord="";
	/**
	 * Set by SetupHubTask on its background thread and read by its onPostExecute to reopen the
	 * credentials dialog after an Unauthorized result.
	 */
	private ConnectionInfo connectInfo = null;
	/**
	 * Forwarded as the "skipReset" extra to the screens opened after setup.
	 */
	private boolean noResetForPort = false;
	/**
	 * Set just before the QR scanner is launched so the following onResume can tell the scanner
	 * returned.
	 */
	private boolean scanningQr = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_hub_search, true);

		// Restoring the start time keeps a recreated activity on the same countdown.
		if (savedInstanceState != null)
			startTime = savedInstanceState.getLong("time", -1);

		Button buttCancel = (Button) findViewById(R.id.btnBack);
		buttCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		timerDisplay = (TextView) findViewById(R.id.countdown);
		// Filled by FindHubTask and cleared again in onResume before each new search.
		searchResult = new ArrayList<ConnectionInfo>();
	}

	/**
	 * Runs before onResume when a launched screen returns. The QR branch leaves scanningQr set, so
	 * no new search follows. The final else resets startTime, so the next onResume gives a full 90
	 * seconds again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101: result of the QR code scanner
		if(requestCode == 101)
		{
			if (data != null) {
				String scan_result_barcode = data.getStringExtra("result");
				if (scan_result_barcode != null) {
					Log.d("QrScan", "scan result received");
					// Fields 1 and 2 of the ';'-separated result fill username and password;
					// "a;b;c" gives "b" and "c". Fewer than three fields, or no dialog shown yet,
					// leave the fields as they were.
					String[] authoinfo = scan_result_barcode.split(";");
					if(authorView!=null)
					{
						if(authoinfo!=null && authoinfo.length>=3)
						{
							((EditText) authorView.findViewById(R.id.usernameText)).setText(authoinfo[1]);
							((EditText) authorView.findViewById(R.id.passwordText)).setText(authoinfo[2]);
						}
					}
				}
			}
		}
		else
		{
			// 1 closes this screen; -1 is Activity.RESULT_OK and runs port setup for the house
			// returned by getHouse(null); any other result only resets the countdown.
			if (resultCode == 1) {
				finish();
			} else if (resultCode == -1) {
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setCancelable(false);
				progressDlg.setMessage(getString(R.string.settingUp));
				progressDlg.show();

				TheApp theApp = (TheApp) getApplication();

				House house = theApp.getAccount().getHouse(null);
				// Any port other than 80, 0 and 25105 is kept as it is: no mapping is tried and
				// the configured screen opens at once.
				if(house.port!=80 && house.port!=0 && house.port!=25105)
				{
					Intent intent = new Intent(this, WizardHubConfigured.class);
					intent.putExtra("skipReset", noResetForPort);
					intent.putExtra("hubiid", house.ixmelixHubID);
					startActivityForResult(intent, 0);
					if (progressDlg != null)
						try { progressDlg.dismiss(); } catch (Exception ex) { }
				}
				else {
					// A house already on 25105 needs no reset, which reaches the next screen as
					// skipReset.
					if(house.port==25105)
					{
						noResetForPort = true;
					}

					PortForwardSetup pfs = new PortForwardSetup();
					// createPortForward returns 0 when no mapping was made, which leads to the
					// port-forward error screen.
					int mappedPort = pfs.createPortForward(25105, house.IP, true);
					if (mappedPort == 0) {
						((TheApp) getApplication()).trackEvent("MULTI-HUB-SETUP", "UPnP Failed");
						if (progressDlg != null)
							try { progressDlg.dismiss(); } catch (Exception ex) { }

						Intent intent = new Intent(this, WizardHubPortForwardError2.class);
						intent.putExtra("hubiid", house.ixmelixHubID);
						startActivityForResult(intent, 0);
					} else {
						try {
							((TheApp) getApplication()).trackEvent("MULTI-HUB-SETUP", "UPnP Success");
							// The command is sent while house.port is 80, and the mapped port is
							// stored only after the send returns without a CommException.
							house.port = 80;

							// house.dhcp + "" turns the boolean into the text "true" or "false"
							// for the command.
							String cmd = String.format("2?N=2=2=%s=%s=%s=%s=%d", house.IP, house.gateway, house.mask, house.dhcp + "", mappedPort);
							SmartLincManager.getInstance().sendWebCommandNoResponse(house, cmd, "");

							house.port = mappedPort;

							if (progressDlg != null)
								try { progressDlg.dismiss(); } catch (Exception ex) { }

							Intent intent = new Intent(this, WizardHubConfigured.class);
							intent.putExtra("hubiid", house.ixmelixHubID);
							intent.putExtra("skipReset", noResetForPort);
							startActivityForResult(intent, 0);
						} catch (CommException ex) {
							// The hub did not take its new port: the port-forward error screen
							// offers the retry.
							ex.printStackTrace();
							if (progressDlg != null)
								try { progressDlg.dismiss(); } catch (Exception e) { }

							Intent intent = new Intent(this, WizardHubPortForwardError2.class);
							intent.putExtra("hubiid", house.ixmelixHubID);
							startActivityForResult(intent, 0);
						}
					}
				}
			} else {
				startTime = -1;
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		// Back from the QR scanner, the credentials dialog that opened it is still up: no new search.
		if (scanningQr) {
			scanningQr = false;
			return;
		}

		// Any other resume starts a fresh search, so earlier results are cleared first. Otherwise
		// hubs found on a previous pass would be counted twice and could push the size above 1.
		searchResult.clear();
		searchStatus = 0;
		// A new task is built on each resume because an AsyncTask can run only once. From
		// Honeycomb on, the pool executor lets it run beside other tasks instead of waiting on the
		// serial executor.
		searchingTask = new FindHubTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // HoneyComb
			searchingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		else
			searchingTask.execute((Void[])null);

		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling with false lets running background code finish, but onPostExecute is replaced
		// by onCancelled. A paused search therefore hands over nothing, and a paused setup only
		// dismisses its progress dialog.
		stopTimer();

		if (searchingTask != null) {
			if (searchingTask.getStatus() != AsyncTask.Status.FINISHED)
				searchingTask.cancel(false);
		}

		if (setupTask != null) {
			if (setupTask.getStatus() != AsyncTask.Status.FINISHED)
				setupTask.cancel(false);
		}
		// Releases the orientation lock set in the tasks' onPreExecute.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so onCreate can restore the countdown after recreation.
		outState.putLong("time", startTime);
		super.onSaveInstanceState(outState);
	}

	private void startTimer() {
		if (startTime < 0)
			startTime = System.currentTimeMillis();

		((TheApp) getApplication()).trackEvent("HUB-SETUP", "Searching");

		// Example: a start time restored 30000 ms ago leaves 90000 - 30000 = 60000 ms on the new
		// timer.
		long remaining = COUNT_DOWN - (System.currentTimeMillis() - startTime);

		timer = new CountDownTimer(remaining, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Example: 65000 ms left gives 65 seconds and the display "1:05".
				long seconds = millisUntilFinished / 1000;
				timerDisplay.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
			}

			@Override
			public void onFinish() {
				// When the countdown runs out, the same decision runs as when the search ends,
				// using whatever has been found so far.
				doPostSearchLogic();
			}
		};
		timer.start();
	}

	private void stopTimer() {
		if (timer != null)
			timer.cancel();
	}


	/**
	 * Called both by FindHubTask's onPostExecute and by the timer's onFinish, so it works from the
	 * current contents of searchResult and searchStatus.
	 */
	@SuppressLint("NewApi")
	private void doPostSearchLogic()
	{
		if (searchResult.size() > 1) {
			((TheApp) getApplication()).trackEvent("HUB-SETUP", "Multiple Hubs Detected");

			Intent intent = new Intent(this, WizardHubFoundMultiple.class);
			intent.putExtra("hubs", searchResult);
			startActivity(intent);
			finish();
		} else if (searchResult.size() == 1) {
			((TheApp) getApplication()).trackEvent("HUB-SETUP", "Configuring Hub");
			final ConnectionInfo connectInfo = searchResult.get(0);
			if(connectInfo!=null)
			{
				// Stopping the timer and the search here keeps the countdown from running this
				// decision again while the hub is being configured.
				stopTimer();
				if (searchingTask != null) {
					if (searchingTask.getStatus() != AsyncTask.Status.FINISHED)
						searchingTask.cancel(false);
				}

				// A Hub2 needs credentials before setup; other hubs are set up at once with the
				// connection as found.
				if(connectInfo.isHub2)
				{
					showAuthorDialog(connectInfo, false);
				}
				else {
					setupTask = new SetupHubTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // HoneyComb
						setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectInfo);
					else
						setupTask.execute(connectInfo);
				}
			}
		} else {
			Intent intent;
			// 3: no WiFi connection, 4: no WAN connection
			if (searchStatus == 3 || searchStatus == 4) {
				if (searchStatus == 4)
					((TheApp) getApplication()).trackEvent("HUB-SETUP", "No WAN Connection");
				else
					((TheApp) getApplication()).trackEvent("HUB-SETUP", "No WiFi Connection");

				intent = new Intent(this, WizardHubSearchNoConnection.class);
				intent.putExtra("status", searchStatus);
			}
			else
			{
				((TheApp) getApplication()).trackEvent("HUB-SETUP", "No Hub Detected");
				intent = new Intent(this, WizardHubNotFound.class);
			}

			startActivityForResult(intent, 0);
		}
	}

	private void showMessage(String title, String message) {
		msgBox = new AlertDialog.Builder(this).create();
		msgBox.setTitle(title);
		msgBox.setMessage(message);
		msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					if (dialog != null)
						try { dialog.dismiss(); } catch (Exception ex) { }
				}
			}
		});
		msgBox.show();
	}


	private void showMessage(String title, String message, final Intent intent) {
		msgBox = new AlertDialog.Builder(this).create();
		msgBox.setTitle(title);
		msgBox.setMessage(message);
		msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					if (dialog != null)
						try { dialog.dismiss(); } catch (Exception ex) { }
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
		});
		msgBox.show();
	}

	/**
	 * With isAutor true, used after an Unauthorized setup result, OK stores SmartLinc
	 * authentication built from the entered credentials on connectInfo; with false, connectInfo is
	 * passed on unchanged. In both cases the entered values go to userName and passWord for
	 * SetupHubTask.
	 */
	private void showAuthorDialog(final ConnectionInfo connectInfo, boolean isAutor)
	{

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Kept in a field so onActivityResult can fill in the scanned credentials while this
		// dialog is still open.
		authorView = inflater.inflate(R.layout.username_pass_dialog, null);
		Button scan_qr = (Button)authorView.findViewById(R.id.scan_qrd);
		// Only a Hub2 offers QR scanning; INVISIBLE hides the button but keeps its space in the
		// layout.
		if(connectInfo.isHub2==false)
		{
			scan_qr.setVisibility(View.INVISIBLE);
		}
		else {
			scan_qr.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent_fi = new Intent();
					intent_fi.setClass(WizardHubSearch.this, MipcaActivityCapture.class);
					// Set before launching so that the resume after the scanner skips the new
					// search and keeps this dialog.
					scanningQr = true;
					startActivityForResult(intent_fi, 101);
				}
			});
		}

		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setView(authorView)
		.setTitle(getString(R.string.authorize_request))
		.setNegativeButton("Cancel", null)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which) {
				final String username = ((EditText) authorView.findViewById(R.id.usernameText)).getText().toString();
				final String password = ((EditText) authorView.findViewById(R.id.passwordText)).getText().toString();

				userName = username;
				passWord = password;
				final ConnectionInfo tempconnectInfo = connectInfo;
				if(isAutor) {
					tempconnectInfo.smartlincAuth = SmartLincManager.createAuthentication(username, password);
				}
				setupTask = new SetupHubTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // HoneyComb
				{
					setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempconnectInfo);
				}
				else {
					setupTask.execute(tempconnectInfo);
				}
			}
		})
		.create();
		alertDialog.show();
	}

	/**
	 * Takes one ConnectionInfo and returns an ErrorCode. None opens the next wizard screen.
	 * PortForwardFailed opens the port error screen and keeps the house. Every other code shows a
	 * message or the credentials dialog and removes the house from the account again.
	 */
	private class SetupHubTask extends AsyncTask<
			ConnectionInfo,
			Void,
			ErrorCode> {

		/**
		 * Filled in doInBackground, possibly replaced there by a reloaded copy, and read by
		 * onPostExecute for hubType.
		 */
		private House house;
		String hubIID = null;
		ProgressDialog progressDlg = null;

		@Override
		protected void onPreExecute() {
			// Locking orientation keeps a rotation from recreating the activity during setup;
			// onPause releases it.
			CommonUtils.lockOrientation(WizardHubSearch.this);

			progressDlg = new ProgressDialog(WizardHubSearch.this);
			progressDlg.setCancelable(false);
			progressDlg.show();
			// The message view is looked up after show(); when it is not found, the text keeps its
			// default size.
			TextView textView = (TextView) progressDlg.findViewById(android.R.id.message);
			if(textView!=null) textView.setTextSize(18);
			progressDlg.setMessage(getString(R.string.settingUp));
		}

		@Override
		protected ErrorCode doInBackground(ConnectionInfo ... params) {
			ErrorCode status = ErrorCode.None;
			TheApp theApp;
			Account account;

			try {
				// Kept in the activity field so onPostExecute can reopen the credentials dialog
				// with the same connection.
				connectInfo = params[0];

				theApp = ((TheApp) getApplication());

				String result = "";
				account = theApp.getAccount();
				house = account.addHouse(connectInfo.iid);

				house.ixmelixHubID = connectInfo.iid;
				hubIID = house.ixmelixHubID;
				house.HubuserName = userName;
				house.Hubpassword = passWord;
				house.IP = connectInfo.localIP;
				house.port = connectInfo.localPort;
				house.firmwareVer = connectInfo.firmware;
				house.plmVer = connectInfo.plm;
				house.gateway = connectInfo.gateway;
				house.mac = connectInfo.macAddress;
				house.mask = connectInfo.mask;
				// The extended properties are replaced by one entry, id 14, holding "2" for a Hub2
				// and "1" otherwise.
				house.ExtPropertyList = new ArrayList<HouseExtProperty>();
				HouseExtProperty extProp = new HouseExtProperty();
				extProp.setExtPropID(14);
				extProp.setPropValue(""+(connectInfo.isHub2?2:1));
				house.ExtPropertyList.add(extProp);
				if(connectInfo.isHub2) {
					// A Hub2 house without an ID is created before the hub is contacted, with
					// empty text fields set to "Unknown". A failure whose message contains
					// "Duplicate" ends the task with HubInUse, and any other failure ends it with
					// Unknown.
					if (house.ID <= 0) {
						try {
							house.city = StringUtil.isEmpty(house.city) ? "Unknown" : house.city;
							house.houseName = StringUtil.isEmpty(house.houseName) ? "Unknown" : house.houseName;
							house.firmwareVer = StringUtil.isEmpty(house.firmwareVer) ? "Unknown" : house.firmwareVer;
							house.plmVer = StringUtil.isEmpty(house.plmVer) ? "Unknown" : house.plmVer;
							house.binVer = StringUtil.isEmpty(house.binVer) ? "Unknown" : house.binVer;
							house.create();
						} catch (Exception e) {
							status = ErrorCode.Unknown;
							if (e != null && e.getMessage().contains("Duplicate")) {
								status = ErrorCode.HubInUse;
							}
							return status;
						}
					}
				}
				if (result.contains("var HA = new Array")) {
					if (result.contains("Please choose a different username")) {
						status = ErrorCode.AccountTaken;
					} else {
						status = ErrorCode.Unknown;
					}

					return status;
				} else {
					if(connectInfo.isHub2) {
						house.hubType = 2;
						// Hub2 requests go through PubNubHelper, loaded with the hub id and the
						// house credentials; a null instance after loading gives Unknown.
						PubNubHelper.load(house.ixmelixHubID,house.credentials);
						if(PubNubHelper.getInstance()==null)
						{
							status = ErrorCode.Unknown;
						}
						else {
							// Both synchronous replies must succeed; otherwise status becomes
							// Unknown and the fields reported by the hub are not copied.
							Hub2GeneralInfoResponse genResp = (Hub2GeneralInfoResponse) PubNubHelper.getInstance().sendSync(new Hub2Command(Hub2Command.Cmd.GetGenerelSetting));
							Hub2NetworkInfoResponse netResp = (Hub2NetworkInfoResponse) PubNubHelper.getInstance().sendSync(new Hub2Command(Hub2Command.Cmd.GetNetworkSetting));
							if(genResp==null || genResp.isSuccessed()==false || netResp==null || netResp.isSuccessed()==false)
							{
								status = ErrorCode.Unknown;
							}
							else
							{
								house.firmwareVer = genResp.getFirm();
								house.plmVer = genResp.getPlm();
								house.city = genResp.getCity();
								house.houseName = genResp.getName();
								house.binVer = genResp.getBin();
								// Colons are stripped from the MAC: "aa:bb:cc" becomes "aabbcc".
								house.mac = netResp.getMac().replace(":","");
								house.Local_IP = netResp.getIp();
								house.gateway = netResp.getGate();
								house.mask = netResp.getSub();
								// DHCP counts as on only when the hub reports "1", in any letter
								// case.
								house.dhcp = "1".equalsIgnoreCase(netResp.getDhcp());
							}
						}
					}
					else
					{
						// A non-Hub2 hub's details come from the import helper, whose ErrorCode
						// becomes the status.
						ImportSmartLincHtmlPages impHelper = new ImportSmartLincHtmlPages();
						status = impHelper.doWork(house, connectInfo);
					}

					// For a Hub2 the port still equals localPort here, because that branch does
					// not touch house.port, so skipReset ends up true.
					if (house.port == connectInfo.localPort) {
						noResetForPort = true;
					}

					// Any failure so far ends the task; the second stage below runs only when
					// status is still None.
					if (status != ErrorCode.None) {
						return status;
					} else {
						hubIID = house.ixmelixHubID;
					}
				}
			} catch (Exception e) {
				// A CommException carrying Unauthorized becomes Unauthorized, so onPostExecute
				// asks for credentials again; any other exception returns the status reached so
				// far.
				Log.e("SetupHub - Exception", String.valueOf(e.getMessage()));
				if (e instanceof CommException && ((CommException) e).getError() == ErrorCode.Unauthorized) {
					Log.e("SetupHub - 401", e.getMessage());
					status = ErrorCode.Unauthorized;
				}
				return status;
			}
			try
			{
				if(connectInfo.isHub2==false) {
					String config = SmartLincManager.getSmartLincPage(connectInfo.localIP, connectInfo.localPort, connectInfo.smartlincAuth, "config.htm", 2, 30000);
					int pos = config.indexOf("Edit GateWay");
					// 12 is the length of "Edit GateWay", so the search continues just after that
					// label.
					if (pos > 0) {
						config = config.substring(pos + 12);
					}
					// The text between "Radio" and "Enabled" decides DHCP: containing "UNChecked"
					// means off, anything else means on.
					String dhcp = extractData(config, "Radio", "Enabled");


					String cmd = "";
					// A house already on a port other than 80 and 0 gets a mapping for that same
					// port, sends no command, and needs no reset.
					if (house.port != 80 && house.port != 0) {
						PortForwardSetup pfs = new PortForwardSetup();
						pfs.createPortForward(house.port, house.IP, true);

						noResetForPort = true;
					} else {
						PortForwardSetup pfs = new PortForwardSetup();
						int mappedPort = pfs.createPortForward(25105, house.IP, true);
						// When no mapping is made, the status becomes PortForwardFailed but setup
						// continues with 25105. The command and the save still happen, and
						// onPostExecute then opens the port error screen.
						if (mappedPort == 0) {
							((TheApp) getApplication()).trackEvent("HUB-SETUP", "UPnP Failed");
							status = ErrorCode.PortForwardFailed;
							mappedPort = 25105;
						} else {
							((TheApp) getApplication()).trackEvent("HUB-SETUP", "UPnP Success");
						}
						cmd = String.format("2?N=2=2=%s=%s=%s=%s=%d", house.IP, house.gateway, house.mask, dhcp.contains("UNChecked") ? "false" : "true", mappedPort);
						SmartLincManager mgr = SmartLincManager.getInstance();
						mgr.sendWebCommandNoResponse(house, cmd, "");

						// The house takes the mapped port only after the command has been sent.
						house.port = mappedPort;
						house.dhcp = !dhcp.contains("UNChecked");
					}
				}

				// Daylight saving comes from the device's default time zone at the current moment.
				TimeZone timeZone = TimeZone.getDefault();
				Date now = new Date();
				boolean dst = timeZone.inDaylightTime(now);
				house.daylightSavings = dst;

				try {
					// An existing house is updated and the settings are reloaded. The house is
					// then swapped for the reloaded copy, so favorites and the final save use
					// fresh data; a house without an ID is created instead.
					if (house.ID > 0) {
						house.update();
						theApp.loadSettingsFromCloud(account.credentials.userName, account.credentials.password, true);
						House reloadedHouse = theApp.getAccount().getHouse(house.ixmelixHubID);
						house = null;
						house = reloadedHouse;
					} else {
						house.create();
					}
				} catch (JSONException e) {
					status = ErrorCode.Unknown;
					e.printStackTrace();
				} catch (IOException e) {
					status = ErrorCode.Unknown;
					if (e.getMessage().contains("Duplicate")) {
						status = ErrorCode.HubInUse;
					}
					e.printStackTrace();
				}

				if (house.ID > 0) {
					house.getFavoritesRoom();
				}

				// Settings are saved locally whatever the status is at this point.
				theApp.saveSettingsToLocal();
			} catch (Exception e) {
				// Any other exception here gives Unknown, even if PortForwardFailed was set
				// before.
				status = ErrorCode.Unknown;
			}

			return status;
		}

		/**
		 * Returns the text between leadingTag and the next endingTag after it, or "" when
		 * leadingTag is missing or at index 0. Example: for "x Radio abc Enabled", start is 2 + 5
		 * = 7 and the result is " abc ".
		 */
		private String extractData(
				String source,
				String leadingTag,
				String endingTag) {

			int start = source.indexOf(leadingTag);
			String s = "";
			if (start > 0) {
				start += leadingTag.length();

				int end = source.indexOf(endingTag, start);

				s = source.substring(start, end);
			}

			return s;
		}

		@Override
		protected void onCancelled() {
			try
			{
				if (progressDlg != null) {
					progressDlg.dismiss();
					progressDlg = null;
				}
			} catch (Exception ex) { }
		}

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(ErrorCode result) {
			try
			{
				if (progressDlg != null) {
					progressDlg.dismiss();
					progressDlg = null;
				}
			} catch (Exception ex) { }

			TheApp theApp = ((TheApp) getApplication());

			if (result == ErrorCode.None) {
				// A Hub2 (hubType 2) goes to the configured screen with skipReset true. Other hubs
				// go to the access-method screen with the collected noResetForPort.
				if(house.hubType>1)
				{
					Intent intent = new Intent(WizardHubSearch.this, WizardHubConfigured.class);
					intent.putExtra("hubiid", hubIID);
					intent.putExtra("skipReset", true);
					startActivityForResult(intent, 0);
				}
				else
				{
					Intent intent = new Intent(WizardHubSearch.this, WizardAccessMethod.class);
					intent.putExtra("hubiid", hubIID);
					intent.putExtra("skipReset", noResetForPort);
					startActivityForResult(intent, 0);
				}
			} else if (result == ErrorCode.AccountTaken) {
				((TheApp) getApplication()).setWizardStatus(WizardStatus.REG_ACCOUNT_TAKEN);
				showMessage("Account Taken", String.format("Account '%s' is alreaddy taken", ""));
				Account account = ((TheApp) getApplication()).getAccount();
				account.removeHouse(hubIID);
				theApp.saveSettingsToLocal();
			} else if (result == ErrorCode.PortForwardFailed) {
				Intent intent = new Intent(WizardHubSearch.this, WizardHubPortForwardError2.class);
				intent.putExtra("hubiid", hubIID);
				startActivityForResult(intent, 0);
			} else if (result == ErrorCode.HubInUse) {
				Intent intent = new Intent(WizardHubSearch.this, LandingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				showMessage("Hub In Use", "The Hub is currently registered to another user.", intent);
				Account account = ((TheApp) getApplication()).getAccount();
				account.removeHouse(hubIID);
				theApp.saveSettingsToLocal();
			} else if (result == ErrorCode.Unauthorized) {
				// The dialog is reopened with isAutor true so the retry carries SmartLinc
				// authentication; the house is removed, and the retry adds it again.
				showAuthorDialog(connectInfo, true);
				Account account = ((TheApp) getApplication()).getAccount();
				account.removeHouse(hubIID);
				theApp.saveSettingsToLocal();
			} else {
				showMessage("Unknown Error", "An Unknown error has occurred.");
				Account account = ((TheApp) getApplication()).getAccount();
				account.removeHouse(hubIID);
				theApp.saveSettingsToLocal();
			}
		}
	}


	/**
	 * Collects the hubs reported by NetLinc into its own list and hands them to searchResult on
	 * the UI thread, then runs the post-search decision.
	 */
	private class FindHubTask extends AsyncTask<Void, Void, CommException> {
		// Hubs found and the search status, handed over on the UI thread only if this search was
		// not cancelled.
		private final ArrayList<ConnectionInfo> found = new ArrayList<ConnectionInfo>();
		private int status = 0;

		@Override
		protected void onPreExecute() {
			CommonUtils.lockOrientation(WizardHubSearch.this);
		}

		@Override
		protected CommException doInBackground(Void... params) {
			/*
			 * No point in connecting if no WIFI
			 */
			new NetworkStatus();
			// WiFi is checked before the internet, so a device with neither reports 3.
			if (!NetworkStatus.isConnectedWifi(WizardHubSearch.this)) {
				status = 3;
				return null;
			}

			/*
			 * No point in connecting if not online
			 */
			if (!NetworkStatus.isOnline()) {
				status = 4;
				return null;
			}

			// Each hub NetLinc reports becomes one ConnectionInfo carrying its local and remote
			// addresses, network settings, versions and Hub2 flag.
			NetLinc netLinc = new NetLinc(Account.getInstance());
			List<HubInfo> hubs = netLinc.getInfo();
			for (HubInfo hub : hubs) {
				ConnectionInfo connectInfo = new ConnectionInfo();
				connectInfo.remotePort = hub.remote_port;
				connectInfo.remoteIP = hub.remote_ip;
				connectInfo.localIP = hub.local_ip;
				connectInfo.localPort = hub.local_port;
				connectInfo.iid = hub.ixmelixID;
				connectInfo.isHub2 = hub.isHub2;
				connectInfo.macAddress = hub.macAddress;
				connectInfo.mask = hub.mask;
				connectInfo.firmware = hub.firmware;
				connectInfo.gateway = hub.gateway;
				connectInfo.plm = hub.plm;
				found.add(connectInfo);
			}

			// Every path returns null; the outcome travels in status and found.
			return null;
		}

		@Override
		protected void onPostExecute(CommException e) {
			// The found hubs are merged on the UI thread into the list that onResume cleared
			// before this search.
			searchResult.addAll(found);
			searchStatus = status;
			if (e == null || e.getError() == ErrorCode.None) {
				doPostSearchLogic();
			} else if (e.getError() == ErrorCode.AccountTaken) {
				((TheApp) getApplication()).setWizardStatus(WizardStatus.REG_ACCOUNT_TAKEN);
				// The account shown in the message comes from the "acct" extra of the intent that
				// launched this screen.
				UserAccount acct = getIntent().getParcelableExtra("acct");
				showMessage("Account Taken", String.format("Account '%s' is alreaddy taken", acct.getUsername()));
			} else if (e.getError() == ErrorCode.PortForwardFailed) {
				Intent intent = new Intent(WizardHubSearch.this, WizardHubPortForwardError.class);
				startActivityForResult(intent, 0);
			} else {
				showMessage("Unknown Error", "An Unknown error has occurred.");
			}
		}
	}
}
