/*
 * Handles one incoming cloud message intent per call on the IntentService worker thread.
 * onHandleIntent sorts the message by its GCM type: send errors and server-side deletions become
 * notifications, and normal messages post the intent's msg extra as a notification when the
 * PNS_ENABLED preference is on, optionally playing the default sound and vibrating. The wake lock
 * taken by GcmBroadcastReceiver is then released.
 */
package com.ixmelix.IxmelixService;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.LandingActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (our {@code WakefulBroadcastReceiver})
 * holds a partial wake lock for this service while the service does its work.
 * When the service is finished, it calls
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService 
{
	/**
	 * Static and incremented before each post, so each notification in the process gets a new ID
	 * and does not replace the previous one; it starts again at 0 in a new process.
	 */
	public static int NOTIFICATION_ID = 0;
    
    public static final String TAG = "testgcm";
    
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String method = "onHandleIntent";

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras skips all handling and goes straight to releasing the wake
        // lock.
        if (!extras.isEmpty()) // has effect of unparcelling Bundle
        {
        	// Filter messages based on message type.
        	if ("send_error".equals(messageType))
        	{
        		sendNotification("Send error: " + extras.toString());
        	}
        	else if ("deleted_messages".equals(messageType))
        	{
        		sendNotification("Deleted messages on server: " + extras.toString());
        	}
        	else if ("gcm".equals(messageType) || "send_event".equals(messageType))
        	{
        		Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TheApp.getInstance().getBaseContext());
        		// Push display stays off when the preference was never stored.
        		Boolean bPnsEnabled = prefs.getBoolean("PNS_ENABLED", false);

        		try
        		{
        			extras.getString("msg");
        			String sVibrate = extras.getString("vibrate");
        			String sSound = extras.getString("sound");
        			extras.getString("account");
        			extras.getString("house_id");
        			extras.getString("house_name");
        			extras.getString("device_id");
        			extras.getString("device_name");
        			extras.getString("timestamp");

        			extras.getString("house_name");

        			if (bPnsEnabled)
        			{
        				Log.i(TAG, "Received: " + extras.toString());
        				sendNotification(intent.getStringExtra("msg"));

        				// Only the exact string "default" plays a sound, and null or any other
        				// value is ignored; likewise, "true" is the only vibrate value acted on
        				// below.
        				if (sSound != null && sSound.compareTo("default") == 0)
        					playDefaultSound();

        				// add delay
        				try 
        				{
        					// Keeps the sound and the vibration from starting together; an
        					// interrupt only ends the pause early.
        					Thread.sleep(500);
        				} 
        				catch(InterruptedException ex) 
        				{
        				}

        				if (sVibrate != null && sVibrate.compareTo("true") == 0)
        					vibrate();
        			}
        		}
        		catch(Exception ex)
        		{
        			ex.printStackTrace();
        			// Tags the crash report with the method name before logging it, so a failure
        			// is recorded instead of stopping the service.
        			Crashlytics.setString(TAG, method);
        			Crashlytics.logException(ex);
        		}
        	}
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) 
    {
    	mNotificationManager = (NotificationManager)
    			this.getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification opens LandingActivity; with request code 0 and no flags, every
        // call resolves to the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LandingActivity.class), 0);
        
        new NotificationCompat.InboxStyle();
        
        
        // BigTextStyle lets the expanded notification show the whole message, while setContentText
        // supplies the collapsed line.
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
    
    

	public void vibrate ()
	{
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Vibrate for 500 milliseconds
		v.vibrate(500);
	}

	public void playDefaultSound()
	{
		try 
		{
			// Any failure fetching or playing the ringtone is printed and ignored, so a missing
			// notification sound does not break message handling.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
