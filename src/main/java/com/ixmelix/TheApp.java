/*
 * Application object that holds process-wide state: the shared Account, AppSettings, the analytics
 * tracker and a repeating thermostat refresh. onCreate sets up crash handling and analytics, loads
 * the saved account from the encrypted preference store (first moving older plain values there),
 * and then publishes itself for getInstance(). loadSettingsFromCloud fetches the account and can
 * persist it, and saveSettingsToLocal writes credentials and the account JSON back. The thermostat
 * timer posts ThermostatUpdateTask runs from a Handler created with the application. Small helpers
 * keep UI flags in the default SharedPreferences.
 */
package com.ixmelix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil;
import com.atlassian.jconnect.droid.Api;
import com.fos.sdk.FosSdkJNI;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Credentials;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.NavBarActivity;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACRA reports crashes through a status-bar notification, taking its ticker, title, text and
 * dialog prompts from these string resources.
 */
@ReportsCrashes(
        formKey = "",
        mode = ReportingInteractionMode.NOTIFICATION,
        resNotifTickerText = R.string.crash_notification_title,
        resNotifTitle = R.string.crash_notification_title,
        resNotifText = R.string.crash_notification_text,
        resDialogText = R.string.crash_notification_dialog_text,
        resDialogEmailPrompt = R.string.crash_notification_dialog_request_user_email)
public class TheApp extends MultiDexApplication
{
    private static final String TAG = "TheApp";

	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

	public static final String GOOGLE_ANALYTICS_KEY = "UA-134358-18";

	/** Time between thermostat update tasks */
	public int thermostatUpdateInterval = 60 * 1000;		// every sixty seconds

	private static TheApp application = null;
	/**
	 * Taken from Account.getInstance() when the application object is constructed; loading, saving
	 * and getAccount all work on this one object.
	 */
	private Account account = Account.getInstance();

	/**
	 * lastLogin and flags are filled in by loadSettingsFromLocal; the EULA and sound switches are
	 * read and set through it.
	 */
	private AppSettings appSettings = new AppSettings();

	private int wizardStatus = 0;
	private UserAccount currentUser = null;

	/** Updates default Thermostat */
	private final Handler defaultThermostatUpdateTimerHandler = new Handler();
	/**
	 * Set only by startDefaultThermostatUpdateTimer; isThermostatUpdating and the IfNeccessary
	 * starter both test it for null.
	 */
	private Runnable defaultThermostatUpdateTimerCallback = null;

	private MediaPlayer mediaPlayer = null;
	public GoogleAnalyticsTracker tracker;

	public NavBarActivity activeNavBar = null;

	public boolean isDebugging = false;
	public boolean hideConnectivityError = false;

	public boolean mAmazonMapsAvailable = false;

