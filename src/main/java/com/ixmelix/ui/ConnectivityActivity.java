package com.ixmelix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * Opened by LandingActivity when the hub can no longer be reached ("reconnect" false) or the
 * phone's route to it changed ("reconnect" true, which reconnects at once). Retry connects to the
 * hub again and closes the screen once it answers; Cancel closes it.
 */
public class ConnectivityActivity extends ChildActivity {

	private TextView message;
	private View progress;
	private View btnRetry;
	private ConnectTask connectTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.connectivity, false);

		message = (TextView)findViewById(R.id.connectivityMessage);
		progress = findViewById(R.id.connectivityProgress);
		btnRetry = findViewById(R.id.btnRetry);

		btnRetry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp)getApplication()).trackEvent("CONNECTIVITY", "Retry");
				reconnect();
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp)getApplication()).trackEvent("CONNECTIVITY", "Cancel");
				finish();
			}
		});

		showIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showIntent();
	}

	@Override
	protected void onDestroy() {
		if (connectTask != null) {
			connectTask.cancel(false);
		}
		super.onDestroy();
	}

	private void showIntent() {
		if (getIntent().getBooleanExtra("reconnect", false)) {
			reconnect();
		} else {
			showFailure(R.string.hubUnreachable);
		}
	}

	private void showFailure(int text) {
		progress.setVisibility(View.GONE);
		btnRetry.setEnabled(true);
		message.setText(text);
	}

	private void reconnect() {
		if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		progress.setVisibility(View.VISIBLE);
		btnRetry.setEnabled(false);
		message.setText(R.string.hubReconnecting);

		connectTask = new ConnectTask();
		connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class ConnectTask extends AsyncTask<Void, Void, ErrorCode> {

		@Override
		protected ErrorCode doInBackground(Void... params) {
			// A connection test, so a failure here raises no new connection broadcast
			return SmartLincManager.getInstance().connectToSmartLinc(Account.getInstance().getHouse(null), true);
		}

		@Override
		protected void onPostExecute(ErrorCode result) {
			if (result == ErrorCode.None) {
				finish();
			} else {
				showFailure(R.string.hubStillUnreachable);
			}
		}
	}
}
