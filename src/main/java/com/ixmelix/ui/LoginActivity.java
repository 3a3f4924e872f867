/*
 * Drives the login screen: it takes an email and password, signs in against the cloud service,
 * connects to the user's hub and then opens the favorites screen. A login button, an Enter key on
 * the password field, a connecting-dialog retry and an auto-login in onResume all start a
 * LoadAccountTask. That task loads the account, registers push notifications, optionally updates
 * the keep-logged-in flag and tries the hub connection up to two times. Hubs with hubType above 1
 * are opened through LoadPubNubTask instead of a direct connection. The activity fields
 * loadAcctTask, loadPubNubTask, progressDlg, connectingDlg and msgBox are shared between the UI
 * thread and these tasks.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amazon.device.messaging.ADM;
import com.ixmelix.CommException;
import com.ixmelix.Const;
import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Credentials;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.GCM;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.PreferenceMgr;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.CommonUtils;

import java.io.IOException;
import java.util.Timer;

import org.json.JSONException;

/**
 * Also acts as a LocationListener, so that onResume can record a device location in the static
 * location field while the user logs in.
 */
public class LoginActivity extends ChildActivity implements LocationListener {

	/**
	 * Set from the launching intent's "landing" extra in onCreate and cleared in onActivityResult.
	 * While true, onResume may log in automatically or skip past the login screen.
	 */
	boolean landing = false;
	private EditText userField;  
	private EditText passField;
    private Button buttLogin;  
    private AlertDialog msgBox = null;
    private LinearLayout environmentRow = null;
    private TextView environmentField = null;
	/**
	 * At most one account task is meant to be live; doLogin and onResume cancel any unfinished one
	 * before they assign a new one here.
	 */
	private LoadAccountTask loadAcctTask = null;
	/**
	 * Started only from onResume for hubs whose hubType is above 1. doLogin cancels it without
	 * interrupting when a manual login begins.
	 */
	private LoadPubNubTask loadPubNubTask = null;
	private ImageView logo = null;
	private Timer timer = null;
	private ToggleButton autoLogin = null;
	private GCM gcm = null;
	private LocationManager locationManager ;
    /**
     * Static, so a fix found by one instance stays visible to later instances and other classes.
     * getLocation skips the GPS request once this is non-null.
     */
    public static Location location;
    
    /**
     * Shared by the forgot-password task, LoadPubNubTask and both account-task callbacks; each one
     * dismisses it and sets it to null when it finishes.
     */
    ProgressDialog progressDlg = null;
    /**
     * Shows step-by-step progress of the account task. connectionStepSuccess and
     * connectionStepFailure do nothing while this is null.
     */
    ConnectingDialog connectingDlg = null;
    
