package com.ixmelix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.util.IPubNubResponseListener;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;
import com.pubnub.api.PubnubError;

/**
 * Base of the app's screens: lays out the screen with the action bar, shows messages, hands the
 * second-generation hub's replies to the screen on the UI thread while it is in front, and logs
 * out after a spell without use unless the account keeps its login.
 */
public class ChildActivity extends SherlockActivity implements IPubNubResponseListener {

	/** Replies still awaited from the second-generation hub by screens that send several. */
	protected int hub2RequestCount = 0;

	private static final long LOGOUT_DELAY = 30 * 60 * 1000;	// thirty minutes without use

	/**
	 * Static and on the main looper, so the timer outlives any one screen and fires on the UI
	 * thread.
	 */
	private static final Handler logOutHandler = new Handler(Looper.getMainLooper());
	/**
	 * The screen in front, or null between one screen's onPause and the next one's onResume.
	 */
	private static ChildActivity current = null;
	private static boolean logOutTimerStarted = false;
	private static boolean logOutPending = false;

	/**
	 * If time runs out while no screen is in front, the logout waits in logOutPending until the
	 * next onResume.
	 */
	private static final Runnable logOutRunnable = new Runnable() {
		public void run() {
			logOutTimerStarted = false;
			Account acct = Account.getInstance();
			if (!acct.keepLoggedIn) {
				if (current != null) {
					current.logOut();
				} else {
					logOutPending = true;
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState, int layout, boolean useStandardHeaderBar) {
		super.onCreate(savedInstanceState);
		setContentView(layout);

		if (useStandardHeaderBar) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the pending check, so a timer that fires later finds this screen.
		current = this;
		PubNubHelper.getInstance().registerHub2Listener(this);
		if (logOutPending) {
			logOut();
		}
	}

	@Override
	protected void onPause() {
		// Stop taking hub replies before this screen leaves the front.
		PubNubHelper.getInstance().unRegisterHub2Listener(this);
		// Cleared only if it still points here, since the next screen's onResume may already have
		// set it.
		if (current == this) {
			current = null;
		}
		super.onPause();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Use only restarts a running timer; nothing here starts the first one.
		if (logOutTimerStarted) {
			startLogOutTimer();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * (Re)starts the timer that logs out once the app has not been used for LOGOUT_DELAY.
	 */
	protected void startLogOutTimer() {
		// Removing first leaves a single pending logout after each (re)start.
		logOutHandler.removeCallbacks(logOutRunnable);
		logOutHandler.postDelayed(logOutRunnable, LOGOUT_DELAY);
		logOutTimerStarted = true;
	}

	/**
	 * Ends the session: the login screen comes to the front with every screen above it closed.
	 */
	protected void logOut() {
		logOutHandler.removeCallbacks(logOutRunnable);
		logOutTimerStarted = false;
		logOutPending = false;

		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP closes the screens above an existing login screen in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	protected void showMessage(String message) {
		AlertDialog msgDlg = new AlertDialog.Builder(this).create();
		msgDlg.setTitle(getString(R.string.app_name));
		msgDlg.setMessage(message);
		msgDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		msgDlg.show();
	}

	public <T extends Hub2Response> void onHub2Response(final boolean isSuccess, final Hub2Command.Cmd cmd,
			final T hub2Response, final PubnubError error) {
		// Replies may arrive on another thread. Views are touched only on the UI thread, and never
		// once the screen is finishing.
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					onHub2Responsed(isSuccess, cmd, hub2Response, error);
				}
			}
		});
	}

	/**
	 * A reply or push from the second-generation hub, on the UI thread; screens that wait for one
	 * override this.
	 */
	protected <T extends Hub2Response> void onHub2Responsed(boolean isSuccess, Hub2Command.Cmd cmd, T response,
			PubnubError error) {
	}
}
