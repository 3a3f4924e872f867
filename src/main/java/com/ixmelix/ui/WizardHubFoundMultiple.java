/*
 * Lists the hubs passed in through the "hubs" intent extra and, when the user taps one, registers
 * it as a house in the app's account. A Hub2 entry first opens a credentials dialog, which a
 * scanned code can fill; other hubs start SetupHubTask at once. The task runs off the UI thread,
 * fills the house from the ConnectionInfo and from the hub, moves older hubs off port 80 or 0,
 * saves, and returns an ErrorCode. onPostExecute turns that code into the next wizard screen, a
 * message or a new credentials prompt. The userName, passWord, doSkipReset and setupTask fields
 * carry state between the dialogs, the task and later screens.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixmelix.CommException;
import com.ixmelix.ConnectionInfo;
import com.ixmelix.ErrorCode;
import com.ixmelix.ImportSmartLincHtmlPages;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.HouseExtProperty;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.response.Hub2GeneralInfoResponse;
import com.ixmelix.hub2.bean.response.Hub2NetworkInfoResponse;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.hub2.util.StringUtil;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.CommonUtils;
import com.qrcode.twocode.camera.MipcaActivityCapture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;

public class WizardHubFoundMultiple extends ChildActivity {

	/**
	 * Hubs found by the search step, read once in onCreate and rebuilt into rows on each onResume;
	 * when the extra is absent it stays null and no rows are added.
	 */
	private ArrayList<ConnectionInfo> searchResult = null;
	/**
	 * Most recently started setup; onPause cancels it while it is still pending or running.
	 */
	private SetupHubTask setupTask = null;
	/**
	 * Last dialog opened by showMessage, kept so onPause can dismiss it.
	 */
	private AlertDialog msgBox = null;
	/**
	 * Content of the credentials dialog, kept so onActivityResult can write scanned values into
	 * its text fields after the scanner returns.
	 */
	private View authorView;
	/**
	 * Values typed in the credentials dialog; the task copies them into the house, so they stay
	 * empty for hubs set up without the dialog.
	 */
	private String userName ="";
	private String passWord ="";
	/**
	 * Set by the task when the house port equals the discovered local port, then passed on as the
	 * skipReset extra.
	 */
	private boolean doSkipReset = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_hub_found_multi, true);
		
		// Get the list of found hubs
		searchResult = getIntent().getParcelableArrayListExtra("hubs");

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (searchResult != null && searchResult.size() > 0)
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			
			// Display each Hub
			TableRow row;
	
			final TableLayout table = (TableLayout)findViewById(R.id.hubsTable);
			// Cleared first because onResume runs again on every return to this screen, and rows
			// would otherwise be added a second time.
			table.removeAllViews();
			
			ConnectionInfo connectInfo;
			// Lets a divider go only between rows: with three hubs, dividers follow rows 0 and 1
			// but not row 2.
			int lastIndex = searchResult.size() - 1;
			for (int i = 0; i <= lastIndex; i++)
			{
				connectInfo = searchResult.get(i);
				
				row = (TableRow)inflater.inflate(R.layout.row_hub_info, null);
				row.setOnClickListener(onHubSelected);
				// onHubSelected reads this tag back to know which hub the tapped row stands for.
				row.setTag(connectInfo);

				((TextView)row.findViewById(R.id.iidField)).setText(formatIxmelixID(connectInfo.iid));
				((TextView)row.findViewById(R.id.ipField)).setText(connectInfo.localIP + ":" + connectInfo.localPort);

				table.addView(row);
	
				// Add a separator
				if (i < lastIndex)
				{
					row = (TableRow)inflater.inflate(R.layout.divider_gray, null);
					table.addView(row);
				}
			}
	
			table.requestLayout();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
			
		if (msgBox != null && msgBox.isShowing()){
			msgBox.dismiss();
			}// Dismiss any open message box
		
		// Cancelling with false does not interrupt doInBackground. The task still runs to the end,
		// but onPostExecute is skipped, so its navigation never runs; onCancelled closes its dialog.
		if (setupTask != null && setupTask.getStatus() != AsyncTask.Status.FINISHED){
			setupTask.cancel(false);
			}// Cancel any running setup task
		// Undoes the orientation lock set in SetupHubTask.onPreExecute.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Hub2 hubs need credentials before setup, so they open the dialog with isAutor false; any
	 * other hub starts setup straight away.
	 */
	private View.OnClickListener onHubSelected = new View.OnClickListener()
	{
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v)
		{

			Object tag = v.getTag();
			if (tag != null)
			{
				ConnectionInfo connectInfo = (ConnectionInfo) tag;
				if (connectInfo != null)
				{
					if (connectInfo.isHub2) {
						showAutorDialog(connectInfo,false);
					} else {
						// We need port forwarding on WIFI hubs
						setupTask = new SetupHubTask();
		
						// From Honeycomb on, execute() runs tasks one at a time on a single
						// thread, so the pool executor keeps this setup from waiting behind other
						// tasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						    setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectInfo);
						} else {
						    setupTask.execute(connectInfo);
						}
					}
				}
			}
		}
	};