    @Override
    public void onCreate()
    {
        Api.init(this);
        super.onCreate();

		// set tracking
		isDebugging = isDebuggable(this);
        try {
            // hasGoogleMaps queries the Amazon Maps runtime, so this flag reflects that runtime;
            // any exception leaves it false.
            mAmazonMapsAvailable = hasGoogleMaps(this);
        } catch (Exception ex) {}

        // Each analytics call sits in its own try, so a failing tracker does not stop startup; if
        // getInstance throws, tracker stays null and later tracking calls fail inside their own
        // catch blocks.
        try {
            tracker = GoogleAnalyticsTracker.getInstance();
        } catch (Exception ex) {}

		if (!GOOGLE_ANALYTICS_KEY.equalsIgnoreCase("UA-YOUR-ACCOUNT-HERE"))
        {
            try {
			tracker.startNewSession(GOOGLE_ANALYTICS_KEY, 10, this);
            } catch (Exception ex) {}
		}
		else
        {
            try {
			tracker.startNewSession(GOOGLE_ANALYTICS_KEY, this);
            } catch (Exception ex) {}
        }

		// set up properties
		loadSettingsFromLocal();


		// getInstance() returns null until this assignment, including during the settings load
		// above.
		application = this;

        // Any uncaught exception is logged, waits 1.1 s, presumably to give crash reporting time to
        // finish, then exits the process with status 0.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread thread, Throwable ex)
            {
                Log.e("UEH", "Uncaught exception in thread " + thread.getName(), ex);
                try
                {
                    Thread.sleep(1100);
                }
                catch(Exception e)
                {
                    Log.d("UEH", e.getMessage());
                }

                System.runFinalization();
                System.exit(0);
            }
        });

        String arch = System.getProperty("os.arch");
        // When the architecture name contains "86", the native SDK is not initialised and a toast
        // shows the architecture instead; otherwise FosSdkJNI.Init runs on a new thread, so
        // onCreate does not wait for it.
        if (arch.contains("86"))
        {
            Toast.makeText(getBaseContext(), new String("Architecture: " + arch), Toast.LENGTH_LONG).show();
        }
        else
        {
            new Thread(new Runnable()
                       {
                           public void run()
                           {
                               FosSdkJNI.Init();
                           }
                       }).start();
        }
    }

	public boolean getIsDebug()
	{
		return isDebugging;
	}

	/**
	 * Stops the thermostat timer, ends analytics, saves settings, notifies SmartLincManager and
	 * releases the native SDK on a background thread; Android does not call onTerminate on real
	 * devices, so this path cannot be relied on.
	 */
	@Override
	public void onTerminate()
	{
		super.onTerminate();

		// stop timer
		defaultThermostatUpdateTimerHandler.removeCallbacks(defaultThermostatUpdateTimerCallback);

		trackEvent("GENERAL", "Terminate App");

		try
        {
			tracker.stopSession();
		}
		catch(Exception ex) {}

		Log.i(TAG, "onTerminate");

		saveSettingsToLocal();

		SmartLincManager.getInstance().onAppShutdown();

        new Thread(new Runnable()
        {
            public void run()
            {
                FosSdkJNI.DeInit();
            }
        }).start();
	}

	public int getWizardStatus()
	{
		return wizardStatus;
	}

	public void setWizardStatus(int status)
	{
		wizardStatus = status;
	}

	public String getLastLogin()
	{
		return appSettings.lastLogin;
	}

	/**
	 * Returns the shared account only when credentials exist and their user name matches
	 * case-insensitively (stored "Bob" matches "bob"); a null or different username gives null.
	 */
	public Account getAccount(String username)
	{
		return (account.credentials != null && account.credentials.userName.equalsIgnoreCase(username) ? account : null);
	}
	
	public Account getAccount()
	{
		return account;
	}

	public UserAccount getCurrentUser()
	{
		return currentUser;
	}

    public static TheApp getInstance()
    {
        return application;
    }

	/**
	 * The migration copies login, password, settings and the two optional tokens from the plain
	 * store into the encrypted one; afterwards credentials and the account are rebuilt from the
	 * encrypted store.
	 */
	public void loadSettingsFromLocal()
	{
		Log.d(TAG, "loadSettingsFromLocal() called");

		// The "prefsx" flag in the plain store records that migration has finished.
		SharedPreferences plainPrefs = PreferenceMgr.getDefaultSharedPreferences(this.getBaseContext(), false);
		SharedPreferences encryptedPrefs = PreferenceMgr.getDefaultSharedPreferences(this.getBaseContext(), true);
		boolean bDataEncrypted = plainPrefs.getBoolean("prefsx", false);

		// migrate encrypted data
		if (!bDataEncrypted)
		{
			boolean bCommitted = false;
			SharedPreferences.Editor plainEditor = plainPrefs.edit();
			SharedPreferences.Editor encryptedEditor = encryptedPrefs.edit();

			String login = plainPrefs.getString("login", "");
			String pwd = plainPrefs.getString("pwd", "");
			String settings = plainPrefs.getString("settings", "");
			String nestToken = plainPrefs.getString("nest_tok", null);
			String pnsToken = plainPrefs.getString("PNS_REGISTRATION_TOKEN", null);

			// Migration needs all three core values to be non-empty; otherwise nothing moves and
			// "prefsx" stays false, so this check repeats on every load.
			if (login.length() > 0 && pwd.length() > 0 && settings.length() > 0)
			{
				encryptedEditor.putString("login", login);
				encryptedEditor.putString("pwd", pwd);
				encryptedEditor.putString("settings", settings);
				if (nestToken != null)
				{
					encryptedEditor.putString("nest_tok", nestToken);
				}
				if (pnsToken != null)
				{
					encryptedEditor.putString("PNS_REGISTRATION_TOKEN", pnsToken);
				}

				// Plain copies are removed and the flag set only after the encrypted commit
				// succeeds, so a failed write keeps the data in plainPrefs.
				bCommitted = encryptedEditor.commit(); // Save data
				if (bCommitted)
				{
					plainEditor.putBoolean("prefsx", true);
					plainEditor.remove("login");
					plainEditor.remove("pwd");
					plainEditor.remove("settings");
					plainEditor.remove("nest_tok");
					plainEditor.remove("PNS_REGISTRATION_TOKEN");
					plainEditor.commit();
				}
			}
		}

		// read in data
		appSettings.lastLogin = encryptedPrefs.getString("login", "");
		// Flags are read from the plain store, which is where saveSettingsToLocal writes them.
		appSettings.flags = plainPrefs.getInt("flags", 0);

		if (appSettings.lastLogin.length() > 0)
		{
			// R.string.site_id must parse as an integer, or NumberFormatException escapes this
			// method.
			int iSiteIndex = Integer.parseInt(getString(R.string.site_id));
			// Credentials are rebuilt only when a login is stored; otherwise account.credentials
			// keeps whatever it held.
			account.credentials = new Credentials(appSettings.lastLogin, encryptedPrefs.getString("pwd", ""), iSiteIndex);
			account.keepLoggedIn = plainPrefs.getBoolean("keepLoggedIn", false);
		}

		String settings = encryptedPrefs.getString("settings", null);
		if (settings != null)
		{
			// Load failures are not rethrown; the message appears as a toast only when
			// getIsDebug() is true.
			try
			{
				JSONObject data = new JSONObject(settings);
				account.load(data);
			}
			catch (JSONException e)
			{
				try {
					if (this.getIsDebug()) {
						Toast.makeText(this.getBaseContext(), new String("ERROR: " + e.getMessage()), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception ex) {}
			}
			catch (IOException e)
			{
                try {
				    if (this.getIsDebug()) {
						Toast.makeText(this.getBaseContext(), new String("ERROR: " + e.getMessage()), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception ex) {}

			}
		}
	}
	
	public void jsonPrettyPrint(JSONObject jsonObj)
	{
		JSONObject json = new JSONObject();

		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String prettyJson = gson.toJson(json);

		System.out.println(prettyJson);
	}

	/**
	 * Writes the credentials and account JSON to the encrypted store, and keepLoggedIn and flags
	 * to the plain default store, then commits both synchronously and returns the saved JSON. With
	 * null credentials, the stored login and password are left as they were.
	 */
	public JSONObject saveSettingsToLocal()
    {
        Log.d(TAG, "saveSettingsToLocal() called");

        SharedPreferences plainPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        SharedPreferences encryptedPrefs = PreferenceMgr.getDefaultSharedPreferences(this.getBaseContext(), true);

        SharedPreferences.Editor plainEditor = plainPrefs.edit();
        SharedPreferences.Editor encryptedEditor = encryptedPrefs.edit();

        if (account.credentials != null) {
            encryptedEditor.putString("login", account.credentials.userName);
            encryptedEditor.putString("pwd", account.credentials.password);

            // kept in clear text
            plainEditor.putBoolean("keepLoggedIn", account.keepLoggedIn);
        }

        plainEditor.putInt("flags", appSettings.flags);

        // The account JSON replaces the stored settings on every save.
        JSONObject jsonSettings = account.save();
        String settings = jsonSettings.toString();
        encryptedEditor.putString("settings", settings);

        // Commit changes
        plainEditor.commit();
        encryptedEditor.commit();

        return jsonSettings;
	}
	
	/**
	 * Stored under "isSaveCam"; getIsSaveCameraWizard reads it back and returns false when it is
	 * unset.
	 */
	public void setIsSaveCameraWizard(boolean isSave)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		prefEditor.putBoolean("isSaveCam", isSave);
		prefEditor.commit();
	}
	
	public boolean getIsSaveCameraWizard()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		
		boolean isSav = prefs.getBoolean("isSaveCam", false);
        
        return isSav;
	}

	/**
	 * Updates the existing credentials in place, or creates them with the site id, then loads the
	 * account from the server. A JSONException still counts as success. An IOException gives
	 * InvalidLogin and blanks the credentials when its text contains "Unauthorized", and
	 * NoConnectivity otherwise. Local settings are saved only after success, and only when
	 * saveToLocal is true.
	 */
	public ErrorCode loadSettingsFromCloud(String username, String password, boolean saveToLocal)
    {
		Log.d(TAG, "loadSettingsFromCloud() called with: username = [" + username + "], saveToLocal = [" + saveToLocal + "]");

		boolean succeeded = false;
		ErrorCode code = ErrorCode.Unknown;
		if (account.credentials == null)
		{
			int iSiteIndex = Integer.parseInt(getString(R.string.site_id));
			account.credentials = new Credentials(username, password, iSiteIndex);
		}
		else
		{
			account.credentials.userName = username;
			account.credentials.password = password;
		}

		try
		{
			account.load();
			succeeded = true;
			code = ErrorCode.None;

			House house = account.getHouse(null);
			if (house != null) {
				house.getFavoritesRoom();
			}
		}
		catch (JSONException e)
		{
			succeeded = true;
			code = ErrorCode.None;
			Log.e("loadDataCloud - JSONException", e.toString());
		} catch (IOException e)
		{
			Log.e("loadDataCloud - IOException", e.toString());
			code = ErrorCode.InvalidLogin;
			if (e.toString().contains("Unauthorized"))
			{
				account.credentials.userName = "";
				account.credentials.password = "";
			}
			else {
				code = ErrorCode.NoConnectivity;
			}

		}

		if (succeeded && saveToLocal) {
			saveSettingsToLocal();
		}

        return code;
	}

    public void onUpdateDefaultThermostatTemperature(int temp)
    {
        House house = Account.getInstance().getHouse(null);
        if (house != null)
        {
            house.defaultThermostatTemperature = temp;
        }

        if (activeNavBar != null) {
            activeNavBar.onUpdateTemperature(temp);
        }

    }

	/**
	 * The handler is final and never null, so only the callback decides: with no timer created
	 * yet, this runs a single update task and does not start the repeating timer.
	 */
	public void startDefaultThermostatUpdateTimerIfNeccessary() {
		if (defaultThermostatUpdateTimerCallback == null || defaultThermostatUpdateTimerHandler == null)
		{
			startDefaultThermostatSaveDeviceTask();
		}
	}

    /**
     * After that first run, the callback repeats every thermostatUpdateInterval ms (60000 by
     * default); each run removes any queued copy of the stored callback before reposting it.
     */
    public void startDefaultThermostatUpdateTimer()
    {
		// fire first one immediately
		startDefaultThermostatSaveDeviceTask();

		defaultThermostatUpdateTimerCallback = new Runnable()
        {
            public void run()
            {
                TheApp.this.startDefaultThermostatSaveDeviceTask();
				TheApp.this.defaultThermostatUpdateTimerHandler.removeCallbacks(TheApp.this.defaultThermostatUpdateTimerCallback);
				TheApp.this.defaultThermostatUpdateTimerHandler.postDelayed(TheApp.this.defaultThermostatUpdateTimerCallback, TheApp.this.thermostatUpdateInterval);
			}
		};

		// wait until next interval to fire
		defaultThermostatUpdateTimerHandler.postDelayed(defaultThermostatUpdateTimerCallback, thermostatUpdateInterval);
	}

    /**
     * Only the queued callback is removed and the field stays set, so after a stop
     * isThermostatUpdating() still returns true and startDefaultThermostatUpdateTimerIfNeccessary
     * does nothing.
     */
    public void stopDefaultThermostatUpdateTimer()
    {
        if (defaultThermostatUpdateTimerHandler != null && defaultThermostatUpdateTimerCallback != null)
        {
            defaultThermostatUpdateTimerHandler.removeCallbacks(defaultThermostatUpdateTimerCallback);
        }
    }

    public boolean isThermostatUpdating()
	{
		return (defaultThermostatUpdateTimerCallback != null);
	}

	// questions version 1.6 update and check if we should log out
	public boolean shouldLogOut()
	{
		// The first call, or the first call after upgraded(false), returns true and sets the "1.6"
		// flag; later calls return false.
		boolean shouldLogOut = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		boolean upgrade16 = prefs.getBoolean("1.6", false);

		if (!upgrade16)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();

			prefEditor.putBoolean("1.6", true);

			prefEditor.commit();
		}
		else
		{
			shouldLogOut = false;
		}

		return shouldLogOut;
	}

	/**
	 * upgraded(false) makes the next shouldLogOut() return true again, while upgraded(true)
	 * suppresses it.
	 */
	public void upgraded(boolean to)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

		SharedPreferences.Editor prefEditor = prefs.edit();

		prefEditor.putBoolean("1.6", to);

		prefEditor.commit();
	}

	/**
	 * Starts one ThermostatUpdateTask for the house's default thermostat and does nothing for Nest
	 * thermostats or when there is no house or thermostat. From Honeycomb on it uses the
	 * thread-pool executor, because execute() would queue it behind other AsyncTasks, running one
	 * at a time.
	 */
	@SuppressLint("NewApi")
	private void startDefaultThermostatSaveDeviceTask()
    {
		if (account != null)
		{
			House house = Account.getInstance().getHouse(null);
			if (house != null)
			{
				Device thermostat = house.getDefaultThermostat();
				if (thermostat != null && !thermostat.isNestThermostat())
				{
					ThermostatUpdateTask task = new ThermostatUpdateTask(this);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thermostat);
					}
					else
					{
						task.execute(thermostat);
					}
				}
			}
		}
	}

	public boolean isEulaAccepted()
	{
		return appSettings.isEulaAccepted();
	}

	public void setEulaAccepted(boolean accepted)
	{
		appSettings.setEulaAccepted(accepted);
	}

	public boolean isSoundEnabled()
	{
		return appSettings.isSoundEnabled();
	}

	public void setSoundEnable(boolean enabled)
	{
		appSettings.setSoundEnabled(enabled);
	}

	public void playTapAudio()
	{
		if (appSettings.isSoundEnabled())
		{
			// The player is created once and reused; if MediaPlayer.create returns null, the tap
			// is skipped and creation is tried again on the next call.
			if (mediaPlayer == null)
			{
				mediaPlayer = MediaPlayer.create(this, R.raw.tap);
			}
			if (mediaPlayer != null)
			{
				mediaPlayer.setVolume(1, 1);
				mediaPlayer.start();
			}
		}
	}

	public void trackEvent(String category, String action)
	{
		try
        {
			// The label carries the installed version name and the value is -1; any failure,
			// including a null tracker, is caught and printed.
			tracker.trackEvent(category, action, "Android Application version " + getAppVersion(), -1);
		}
		catch (Exception e)
        {
            e.getMessage();
			e.printStackTrace();
		}
	}

	/**
	 * Page-view failures, including a null tracker, are swallowed without logging.
	 */
	public void tackPage(String page)
	{
		try
        {
			tracker.trackPageView(page);
		}
		catch (Exception e)
        {
		}
	}

	private String getAppVersion()
	{
		String appVersion = "Unknown";
		try
        {
			PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e)
        {
			// not gonna happen
		}

		return appVersion;
	}

	public boolean isTablet(Context context)
    {
		// 4 equals Configuration.SCREENLAYOUT_SIZE_XLARGE, so this returns true for both the large
		// and the xlarge size classes.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

		return (xlarge || large);
	}

	/**
	 * The stored URI is what getResumePageUri returns; a null intent removes the key, so no page
	 * is resumed.
	 */
	public void saveCurrentPage(Intent intent)
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

		SharedPreferences.Editor prefEditor = prefs.edit();

		if (intent == null || intent.toUri(0) == null)
		{
			prefEditor.remove("activityUri");
			prefEditor.commit();
		}
		else
		{
			prefEditor.putString("activityUri", intent.toUri(0));
			prefEditor.commit();
		}


	}

	public String getResumePageUri()
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

		return prefs.getString("activityUri", null);
	}

	/**
	 * Always returns false, so isDebugging starts false and the debug-only toasts stay off unless
	 * the public field is changed.
	 */
	private boolean isDebuggable(Context ctx)
	{
		return false;
	}

	/**
	 * The query uses the application itself; the context argument is not used.
	 */
	public boolean hasGoogleMaps(Context context)
	{
		// 0 means the Amazon Maps runtime is available
		return (AmazonMapsRuntimeUtil.isAmazonMapsRuntimeAvailable(this) == 0);
	}

    /**
     * The dialog cannot be cancelled and its OK button only dismisses it; ctx must be able to show
     * a window, such as an Activity.
     */
    public void showUnsupportedFeatureMessage(Context ctx, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message)
                .setTitle(R.string.unsupported)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Writes every entry of the encrypted store to the debug log, one line per key, after masking.
     */
    public void LogSharedPrefs() {

        SharedPreferences sharedPrefs = PreferenceMgr.getDefaultSharedPreferences(TheApp.getInstance().getBaseContext(), true);

        sharedPrefs.getString("settings", "");

        Map<String, ?> prefsMap = sharedPrefs.getAll();
        if(prefsMap != null)
        {
            for(Map.Entry<String, ?> entry : prefsMap.entrySet())
            {
                String key = entry.getKey().toString();
                String val = entry.getValue().toString();
                // The settings value, and any value of length 4046, is masked before logging.
                if (key.compareTo("settings") == 0 || val.length() == 4046) {
                    val = "***";
                }
                // The password and tokens are masked before logging.
                if (key.compareTo("pwd") == 0 || key.compareTo("nest_tok") == 0 || key.compareTo("PNS_REGISTRATION_TOKEN") == 0) {
                    val = "***";
                }

                Log.d("sharedprefs values", key + ": " + val);
            }
        }
   }
}
