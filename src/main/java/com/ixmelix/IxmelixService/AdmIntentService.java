/*
 * Handles ADM push events for the app. onRegistered sets the PNS_ENABLED flag to true if it is
 * absent and, when the token differs from the one stored in secure preferences, registers it with
 * the account on a background AsyncTask and stores it. onMessage drops empty intents. When push is
 * enabled, it posts a notification with the message text, plays the default sound if asked, pauses
 * half a second and then vibrates if asked. Failures while handling a message are reported to
 * Crashlytics rather than thrown.
 */
package com.ixmelix.IxmelixService;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.crashlytics.android.Crashlytics;
import com.ixmelix.PreferenceMgr;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.LandingActivity;

/**
 * This class extends {@link com.amazon.device.messaging.ADMMessageHandlerBase} able to handle ADM messages from the ADM service.
 */

public class AdmIntentService extends ADMMessageHandlerBase {
    /**
     * Static counter shared by every instance; it is incremented before each notify, so the first
     * alert gets ID 1 and later alerts never replace earlier ones.
     */
    public static int NOTIFICATION_ID = 0;
    private NotificationManager mNotificationManager;
    private final String TAG = "AdmIntentService";

    /**
     * The receiver handed to the ADM library; passing AdmIntentService.class to the base tells it
     * which service gets the ADM intents.
     */
    public static class AdmMessageReceiver extends ADMMessageReceiver {
        public AdmMessageReceiver() {
            super(AdmIntentService.class);
        }
    }

    /**
     * No-argument constructor for the platform to create the service; it passes the class name to
     * the base as its name.
     */
    public AdmIntentService() {
        super(AdmIntentService.class.getName());
    }

    public AdmIntentService(String className) {
        super(className);
    }

    @Override
    protected void onRegistered(String newRegistrationId) {

        // Uses two stores: the plain one for the PNS_ENABLED flag and the secure one for the last
        // registered token.
        SharedPreferences myPrefs = PreferenceMgr.getDefaultSharedPreferences(TheApp.getInstance().getBaseContext(), false);
        SharedPreferences securePrefs = PreferenceMgr.getDefaultSharedPreferences(TheApp.getInstance().getBaseContext(), true);
        String tokenStored = securePrefs.getString("PNS_REGISTRATION_TOKEN",null);
        // Writes true only when the key is missing, so a value that is already set is left alone.
        if (!myPrefs.contains("PNS_ENABLED")) {
            SharedPreferences.Editor securePrefsEditor = myPrefs.edit();
            securePrefsEditor.putBoolean("PNS_ENABLED",true);
            securePrefsEditor.commit();
        }
        // Registers only when the token is new or has changed, so repeated callbacks with the same
        // ID send no request.
        if(tokenStored ==null || tokenStored.compareTo(newRegistrationId) != 0) {
            Account acct = TheApp.getInstance().getAccount();
            if (acct != null) {
                new AsyncTask<String, Integer, String>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        // Runs off the main thread because registerPnsToken makes a network
                        // request; the token is saved only after that call returns.
                        String token = params[0];
                        Account.getInstance().registerPnsToken(token, "adm");
                        SharedPreferences securePrefs = PreferenceMgr.getDefaultSharedPreferences(TheApp.getInstance().getBaseContext(), true);
                        securePrefs.edit().putString("PNS_REGISTRATION_TOKEN", token).commit();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                    }
                }.execute(newRegistrationId);
            }
        }
    }

    @Override
    protected void onUnregistered(String s) {

    }

    @Override
    protected void onRegistrationError(String s) {

    }

    @Override
    protected void onMessage(Intent intent) {


        final Bundle extras = intent.getExtras();
        
        // An intent with no extras carries nothing to show, so it is ignored.
        if(extras == null || extras.isEmpty()) {
            return;
        }
        final String  sMessage  = extras.getString("msg");
		final String  sVibrate  = extras.getString("vibrate");
        final String  sSound    = extras.getString("sound");
        final String  sAccount    = extras.getString("account");
        final String  sHouseId    = extras.getString("house_id");
		final String  sHouseName  = extras.getString("house_name");
		final String  sDeviceId  = extras.getString("device_id");
		final String  sDeviceName  = extras.getString("device_name");
        final String  sTime         = extras.getString("timestamp");
        final String  sAlertType = extras.getString("house_name");

        Log.i(TAG, "Received: " + extras.toString());
        Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

        // Read from PreferenceManager's default store; when the flag is false or missing, the
        // message is dropped with no notification, sound or vibration.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TheApp.getInstance().getBaseContext());
        final Boolean bPnsEnabled = prefs.getBoolean("PNS_ENABLED", false);
        try {
          if(bPnsEnabled) {
            Log.i(TAG, "Received: " + extras.toString());

            sendNotification(sMessage);

			// Only the value "default" plays a sound; any other value, or none, stays silent.
			if ( sSound != null )
			{
			  // play default sound for now.
			  if ( sSound.compareTo("default") == 0 )
			  {
				// play sound.
				playDefaultSound();
			}
			}
			// Puts half a second between starting the sound and vibrating; an interruption only
			// cuts the pause short.
			try {
			  Thread.sleep(500);
			} catch ( InterruptedException ignored ) {}

			if ( sVibrate != null )
			{
              if (sVibrate.compareTo("true") == 0) {
                vibrate();
              }
			}
		  }
         } catch(Exception e) {
            // Any failure is caught here and sent to Crashlytics with the TAG key set to
            // "onMessage", so it does not escape the handler.
            e.printStackTrace();
            Crashlytics.setString(TAG,"onMessage");
            Crashlytics.logException(e);
        }
    }

    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens LandingActivity; both the request code and the flags are
        // 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LandingActivity.class), 0);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // BigTextStyle shows the whole message when the notification is expanded, and the content
        // text shows it when collapsed.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("Ixmelix Alert")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        NOTIFICATION_ID++;
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void vibrate() {
        Vibrator v = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 500 milliseconds.
        v.vibrate(500);

    }
    public void playDefaultSound() {
        try {
            // Plays the system's default notification sound; any failure is only printed.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            // Error occurred while playing audio.
            e.printStackTrace();
        }
    }
}