/**
 * Shows a one-button dialog and stores it in msgBox; OK only dismisses it, and any exception from
 * the dismiss is ignored.
 */
private void showMessage(String title, String message)
	{
		this.msgBox = new AlertDialog.Builder(this).create();
		this.msgBox.setTitle(title);
		this.msgBox.setMessage(message);
	
		
		this.msgBox.setButton(AlertDialog.BUTTON_POSITIVE,getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (dialog != null && dialog != null)
				{
					try
					{
						dialog.dismiss();
					}
					catch (Exception ex)
					{
					}
				}
			}
		});
		
		msgBox.show();
	}
	
	/**
	 * Same as the two-argument form, but OK also starts the given intent after dismissing, when
	 * the intent is not null.
	 */
	private void showMessage(String title, String message, final Intent intent)
	{
		this.msgBox = new AlertDialog.Builder(this).create();
		this.msgBox.setTitle(title);
		this.msgBox.setMessage(message);
	
		
		this.msgBox.setButton(AlertDialog.BUTTON_POSITIVE,getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (dialog != null && dialog != null)
				{
					try
					{
						dialog.dismiss();
					}
					catch (Exception ex)
					{
					}
				}
				
				if(intent != null )
					startActivity(intent);
			}
		});
		
		msgBox.show();
	}

	/**
	 * Builds the credentials dialog. The scan button is shown only for Hub2 hubs and opens the
	 * scanner with request code 101. OK stores the typed values in userName and passWord and
	 * starts a new SetupHubTask; isAutor decides whether SmartLinc authentication is also built
	 * from them.
	 */
	private void showAutorDialog(final ConnectionInfo connectInfo,final boolean isAutor)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		authorView = inflater.inflate(R.layout.username_pass_dialog, null);
		Button scanQrcode = (Button)authorView.findViewById(R.id.scan_qrd);
		if(!connectInfo.isHub2){
			scanQrcode.setVisibility(View.INVISIBLE);
			
		}else{
			scanQrcode.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent();
		            intent.setClass(WizardHubFoundMultiple.this, MipcaActivityCapture.class);
		            startActivityForResult(intent, 101);
				}
			});
			
		
		}
		final AlertDialog userDialog = new AlertDialog.Builder(this)
		.setView(authorView)
		.setTitle(getString(R.string.authorize_request))
		.setNegativeButton("Cancel",null)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String username = ((EditText)authorView.findViewById(R.id.usernameText)).getText().toString();
				String password = ((EditText)authorView.findViewById(R.id.passwordText)).getText().toString();
				userName = username;
				passWord = password;
				// Refers to the same object as connectInfo, so the authentication set below
				// changes that ConnectionInfo itself.
				ConnectionInfo tempconnectInfo = connectInfo;
	
				if(isAutor)
					tempconnectInfo.smartlincAuth = SmartLincManager.createAuthentication(username, password);
				setupTask = new SetupHubTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempconnectInfo);
				} else {
				    setupTask.execute(tempconnectInfo);
				}
				
			}
		})
		.create();
	userDialog.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		// Code 101 is the scanner opened from the credentials dialog; any other request that comes
		// back with RESULT_OK leads to WizardHubConfigured.
		if(requestCode == 101){
			if (data != null) {
				 String scan_result_barcode = data.getStringExtra("result");
				 if (scan_result_barcode != null) {
					 Log.d("hubscan", "scan_result_barcode received");
					// Scanned code holds the username at index 1 and the password at index 2
					 String[] authoinfo = scan_result_barcode.split(";");
					 // At least three fields are needed because indexes 1 and 2 are read; e.g.
					 // "x;user;pass" fills user and pass, while a code with fewer than two
					 // semicolons changes nothing.
					 if(null != authorView&& authoinfo != null && authoinfo.length >= 3){
						 ((EditText)authorView.findViewById(R.id.usernameText)).setText(authoinfo[1]);
						 ((EditText)authorView.findViewById(R.id.passwordText)).setText(authoinfo[2]);
					 }
					  
				 }

			}
      
			
		}else	if(resultCode == RESULT_OK) {
			// The progress dialog is shown and dismissed within this same call, around starting
			// WizardHubConfigured.
			ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setCancelable(false);
			progressDlg.setMessage(getString(R.string.settingUp));
			progressDlg.show();

			TheApp theApp = (TheApp)getApplication();
			Account account = theApp.getAccount();
			// The hubiid passed on is the hub ID of whichever house account.getHouse(null)
			// returns.
			House house = account.getHouse(null);
			
				Intent intent = new Intent(this, WizardHubConfigured.class);
				intent.putExtra("skipReset", doSkipReset);
				intent.putExtra("hubiid", house.ixmelixHubID);
				startActivityForResult(intent, 0);

			

			try
			{
				progressDlg.dismiss();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	

	/**
	 * Only calls getFavoritesRoom on the house; the task calls this once the house has a server
	 * ID.
	 */
	private void addFavoritesRoom(House house)
	{
		house.getFavoritesRoom();
	}

	/**
	 * Registers one hub as a house, taking a single ConnectionInfo and returning an ErrorCode. The
	 * connectInfo, house and hubIID fields set in doInBackground are read again in onPostExecute.
	 */
	private class SetupHubTask extends AsyncTask<ConnectionInfo, Void, ErrorCode>
	{
		ProgressDialog progressDlg = null;
		ConnectionInfo connectInfo = null;
		private House house;
		/**
		 * Key under which the house was added; the failure branches of onPostExecute remove the
		 * house by it, and it stays null if setup fails before addHouse.
		 */
		String hubIID = null;
		
		@Override
		protected void onPreExecute() {
			// Locks orientation so a rotation does not recreate the activity under the running
			// task; onPause unlocks it.
			CommonUtils.lockOrientation(WizardHubFoundMultiple.this);
			progressDlg = new ProgressDialog(WizardHubFoundMultiple.this);
			progressDlg.setCancelable(false);
			// show() comes before findViewById because the dialog's message view exists only once
			// it is shown.
			progressDlg.show();
			TextView tv = (TextView)progressDlg.findViewById(android.R.id.message);
			if(tv != null)
				tv.setTextSize(18);
			progressDlg.setMessage(getString(R.string.settingUp));
		}
		
		@Override
		protected ErrorCode doInBackground(ConnectionInfo... params) {
			ErrorCode status = ErrorCode.None;
			TheApp theApp;
			Account account;
			try
			{
				connectInfo = params[0];
				String result = "";
				
				if (result.contains("var HA = new Array"))
				{
					if (result.contains("Please choose a different username"))
					{
						// account name already taken
						status = ErrorCode.AccountTaken;
					}
					else
					{
						status = ErrorCode.Unknown;
					}
					return status;
				}
				else
					status = ErrorCode.None;

				theApp = (TheApp)getApplication();
				account = theApp.getAccount();
				// addHouse keys the house by the hub's iid, and hubIID is taken right away so any
				// failure after this can remove the house.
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
				
					// Record the hub version (2 for Hub2, 1 otherwise) as an ext prop
					house.ExtPropertyList = new ArrayList<HouseExtProperty>();
				    HouseExtProperty extProp = new HouseExtProperty();
					extProp.setExtPropID(14);
					extProp.setPropValue((connectInfo.isHub2?2:1)+"");
					house.ExtPropertyList.add(extProp);
				    
				// A Hub2 house without a server ID is created before the hub is queried; blank
				// city, name and version fields become "Unknown" first. A create error whose
				// message contains "Duplicate" becomes HubInUse, any other becomes Unknown.
				if (connectInfo.isHub2 && house.ID <= 0) {

					try {
						house.city = StringUtil
								.isEmpty(house.city) ? "Unknown" : house.city;
						house.houseName = StringUtil
								.isEmpty(house.houseName) ? "Unknown"
								: house.houseName;
						house.firmwareVer = StringUtil
								.isEmpty(house.firmwareVer) ? "Unknown"
								: house.firmwareVer;
						house.plmVer = StringUtil
								.isEmpty(house.plmVer) ? "Unknown" : house.plmVer;
						house.binVer = StringUtil
								.isEmpty(house.binVer) ? "Unknown" : house.binVer;
						house.create();
					} catch (Exception ex) {
						status = ErrorCode.Unknown;
						if (ex.getMessage().contains("Duplicate")) {
							status = ErrorCode.HubInUse;
						}
						return status;

					}
				}

				// Hub2 hubs are read over PubNub. Both the general and the network request must
				// succeed or the status becomes Unknown; on success their replies overwrite the
				// values copied from connectInfo.
				if (connectInfo.isHub2) {
					house.hubType = 2;
					PubNubHelper.load(house.ixmelixHubID, house.credentials);
					if (PubNubHelper.getInstance() == null) {
						status = ErrorCode.Unknown;
					} else {
						Hub2Command cmd = new Hub2Command(
								Hub2Command.Cmd.GetGenerelSetting);
						Hub2GeneralInfoResponse genResp = (Hub2GeneralInfoResponse) PubNubHelper
								.getInstance().sendSync(cmd);

						Hub2Command netCmd = new Hub2Command(
								Hub2Command.Cmd.GetNetworkSetting);
						Hub2NetworkInfoResponse netResp = (Hub2NetworkInfoResponse) PubNubHelper
								.getInstance().sendSync(netCmd);

						if (genResp == null || !genResp.isSuccessed()
								|| netResp == null || !netResp.isSuccessed()) {
							status = ErrorCode.Unknown;
						} else {
							house.firmwareVer = genResp.getFirm();
							house.plmVer = genResp.getPlm();
							house.city = genResp.getCity();
							house.houseName = genResp.getName();
							house.binVer = genResp.getBin();
							// Colons are removed, e.g. "0A:1B" becomes "0A1B".
							house.mac = netResp.getMac().replace(":", "");
							house.Local_IP = netResp.getIp();
							house.gateway = netResp.getGate();
							house.mask = netResp.getSub();
							// DHCP counts as on only when the hub reports "1", case ignored.
							house.dhcp = "1"
									.equalsIgnoreCase(netResp.getDhcp());
						}
					}
				}
				else {
					// now get house props
					ImportSmartLincHtmlPages impHelper = new ImportSmartLincHtmlPages();
					// Older hubs are read through their HTML pages, and the code that returns
					// becomes the status.
					status = impHelper.doWork(house, connectInfo);
				}
			
				// doSkipReset becomes true when the port is still the discovered one; later
				// screens get it as skipReset.
				if (house.port == connectInfo.localPort)
				{
					System.out.println(house.port);
					doSkipReset = true;
				}
				
				// Any failure stops here, so the hub is not reconfigured and the house is not
				// saved.
				if (status != ErrorCode.None)
					return status;
				hubIID = house.ixmelixHubID;
			}
			catch (Exception ex)
			{
				Log.e("SetupHub - Exception", String.valueOf(ex.getMessage()));
				// Only a CommException carrying Unauthorized is kept, which makes onPostExecute
				// ask for credentials again; every other exception becomes Unknown.
				if(ex instanceof CommException && (CommException.class.cast(ex)).getError() == ErrorCode.Unauthorized)
				{
					Log.e("SetupHub - 401", ex.getMessage());
					status = ErrorCode.Unauthorized;
				}
				else
				{
					status = ErrorCode.Unknown;
				}
				return status;
				
			}
			
			// Second stage: network settings, the daylight flag and saving; any exception thrown
			// here turns the status into Unknown.
			try
			{
				if (!connectInfo.isHub2) {
					// Set the hub's port to 25105
				String config = SmartLincManager.getSmartLincPage(connectInfo.localIP, connectInfo.localPort, connectInfo.smartlincAuth, "config.htm", 2, 30000);
				// Only text after "Edit GateWay" is searched; the +12 is the marker's length, so
				// the marker itself is skipped.
				int pos = config.indexOf("Edit GateWay");
				if (pos > 0)
					config = config.substring(pos + 12);

				// Text between "Radio" and "Enabled"; DHCP is taken as on unless it contains
				// "UNChecked".
				String dhcp = extractData(config, "Radio", "Enabled");
				// Only a hub on port 80, or with port 0, is moved; any other port is kept.
				if (house.port == 80 || house.port == 0){
				
					int mappedPort = 25105;
					// Placeholders are filled with IP, gateway, mask, the DHCP flag and the new
					// port, so the command ends like "=true=25105".
					String cmd = String.format("2?N=2=2=%s=%s=%s=%s=%d", house.IP, house.gateway, house.mask, dhcp.contains("UNChecked") ? "false" : "true", mappedPort);
					SmartLincManager mgr = SmartLincManager.getInstance();
					mgr.sendWebCommandNoResponse(house, cmd,"");
					house.port = mappedPort;
					house.dhcp = !dhcp.contains("UNChecked");
				}
				}
				// The daylight flag follows the phone's default time zone at this moment.
				TimeZone tz = TimeZone.getDefault();
				Date now = new Date();
				boolean inDaylate = tz.inDaylightTime(now);
				house.daylightSavings = inDaylate;
				
				
				
				
				try {
					// A house with a server ID is updated, settings are reloaded from the cloud,
					// and house is swapped for the reloaded copy so later steps see the server's
					// values; a house without one is created.
					if (house.ID > 0) {
						house.update();

						theApp.loadSettingsFromCloud(account.credentials.userName, account.credentials.password,true);
						House reloadedHouse = theApp.getAccount().getHouse(
								house.ixmelixHubID);
						house = null;
						house = reloadedHouse;
					} else {
						house.create();
					}
				} catch (JSONException e) {
					status = ErrorCode.Unknown;
					e.printStackTrace();

				} catch (IOException e){
					status = ErrorCode.Unknown;
					if (e.getMessage().contains("Duplicate")) {
					status = ErrorCode.HubInUse;
					}
					e.printStackTrace();
				}
				
				if (house.ID > 0) {
					addFavoritesRoom(house);
				}
				// Local settings are saved even when create or update failed above; status still
				// carries that failure.
				theApp.saveSettingsToLocal();
			}
			catch (Exception ex)
			{
				status = ErrorCode.Unknown;
			}
			
			return status;
		}
		
		// Gets the text between the two points
		private String extractData(String source, String leadingTag, String endingTag)
		{
			String result = "";
			
			int startPos = source.indexOf(leadingTag);
			if (startPos > 0)
			{
				startPos += leadingTag.length();
				int stopPos = source.indexOf(endingTag, startPos);
				result = source.substring(startPos, stopPos);
			}
			
			return result;
		}

		@Override
		protected void onCancelled() {
			try
			{
				if (progressDlg != null)
				{
					progressDlg.dismiss();
					progressDlg = null;
				}
			}
			catch (Exception ex)
			{
			}
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(ErrorCode result) {
			try
			{
				if (progressDlg != null)
				{
					progressDlg.dismiss();
					progressDlg = null;
				}
			}
			catch (Exception ex)
			{
			}
			
			TheApp theApp = (TheApp)getApplication();
			Intent intent;
			if (result == ErrorCode.None)
			{
				if (house.hubType>1){
					intent = new Intent(WizardHubFoundMultiple.this, WizardHubConfigured.class);
					intent.putExtra("hubiid", hubIID);
					intent.putExtra("skipReset", true);
					WizardHubFoundMultiple.this.startActivity(intent);
				}else{
					intent = new Intent(WizardHubFoundMultiple.this, WizardAccessMethod.class);
					intent.putExtra("skipReset", doSkipReset);
					intent.putExtra("hubiid", hubIID);
					WizardHubFoundMultiple.this.startActivity(intent);
				}
				WizardHubFoundMultiple.this.finish();
				
			}
			else
			if (result == ErrorCode.AccountTaken)
			{
				((TheApp)getApplication()).setWizardStatus(WizardStatus.REG_ACCOUNT_TAKEN);
				
				showMessage("Account Taken", String.format("Account '%s' is alreaddy taken", ""));
				Account account = ((TheApp)getApplication()).getAccount();
				account.removeHouse(hubIID);
				theApp.saveSettingsToLocal();
			}
			else
			if (result == ErrorCode.PortForwardFailed)
			{
				intent = new Intent(WizardHubFoundMultiple.this, WizardHubPortForwardError2.class);
				intent.putExtra("hubiid", hubIID);
				WizardHubFoundMultiple.this.startActivityForResult(intent, 0);
			}
			else
			if (result == ErrorCode.HubInUse)
			{
				// Send user back to main screen since the hub is already bound to another account.
				intent = new Intent(WizardHubFoundMultiple.this, LandingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The message's OK starts LandingActivity with FLAG_ACTIVITY_CLEAR_TOP.
				showMessage("Hub In Use", "The Hub is currently registered to another user.", intent);
				
				Account account = ((TheApp)getApplication()).getAccount();
				account.removeHouse(hubIID);
				theApp.saveSettingsToLocal();
			}
			else
			if (result == ErrorCode.Unauthorized )
			{
				// Reopens the dialog with isAutor true, so the next attempt sends SmartLinc
				// authentication built from the typed values.
				showAutorDialog(connectInfo,true);
				Account account = ((TheApp)getApplication()).getAccount();
				account.removeHouse(hubIID);
				theApp.saveSettingsToLocal();
			}
			else{
				showMessage("Unknown Error", "Cannot communicate with Hub.");
				Account account = ((TheApp)getApplication()).getAccount();
				account.removeHouse(hubIID);
				theApp.saveSettingsToLocal();
			}
		}
		

	}

	/**
	 * Splits the first six characters into pairs, e.g. "1a2b3c" becomes "1a.2b.3c"; an iid shorter
	 * than six characters throws.
	 */
	private String formatIxmelixID(String iid)
	{
		return String.format("%s.%s.%s", iid.substring(0, 2), iid.substring(2,  4), iid.subSequence(4,  6));
	}

}
