package com.ixmelix.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelix.ixmelix3.R;

/**
 * Shows the login's steps with a light each: done (green), under way (yellow) or failed (red).
 * Each success() closes the current step and starts the next; failure() marks the current step
 * failed, tells why and offers to try again. Both may be called from any thread.
 */
public class ConnectingDialog extends Dialog {

	public interface OnConnectionActionListener {
		public void onRetry();
		public void onFailure();
		public void onCancel();
	}

	// in the order LoginActivity reports them
	private static final int[] STEPS = { R.string.connectStepNetwork, R.string.connectStepAccount,
		R.string.connectStepNotifications, R.string.connectStepHub, R.string.connectStepHouse };
	/**
	 * Same order and length as STEPS: FAILURES[i] tells why step i failed.
	 */
	private static final int[] FAILURES = { R.string.connectFailNetwork, R.string.connectFailAccount,
		R.string.connectFailNotifications, R.string.connectFailHub, R.string.connectFailHouse };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnConnectionActionListener listener = null;
	private LinearLayout steps;
	private TextView infoText;
	private TextView errorText;
	private Button btnRetry;
	/**
	 * Index of the step under way; it equals STEPS.length once every step has succeeded.
	 */
	private int currentStep = 0;

	public ConnectingDialog(Context context) {
		super(context);
		setContentView(R.layout.connecting_dialog);

		infoText = (TextView)findViewById(R.id.connectionInfo);
		errorText = (TextView)findViewById(R.id.connectionError);
		steps = (LinearLayout)findViewById(R.id.connectionSteps);
		for (int i = 0; i < STEPS.length; i++) {
			TextView step = new TextView(context);
			step.setText(STEPS[i]);
			step.setCompoundDrawablePadding(8);
			steps.addView(step);
		}
		// The first step starts under way.
		setStepLight(0, R.drawable.ic_status_yellow);

		btnRetry = (Button)findViewById(R.id.btnRetry);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// listener must be set before a button is pressed or failure() is posted.
				listener.onRetry();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onCancel();
			}
		});
	}

	public void setOnConnectionActionListener(OnConnectionActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows how the phone is connected. Without a network the first step fails and false is
	 * returned.
	 */
	public boolean setConnectionInfo() {
		// Called before any success(), currentStep is still 0, so this marks the network step
		// failed.
		if (!LandingActivity.hasNetworkConnection()) {
			failure();
			return false;
		}
		infoText.setText(LandingActivity.isConnectedWiFi() ? R.string.connectedWifi : R.string.connectedMobile);
		return true;
	}

	public void success() {
		// Posted to the main looper, so calls from any thread update the views on the UI thread,
		// in call order.
		handler.post(new Runnable() {
			public void run() {
				// Calls after the last step change nothing.
				if (currentStep < STEPS.length) {
					setStepLight(currentStep, R.drawable.ic_status_green);
					currentStep++;
					if (currentStep < STEPS.length) {
						setStepLight(currentStep, R.drawable.ic_status_yellow);
					}
				}
			}
		});
	}

	public void failure() {
		handler.post(new Runnable() {
			public void run() {
				// Clamped so that a failure after every step succeeded marks the last step:
				// currentStep 5 gives step 4.
				int step = Math.min(currentStep, STEPS.length - 1);
				setStepLight(step, R.drawable.ic_status_red);
				errorText.setText(FAILURES[step]);
				errorText.setVisibility(View.VISIBLE);
				btnRetry.setVisibility(View.VISIBLE);
				listener.onFailure();
			}
		});
	}

	private void setStepLight(int step, int light) {
		((TextView)steps.getChildAt(step)).setCompoundDrawablesWithIntrinsicBounds(light, 0, 0, 0);
	}
}