    Credentials mCredentials = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passes the login layout to the ChildActivity overload of onCreate, so the views looked
		// up below exist from this point on.
		super.onCreate(savedInstanceState, R.layout.login_screen, true);
		environmentRow  = (LinearLayout) findViewById(R.id.environmentRow);
		environmentField  = (TextView) findViewById(R.id.environmentField);
		environmentRow.setOnClickListener(onSelectEnvironment);
		environmentField.setOnClickListener(onSelectEnvironment);
		environmentField.setText("NONE");
		logo  = (ImageView) findViewById(R.id.logo);
		// Returning false from this listener leaves each touch unconsumed, so the logo's normal
		// touch handling still runs after the timer checks.
		logo.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){				
					case MotionEvent.ACTION_DOWN:
						if (timer == null){
						}
						break;
					case MotionEvent.ACTION_UP:
						timer.cancel();
						timer = null;
						break;
				}
				return false;
			}
		}); 
		// The environment picker row starts hidden, and the base URL is taken from
		// Const.getWebServiceURL instead. doLogin reads it again before each attempt.
		environmentRow.setVisibility(View.GONE);
		Const.BASE_URL = Const.getWebServiceURL();
                
		
		autoLogin = (ToggleButton) findViewById(R.id.btnSaveLogin);
        buttLogin = (Button) findViewById(R.id.btnLogin);
        buttLogin.setOnClickListener(new OnClickListener() {         
            @SuppressLint("NewApi") public void onClick(View v) { 
                doLogin();
            } 
        }); 
        
        // One watcher and one filter array are shared by both fields, so an edit to either field
        // re-checks the login button through updateLoginButton.
        TextWatcher watcher = new InputWatcher();
        InputFilter filter[] = CommonUtils.getSpaceFilter();
        
      	userField = (EditText) findViewById(R.id.username);  
		passField = (EditText) findViewById(R.id.password);  
		userField.addTextChangedListener(watcher);  
		userField.setFilters(filter);
		passField.addTextChangedListener(watcher);  
		passField.setFilters(filter);
		// Only KEYCODE_ENTER on ACTION_UP triggers login. Reacting to the up event alone means one
		// key press starts one login, not one on down and another on up.
		passField.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean stopProcessing = false;
				
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					doLogin();
					stopProcessing = true;
				}
				
				return stopProcessing;
			}
		});
		
		// The span covers the whole string, from 0 to its length, so the link text is underlined
		// from end to end.
		String content = getString(R.string.forgotPassword);
		SpannableString spanText = new SpannableString(content);
		spanText.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		TextView forgotPwd = (TextView)findViewById(R.id.forgotPwd);
		forgotPwd.setText(spanText);
		forgotPwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// toString on the Editable never returns null, so in practice the length test
				// decides. An empty field shows the email prompt and starts no request.
				final String userName = userField.getText().toString();
				
				if ((userName != null) && (userName.length() > 0)) {
					
					// The reset request runs off the UI thread. The username is passed as
					// params[0] and a progress dialog blocks the screen meanwhile.
					AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
						
						@Override
				        protected void onPreExecute() {
				        	
				        	if (progressDlg == null){
								progressDlg = new ProgressDialog(LoginActivity.this);
							}
				        	
				        	progressDlg = new ProgressDialog(LoginActivity.this);
					        progressDlg.setCancelable(false);
					        progressDlg.setTitle(getText(R.string.connectTitle));
							
					        if (!progressDlg.isShowing())
					        	progressDlg.show();
							
							progressDlg.setMessage("One moment please...");
				        }

						@Override
						protected String doInBackground(String... params) {
							
							String info = null;
							
							try {
								// A JSONException or IOException from the reset call is turned
								// into its message string, so doInBackground always returns some
								// text and never throws.
								Account.getInstance().resetPassord(params[0]);
								info = "Please check your email for password reset instructions.";
							} catch (JSONException e) {
								info = e.getMessage();
							} catch (IOException e) {
								info = e.getMessage();
							}
							
							return info;
						}

						@Override
						protected void onPostExecute(String result) {
							
							// Checks the dialog before dismissing it, because onPause or another
							// task may already have dismissed it or set the field to null.
							if ((progressDlg != null) && (progressDlg.isShowing())) {
								try {
									if (progressDlg != null) {
										progressDlg.dismiss();
										progressDlg = null;
									}
								} catch (Exception e) {
									// ignore if activity is no longer running
								}
							}
							
							showMessage("Please check your email for password reset instructions.");						
						}
					};
					
					asyncTask.execute(userName);
				}
				else {
					showMessage("Please enter an email address.");
				}
			}
			
		});
		
      	// Pre-fills the last used login only on first creation. After a configuration change the
      	// restored field text is kept instead.
      	if(savedInstanceState == null) {
      		userField.setText(((TheApp) getApplication()).getLastLogin());
      	}
		// enable the login button only when the input is valid
		updateLoginButton();
		// Read after the view setup, and consumed by onResume, which runs after onCreate.
		landing = getIntent().getBooleanExtra("landing", false);
        showNotifications();
        
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Shows the notice if the activity's intent carries the "upgrade" extra, before the base
		// class handles the new intent.
		showNotifications();
		super.onNewIntent(intent);
	}
	
    /**
     * Builds a one-button notice dialog when either the "upgrade" intent extra is true or show is
     * true. onResume passes true when the app reports it should log out.
     */
    private void showNotifications(boolean show){
    	if (getIntent().getBooleanExtra("upgrade", false) || show){
    		AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle(R.string.notification)
            .setMessage(R.string.avoidconnectionissues)
            .setPositiveButton(R.string.ok, null)
            .create();
    		dlg.show();
    	}
    }
    
    private void showNotifications(){
    	showNotifications(false);
    }

	@SuppressLint("NewApi")
	private void doLogin(){
		
		// The URL is refreshed on every attempt. A null or empty value stops the login and asks
		// the user to pick an environment.
		Const.BASE_URL = Const.getWebServiceURL();
		
		if (Const.BASE_URL != null && !Const.BASE_URL.isEmpty()) {
            // Set while a login is in progress; onPause sets it back to false.
            TheApp.getInstance().hideConnectivityError = true;
			String skipLogin;

			// The auto-login toggle is sent as the third task parameter, "1" or "0".
			// doInBackground uses it to set or clear keepLoggedIn on the account.
			if (autoLogin.isChecked()){
				skipLogin = "1";
			} else {
				skipLogin = "0";
			}
	
			// Cancels an unfinished account task with interruption, and the PubNub task without
			// interruption, before a fresh account task is made.
			if (loadAcctTask != null && loadAcctTask.getStatus() != AsyncTask.Status.FINISHED) {
				loadAcctTask.cancel(true);
				loadAcctTask = null;
			}
            if (loadPubNubTask != null && loadPubNubTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadPubNubTask.cancel(false);
                loadPubNubTask = null;
            }
			loadAcctTask = null;
			loadAcctTask = new LoadAccountTask();
			
			String user = userField.getText().toString();
			
			// On Honeycomb and later, execute runs AsyncTasks one after another by default. The
			// thread-pool executor lets this task run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loadAcctTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,user, passField.getText().toString(), skipLogin);
			} else {
				loadAcctTask.execute(user, passField.getText().toString(), skipLogin);
			}
			// Hides the soft keyboard once the task is started, so the connecting dialog is not
			// covered.
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passField.getWindowToken(), 0);
		} else {
			showMessage("Please select an environment and try again.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Clearing landing makes the onResume that follows a return from a child screen take the
		// non-landing branch, so it does not auto-login again.
		landing = false;
		TheApp.getInstance().saveCurrentPage(getIntent());

        int wizStatus = ((TheApp) getApplication()).getWizardStatus();

        // After the wizard exits or creates an account, this activity finishes, so Back does not
        // return to the login screen.
        if ((wizStatus == WizardStatus.EXIT) || (wizStatus == WizardStatus.ACCOUNT_CREATED)) {
            // we don't want to be in the back stack anymore
            finish();
        }
	}

	@SuppressLint("NewApi")
	protected void onResume() {
        
        // The resume URI is read before super.onResume runs, and it chooses between the auto-login
        // path and the direct-restore path below.
        String uri = TheApp.getInstance().getResumePageUri();
        TheApp.getInstance().hideConnectivityError = true;
		super.onResume();
		
		getLocation();
		
		// A null message makes showMessage dismiss and drop any alert left from an earlier visit.
		showMessage("", null);
		
        ((TheApp) getApplication()).tackPage("/AccountLogin");
        
        // Read once here; the same value blocks auto-login below and shows the logout notice at
        // the end.
        boolean showLogout = TheApp.getInstance().shouldLogOut();
         
        if ((landing) && (!showLogout)) {
            getIntent().getComponent().getShortClassName();
            
            // With no stored resume URI, or one naming this activity, the saved account may
            // auto-login. Any other URI restores local settings and goes straight to the hub
            // screens.
            if ((uri == null) || (uri.contains(getIntent().getComponent().getShortClassName()))){

            	TheApp theApp = ((TheApp) getApplication());
        		theApp.saveCurrentPage(getIntent());
        		
            	String lastUser = theApp.getLastLogin();

            	// Auto-login needs a last user with saved credentials and keepLoggedIn set;
            	// otherwise the screen just waits for manual input.
            	if (lastUser.length() > 0){
            		Account acct = ((TheApp) getApplication()).getAccount(lastUser);
                    
            		if ((acct != null) &&
                            (acct.credentials != null) &&
        					(acct.keepLoggedIn)){
            			
            			autoLogin.setChecked(true);
            			((TheApp) getApplication()).trackEvent("AUTO LOGIN", "LogIn");
            			
            			if (loadAcctTask != null && loadAcctTask.getStatus() != AsyncTask.Status.FINISHED) {
            				loadAcctTask.cancel(false);
            				loadAcctTask = null;
            			}
            			loadAcctTask = new LoadAccountTask();
            			
            			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            				// Only two parameters are passed here, so doInBackground skips the
            				// keep-logged-in update, which runs only when there are three.
            				loadAcctTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, acct.credentials.userName, acct.credentials.password);
            			} else {
            				loadAcctTask.execute(acct.credentials.userName, acct.credentials.password);
            			}
            		}
            	}            	
            }
            else {
                // Restores the account from local storage without a cloud call. It goes on only if
                // a house exists and the account is marked keepLoggedIn.
                try {
                    TheApp.getInstance().loadSettingsFromLocal();
                    Account acct = Account.getInstance();
                    House house = acct.getHouse(null);
                    
                    if ((house != null) && (acct.keepLoggedIn)) {
                        enablePushNotifications(false);
                        
                        if (loadPubNubTask != null && loadPubNubTask.getStatus() != AsyncTask.Status.FINISHED) {
                            loadPubNubTask.cancel(false);
                            loadPubNubTask = null;
                        }
                        
                        // For hubType above 1 the PubNub task opens the interface once it
                        // connects; for other hub types ViewFavorites opens at once without a
                        // connection step.
                        if (house.hubType > 1) {
                            loadPubNubTask = new LoadPubNubTask();
                            
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                loadPubNubTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                loadPubNubTask.execute();
                            }
                        }
                        else {
                            Intent intent = new Intent(this, ViewFavorites.class);
                            startActivityForResult(intent, 0);
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
		} else {
			// When not landing, the saved house IP is cleared to an empty string. The house may be
			// null, so it is checked first.
			TheApp theApp = ((TheApp) getApplication());
			theApp.saveCurrentPage(getIntent());
                
			if (theApp.getAccount() != null){
				House h = theApp.getAccount().getHouse(null);
				if (h != null){
					h.IP = "";
				}
			}
		}

        if (showLogout) {
            showNotifications(true);
        }
	}

	/**
	 * Resets the connectivity flag and cancels an unfinished account task without interruption.
	 * Open alert and progress dialogs are dismissed so they do not outlive the visible screen.
	 */
	protected void onPause() {
		super.onPause();
        TheApp.getInstance().hideConnectivityError = false;
		if (loadAcctTask != null && loadAcctTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadAcctTask.cancel(false);
		}
		if ((msgBox != null) &&
			(msgBox.isShowing())){
			msgBox.dismiss();
		}
		if (progressDlg != null){
			if (progressDlg.isShowing()){
				progressDlg.dismiss();
			}
		}
	}
	
	
	/**
	 * A null message dismisses the current alert and clears msgBox. Any other message builds a new
	 * one-button alert and stores it in msgBox, which onPause dismisses.
	 */
	private void showMessage(String title, String message){
		if (message == null){
			if (msgBox != null){
				msgBox.dismiss();
			}
			msgBox = null;
		} else {
			msgBox = new AlertDialog.Builder(this).create();  
			msgBox.setTitle(title);
			msgBox.setMessage(message);  
							
			msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),  
			   new DialogInterface.OnClickListener() {  
				  public void onClick(DialogInterface dialog, int which) {  
					   if (dialog != null){
							try{
								dialog.dismiss();
							} catch (Exception ex){
								// ignore if activity is no longer running
							}
					   }
				  } 
			}); 
							
			// No show is attempted once the activity is finishing, because the dialog's window
			// would belong to an activity that is going away.
			if (!isFinishing()){
				msgBox.show(); 
			}
		}
	}	
	
	 /**
	  * Takes user, password and an optional keep-logged-in flag ("1" or "0") and returns an
	  * ErrorCode. onPostExecute turns the code into navigation or dialog feedback.
	  */
	 private class LoadAccountTask extends AsyncTask<String, Void, ErrorCode> {
		  
		 @Override
		protected void onPreExecute() {
			 // Cancelling when the activity is finishing keeps the task from showing dialogs on a
			 // closing screen.
			 if (isFinishing()){
				 cancel(true);
			 } else {
				 // Any earlier connecting dialog is dismissed first, so only one is ever
				 // referenced by connectingDlg.
				 if (connectingDlg != null){
					 connectingDlg.dismiss();
					 connectingDlg = null;
				 }
				 connectingDlg = new ConnectingDialog(LoginActivity.this);
				 connectingDlg.setCancelable(false);
				 connectingDlg.setOnConnectionActionListener(connectionActionListener);
				
				 TheApp theApp = ((TheApp) getApplication());
                 Account acct = theApp.getAccount();
                 House h = acct.getHouse(null);
				 
                 // The title names the current house when one is loaded, and otherwise uses the
                 // generic houses string.
                 if (h != null){
                	 connectingDlg.setTitle(getString(R.string.connectingtitle, h.houseName));
                 } else {
                	 connectingDlg.setTitle(getString(R.string.connectingtitle, getText(R.string.houses)));
                 }
                 
				 if (!isFinishing() && !connectingDlg.isShowing()){
					 connectingDlg.show();
					 // If the dialog cannot set its connection info, the task cancels itself. The
					 // return also skips the wizard-status reset and keyboard hide below.
					 if (!connectingDlg.setConnectionInfo()) {
						 cancel(true);
						 return;
					 }
					 connectionStepSuccess();
				 }
				 
				 ((TheApp) getApplication()).setWizardStatus(WizardStatus.NONE);
				 InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					   imm.hideSoftInputFromWindow(passField.getWindowToken(), 0);
			 }
		}
		 
	     /**
	      * Uses the cached account for user[0] if there is one. With no saved credentials it only
	      * creates them; otherwise it loads settings from the cloud, then registers push
	      * notifications and connects to the hub.
	      */
	     protected ErrorCode doInBackground(String... user) {
	    	 ErrorCode status = ErrorCode.None;
	    	 TheApp theApp = ((TheApp) getApplication());
	    	 Account acct = theApp.getAccount(user[0]);
	    	 House house = null;
	    	 if (acct != null){
	    		 // Here only the credentials are created, and they use the site id resource.
	    		 // Status stays None and house stays null, so the flow below ends with
	    		 // NoSmartLinc.
	    		 if (acct.credentials == null) {
	                 // Integer.parseInt throws NumberFormatException if the site_id resource is
	                 // not a plain integer.
	                 int iSiteIndex = Integer.parseInt(getString(R.string.site_id));
	    			 acct.credentials = new Credentials(user[0], user[1], iSiteIndex);
	    		 } else {
	    			 status = theApp.loadSettingsFromCloud(user[0], user[1], true);
	    			 if (status == ErrorCode.None){
	    				 house = Account.getInstance().getHouse(null);
	    			 }
	    		 }
	    	 } else {
	    		 status = theApp.loadSettingsFromCloud(user[0], user[1], true);
	    		 
	    		 if (status == ErrorCode.None){
	    			 house = Account.getInstance().getHouse(null);
	    		 }
	    	 }
	    	 // Checked after the slow cloud load, so a cancel during loading is reported as
	    	 // TaskCanceled instead of moving on.
	    	 if (isCancelled()){
	    		 status = ErrorCode.TaskCanceled;
	    	 } else if (status == ErrorCode.None){
	    		 // The two success calls on either side of the push registration advance the
	    		 // connecting dialog by two steps.
	    		 connectionStepSuccess();
                 
	    		 enablePushNotifications(false);
	    		 
	    		 connectionStepSuccess();
                 
	    		 if (house != null){
                    SmartLincManager mgr = SmartLincManager.getInstance();
                     
                    house.getFavoritesRoom();
                     
                    // Only doLogin passes the third parameter. The account is updated only when
                    // the requested flag differs from the current keepLoggedIn value.
                    if (user.length == 3){
                         if (user[2].equalsIgnoreCase("1")){
                             if (!house.account.keepLoggedIn){
                                 house.account.keepLoggedIn  = true;
                                 if (isCancelled()){
                                     status = ErrorCode.TaskCanceled;
                                     return status;
                                 } else {
                                     try {
                                         // A failure of the remote update is swallowed, and the
                                         // local settings are still saved with the new flag.
                                         house.update();
                                     } catch (Exception ex){
                                     }
                                     ((TheApp) getApplication()).saveSettingsToLocal();
                                 }
                             }
                         } else {
                             if (house.account.keepLoggedIn){
                                 house.account.keepLoggedIn = false;
                                 if (isCancelled()){
                                     status = ErrorCode.TaskCanceled;
                                     return status;
                                 } else {
                                     try {
                                         house.update();
                                     } catch (Exception ex){
                                     }
                                     ((TheApp) getApplication()).saveSettingsToLocal();
                                 }
                             }
                         }
                     }
                
                    // At most two connection attempts. For example, if the first
                    // connectToSmartLinc fails, secureHub(house, true) runs and a second attempt
                    // follows. If that one also fails, its error code is the result.
                    for (int i = 0; i < 2; i++){
                        if (isCancelled()){
                            status = ErrorCode.TaskCanceled;
                            break;
                        }
                        status = mgr.connectToSmartLinc(house, true);                            
                        if (status == ErrorCode.None){
                            try {
                            	
                                // For hubType above 1, this break leaves the retry loop as soon as
                                // the connection succeeds, skipping all hub setup steps below.
                                if(house.hubType > 1){
                                    break;
                                }
                                
                                SmartLincManager.secureHub(house, false);
                                mgr.fixSmartLincTime(house);
                                mgr.setSmartRadioEnabled(house, true);
                                mgr.enableAllRooms(house);
                                // Compares the trimmed unlock code read from the hub with
                                // house.hubToken. A differing 15-character code is adopted into
                                // the house; any other length makes the app write its own code to
                                // the hub. Both cases update and save settings.
                                int hubTokenLength = 15;
                                String unlock = mgr.getUnlockCodeOnHub(house).trim();

                                if (unlock.compareTo(house.hubToken) != 0){
                                    //we don't have the same hub token, see what we got
                                    if (unlock.length() == hubTokenLength){
                                        house.hubToken  = unlock;
                                        house.update();
                                        ((TheApp) getApplication()).saveSettingsToLocal();
                                    } else {
                                        mgr.setUnLockCodeOnHub(house);
                                        house.update();
                                        ((TheApp) getApplication()).saveSettingsToLocal();
                                    }
                                }
                            }catch(CommException ex){
                            	 Log.e("enableAllRooms", ex.getMessage());
                            } catch (JSONException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
                            break;
                        } else {
        	    			SmartLincManager.secureHub(house, true);
                        }
                    }
	    		 } else {
	    			 // Logging in without a house yields NoSmartLinc, which onPostExecute turns
	    			 // into the hub setup wizard.
	    			 status = ErrorCode.NoSmartLinc;
	    		 }
	    	 }
	         return status;
	     }

		@Override
		protected void onCancelled(ErrorCode result) {
			// Dismisses the shared progress dialog if it is still showing. Exceptions are ignored
			// in case the activity has already gone.
			cancel(true);
			if ((progressDlg  != null) &&
					progressDlg.isShowing()){
					try {
                        if (progressDlg != null){
						    progressDlg.dismiss();
						    progressDlg = null;
                        }
					} catch (Exception ex){
						// ignore if the activity has exited
					}
				}
		}
		 
	     protected void onPostExecute(ErrorCode status) {
			 // The house is read on the UI thread before the status check, so the success path can
			 // hand it to SaveWebDataItemTask.
			 House house = Account.getInstance().getHouse(null);

	    	 if ((progressDlg  != null) &&
					progressDlg.isShowing()){
					try {
                        if (progressDlg != null){
						    progressDlg.dismiss();
						    progressDlg = null;
                        }
					} catch (Exception ex){
						// ignore if the activity has exited
					}
				}
        	 // On success the logout timer starts and settings are saved. SaveWebDataItemTask then
        	 // uploads the house; only in its onPostExecute are settings saved again and the
        	 // interface opened.
        	 if (status == ErrorCode.None){
        		 connectionStepSuccess();
        		 
        		 startLogOutTimer();

        		 ((TheApp) getApplication()).trackEvent("LOGIN", "Success");

                 ((TheApp) getApplication()).saveSettingsToLocal();
                 
                 new SaveWebDataItemTask() {
                     
                     @Override
                     protected void onPostExecute(String result) {
                         
                         ((TheApp) getApplication()).saveSettingsToLocal();
                         
                         connectionStepSuccess();
                         showInterface();
                     }
                     
                 }.execute(new WebDataItem[] { house });
        	 } else if (status == ErrorCode.InvalidLogin){
        		 connectionStepFailure();
        		 
        	 } else if (status == ErrorCode.NoConnectivity){
        		 connectionStepFailure();
        	 } else if (status == ErrorCode.NoSmartLinc){
        		 // The connecting dialog is closed before the hub setup wizard starts, and the
        		 // current user is passed in the "acct" extra.
        		 if (connectingDlg != null){
    				 connectingDlg.dismiss();
    				 connectingDlg = null;
    			 }
        		 
        		 ((TheApp) getApplication()).trackEvent("LOGIN", "Hub Setup");
         		 
        		 Intent intent = new Intent(LoginActivity.this, WizardHubSetupIntro.class);
        		 
        		intent.putExtra("acct", ((TheApp) getApplication()).getCurrentUser());
        		startActivityForResult(intent, 0);  
        		
        	 } else {
        		 // Any other code, such as a failed hub connection or TaskCanceled, marks the step
        		 // failed and is tracked as a hub connection problem.
        		 connectionStepFailure();
        		 ((TheApp) getApplication()).trackEvent("LOGIN", "Cannot Connect To Hub");
        	 }
	     }
		
		
		 @Override 
		 protected void onProgressUpdate(Void... voids){
			 super.onProgressUpdate(voids);
		 }
	 }

    /**
     * Loads the PubNub connection for the current house while a blocking progress dialog is shown,
     * then opens the interface or reports failure.
     */
    private class LoadPubNubTask extends AsyncTask<String, Void, ErrorCode> {
        
        protected void onPreExecute() {
            // A task started on a finishing activity cancels itself instead of showing a dialog.
            if (isFinishing()) {
                cancel(true);
            }
            else {
                if (progressDlg != null) {
                    progressDlg.dismiss();
                    progressDlg = null;
                }
                
                progressDlg = new ProgressDialog(LoginActivity.this);
                progressDlg.setCancelable(false);
                progressDlg.setTitle(getText(R.string.connectTitle));
                
                if (!progressDlg.isShowing()) {
                    progressDlg.show();
                }
                
                progressDlg.setMessage("One moment please...");
                
                ((TheApp) getApplication()).setWizardStatus(WizardStatus.NONE);
                
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passField.getWindowToken(), 0);
            }
        };
        
        /**
         * Any exception, such as a missing house, is printed. Success is judged only by whether
         * PubNubHelper.getInstance() is non-null after load.
         */
        protected ErrorCode doInBackground(String... params) {
            
            try {
                House house = Account.getInstance().getHouse(null);
                PubNubHelper.load(house.ixmelixHubID, house.credentials);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
        	return PubNubHelper.getInstance() == null ? ErrorCode.Unknown : ErrorCode.None;
        }
        
        /**
         * Runs on cancel and dismisses the progress dialog if it is still showing.
         */
        protected void onCancelled() {
            if ((progressDlg != null) && (progressDlg.isShowing())) {
                try {
                    if (progressDlg != null) {
                        progressDlg.dismiss();
                        progressDlg = null;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        
        /**
         * Always closes the progress dialog. A None status opens the interface through
         * showInterface; anything else shows a generic hub failure message.
         */
        protected void onPostExecute(ErrorCode status) {
            if (progressDlg != null) {
                progressDlg.dismiss();
                progressDlg = null;
            }
            
            if (status == ErrorCode.None) {
                showInterface();
            }
            else {
                showMessage("Failed to connect to Hub.");
            }
        };
    }
	 
	/**
	 * Only afterTextChanged does any work, so the button state is re-checked once per edit of
	 * either field.
	 */
	private class  InputWatcher implements TextWatcher{
		public void afterTextChanged(Editable s) {
	    	updateLoginButton();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}
	private void updateLoginButton(){
		// Enabled only when the username passes the email format check and the password is
		// non-empty; for example, an empty password keeps the button disabled whatever the
		// username.
		buttLogin.setEnabled(CommonUtils.isEmailFormatValid( userField.getText().toString()) && passField.getText().length() > 0);
	}
	
	/**
	 * Picks the service base URL from a fixed list. The list index chosen in the dialog decides
	 * which value Const.BASE_URL takes.
	 */
	private OnClickListener onSelectEnvironment = new View.OnClickListener() {     
        @SuppressLint("NewApi")
        public void onClick(View v) {
            final CharSequence[] items = {
                "Production",
                "QA Test",
                "Performance Test",
                "Internal Staging" };
            
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setTitle("Pick an Environment");
            
            // A checked item of -1 means no entry starts selected. The choice is applied on tap
            // and the dialog is dismissed without a confirm button.
            builder.setSingleChoiceItems(items, -1,
            		new DialogInterface.OnClickListener() {
                    
            		public void onClick(DialogInterface dialog, int item) {
	                    switch (item){
	                         case 0:
                                 Const.BASE_URL = "https://api.vendor.example/";
                                 break;
		                     case 1:
                                 Const.BASE_URL = "";
		                         break;
		                     case 2:
		                         Const.BASE_URL = "";
		                         break;
		                     case 3:
		                         Const.BASE_URL = "https://api.vendor.example/";
		                         break;
	                    }
	                    
                        // The field shows the chosen label even when that choice sets an empty
                        // URL. In that case doLogin refuses to start and asks for an environment.
                        environmentField.setText(items[item]);
	                    
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                            }
                            catch (Exception ex){}
                        }
                  }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
    
	    /**
	     * Handles the connecting dialog's buttons for the account task it was created with.
	     */
	    ConnectingDialog.OnConnectionActionListener connectionActionListener = new  ConnectingDialog.OnConnectionActionListener(){

			// When the last account is kept logged in, its saved credentials are put back into the
			// fields first. doLogin then reads them and the current toggle state.
			public void onRetry() {
				Account acct = ((TheApp) getApplication()).getAccount(TheApp.getInstance().getLastLogin());
				if (acct != null){
					if (acct.credentials != null){
						if (acct.keepLoggedIn){
							userField.setText(acct.credentials.userName);
							passField.setText(acct.credentials.password);
						}
					}
				}
				doLogin();
			}

			public void onFailure() {
				//do nothing
			}

			public void onCancel() {
				// Sets the shared manager's cancel flag and also interrupts the task, so a hub
				// connection in progress can see the cancel as well.
				SmartLincManager.getInstance().cancel = true;
				loadAcctTask.cancel(true);
				if (connectingDlg != null){
					connectingDlg.dismiss();
					connectingDlg = null;
				}
			}
	    };
	 
	    /**
	     * Opens ViewFavorites for the loaded house. A missing account or house marks the
	     * connecting step failed and stays on this screen.
	     */
	    private void showInterface(){
	    	SmartLincManager mgr = SmartLincManager.getInstance();
        	Account acct = null;
        	House house = null;
        	boolean showHelp = false;
        	
        	acct = Account.getInstance();
        	if (acct == null){
        		connectionStepFailure();
        		return;
        	}
        	house = acct.getHouse(null);
        	if (house == null){
        		connectionStepFailure();
        		return;
        	}
        	
        	// Help mode is turned on only when the house has neither devices nor cameras.
        	if ((house.devices != null  && house.devices.size() > 0) || (house.cameras != null  && house.cameras.size() > 0)){
            	showHelp = false;
            } else {
            	showHelp = true;
            }
            
            boolean removeNest = false;
			// Only the last device for which isNestThermostat() is true decides. For example, with
			// two such devices where the first lacks property key 27 and the second has it,
			// removeNest ends up false.
			for (int i = 0; i < house.devices.size(); i++) {
				Device d = house.devices.get(i);
				if (d.isNestThermostat()){
					if (d.findExtPropertyByKey(27) == null){
						removeNest = true;
					} else {
						removeNest = false;
					}
				}
			}
			
            TheApp theApp = ((TheApp) getApplication());
            // The thermostat update timer is started before the favorites screen opens.
            theApp.startDefaultThermostatUpdateTimer();
			Intent intent = new Intent(this, ViewFavorites.class);
			mgr.setShowHelp(showHelp);
            intent.putExtra("wizard", showHelp);
            intent.putExtra("removeOldNestThermostats", removeNest);
            
            
            
			startActivityForResult(intent, 0); 
			
			 // The connecting dialog is dismissed and cleared only if it is still showing.
			 if (connectingDlg != null){
				 if (connectingDlg.isShowing()){
					 connectingDlg.dismiss();
					 connectingDlg = null;
				 }
			 }
	    }
		/**
		 * Advances the connecting dialog by one successful step; this is a no-op when the dialog
		 * has been dismissed and cleared.
		 */
		private void connectionStepSuccess(){
			if (connectingDlg != null){
				connectingDlg.success();
			}
		}
		
		private void connectionStepFailure(){
			if (connectingDlg != null){
				connectingDlg.failure();
			}
		}

         /**
          * Shows a non-cancelable alert titled with the app name. It is not stored in msgBox, so
          * onPause does not dismiss it.
          */
         protected void showMessage(String sMessage) {
             AlertDialog msgDlg = new AlertDialog.Builder(this).create();
             msgDlg.setCancelable(false);
             msgDlg.setTitle(getString(R.string.app_name));
             msgDlg.setMessage(sMessage);  
             msgDlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK",  
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(dialog != null){
                             try{
                                dialog.dismiss();
                             } catch (Exception ex){
                                // ignore if activity is no longer running
                             }
                        }
                    }
                });
                if (!isFinishing()) {
                    msgDlg.show();
                }
         }
         
         /**
          * Asks for updates from the network provider first, then from GPS only while no location
          * is known. Both use a 2000 ms minimum interval and 0 distance, and a last known fix is
          * taken straight away when one exists.
          */
         private Location getLocation() {
        	 try {
                 long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
                 long MIN_TIME_BW_UPDATES = 2000;
                 locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                 boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                 boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                 // With neither provider enabled nothing is requested, and the method returns
                 // whatever static location already holds.
                 if (!isGPSEnabled && !isNetworkEnabled) {

                 } else {
                     if (isNetworkEnabled) {
                         locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
                                 MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                         Log.d("Network", "Network");
                         if (locationManager != null) {
                             Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                             if (loc != null) {
                                 location = loc;
                             }
                         }
                     }
                     if (isGPSEnabled) {
                         if (location == null) {
                             locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                                     MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                             Log.d("GPS Enabled", "GPS Enabled");
                             if (locationManager != null) {
                                 Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                 if (loc != null) {
                                     location = loc;
                                 }
                             }
                         }
                     }
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
           if (location != null){
        	   Log.w("Location", location.getLatitude() + " , " + location.getLongitude());
           } else {
        	   Log.w("Location", "null");
           }

             return location;
         }

         @Override
         public void onLocationChanged(Location loc) {
             // A null callback value keeps the previous fix. Once a fix exists, all updates to
             // this listener are removed, so only the first fix is tracked.
             location = (loc == null) ? location : loc;
             if (location != null) {
                 locationManager.removeUpdates(LoginActivity.this);
             }
         }

         @Override
         public void onProviderDisabled(String provider) {
         }

         @Override
         public void onProviderEnabled(String provider) {
         }

         @Override
         public void onStatusChanged(String provider, int status, Bundle extras) {
         }

         /**
          * Makes sure PNS_ENABLED defaults to true, then gets a registration id from ADM or GCM,
          * depending on the manufacturer. The id is sent to the account only if it differs from
          * the cached token or the cache is ignored, and it is then cached in encrypted
          * preferences.
          */
         public static void enablePushNotifications(boolean bIgnoreCachedToken) {
             SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                     TheApp.getInstance().getBaseContext());

             SharedPreferences encryptedPrefs = PreferenceMgr.getDefaultSharedPreferences(
                     TheApp.getInstance().getBaseContext(), true);

             if (!prefs.contains("PNS_ENABLED")) {
                 SharedPreferences.Editor editor = prefs.edit();
                 editor.putBoolean("PNS_ENABLED", true);
                 editor.commit();
             }

             // The manufacturer string is compared without case to choose the ADM path over GCM.
             boolean bAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("Amazon");

             if (bAmazonDevice) {
                 Account.getInstance();

                 try {
                     ADM adm = new ADM(TheApp.getInstance().getBaseContext());
                     final String regID = adm.getRegistrationId();

                     // With no ADM id yet, registration is only started, and no token is sent to
                     // the account in this call.
                     if (regID == null) {
                         adm.startRegister();
                     } else {
                         String tokenStored = encryptedPrefs.getString("PNS_REGISTRATION_TOKEN", null);
                         if (!prefs.contains("PNS_ENABLED")) {
                             SharedPreferences.Editor editor = prefs.edit();
                             editor.putBoolean("PNS_ENABLED", true);
                             editor.commit();
                         }

                         // For example, if the stored token equals regID and bIgnoreCachedToken is
                         // false, no task is run; a null stored token always triggers
                         // registration.
                         if ((tokenStored == null) || (tokenStored.compareTo(regID) != 0) ||
                                 bIgnoreCachedToken) {
                             AsyncTask<String, Integer, String> getTokenTask = new AsyncTask<String, Integer, String>() {

                                 @Override
                                 protected void onPreExecute() {
                                 }

                                 @Override
                                 protected String doInBackground(String... params) {
                                     // The token is sent first and cached only afterwards. If
                                     // registerPnsToken throws, the cache keeps the old value, so
                                     // the next call tries again.
                                     String token = params[0];

                                     Account account = Account.getInstance();

                                     account.registerPnsToken(token, "adm");

                                     SharedPreferences encryptedPrefs = PreferenceMgr.getDefaultSharedPreferences(TheApp.getInstance().getBaseContext(), true);

                                     encryptedPrefs.edit().putString("PNS_REGISTRATION_TOKEN", token).commit();

                                     return null;
                                 }

                                 @Override
                                 protected void onPostExecute(String result) {
                                 }
                             };

                             getTokenTask.execute(regID);
                         }
                     }
                 }
                 catch (RuntimeException ex) {
                     ex.printStackTrace();
                 }
             } else {
                 GCM gcm = new GCM();

                 // The GCM path goes on only when RegisterGCM returns None; on any other code
                 // nothing is registered.
                 if (gcm.RegisterGCM(TheApp.getInstance().getApplicationContext()) == ErrorCode.None) {
                     Account.getInstance();

                     final String regID = gcm.GetRegistrationId();
                     String tokenStored = encryptedPrefs.getString("PNS_REGISTRATION_TOKEN", null);
                     if (!prefs.contains("PNS_ENABLED")) {
                         SharedPreferences.Editor editor = prefs.edit();
                         editor.putBoolean("PNS_ENABLED", true);
                         editor.commit();
                     }

                     if ((tokenStored == null) || (tokenStored.compareTo(regID) != 0) ||
                             bIgnoreCachedToken) {
                         AsyncTask<String, Integer, String> getTokenTask = new AsyncTask<String, Integer, String>() {

                             @Override
                             protected void onPreExecute() {
                             }

                             @Override
                             protected String doInBackground(String... params) {
                                 String token = params[0];

                                 Account account = Account.getInstance();

                                 account.registerPnsToken(token, "gcm");

                                 SharedPreferences encryptedPrefs = PreferenceMgr.getDefaultSharedPreferences(TheApp.getInstance().getBaseContext(), true);

                                 encryptedPrefs.edit().putString("PNS_REGISTRATION_TOKEN", token).commit();

                                 return null;
                             }

                             @Override
                             protected void onPostExecute(String result) {
                             }
                         };

                         getTokenTask.execute(regID);
                     }
                 }
             }
         }

}
