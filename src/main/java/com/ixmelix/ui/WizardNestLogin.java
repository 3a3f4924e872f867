/*
 * Collects Nest account credentials as a wizard step. onCreate keeps the screen on, installs a
 * custom Next button in the action bar, prefills the username from shared preferences when a
 * stored key exists, and makes Enter on the password field call doLogin. Both the Next button and
 * Enter call doLogin, which copies the two text fields into userName and password.
 * thermostatAddedListener reports progress on adding a thermostat: errors show a blocking dialog
 * naming the first entry of devs, and completion dismisses it and opens WizardControlThermostats.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.IOnUpdateUI;
import com.ixmelix.NestCommManager;
import com.ixmelix.ixmelix3.R;

import java.util.ArrayList;

public class WizardNestLogin extends ChildActivity
{
	private EditText passField;
	private NestCommManager nestCommMgr = new NestCommManager();
	private String userName = "";
	private String password = "";
	ArrayList<Device> devs = null;
	private ProgressBar progressBar = null;
	private TextView viewProgressText = null;
	private TextView viewProgressCountdown = null;

	ProgressDialog progressDlg = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.wizard_nest_login, true);

		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		showNextButton();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// The username field is filled only when this key exists; otherwise it keeps the layout's
		// default text.
		if (preferences.contains("nest_userName"))	
		{
			EditText edtTextUserName= (EditText) findViewById(R.id.username);
			edtTextUserName.setText(preferences.getString("userName", ""));
		}

		passField = (EditText) findViewById(R.id.password);

		passField.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean handled = true;
				// Only the release of Enter logs in; the press and every other key return false,
				// so the field still handles them normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
				{
					doLogin();
				}
				else
					handled = false;

				return handled;
			}
		});


	}

	/**
	 * Shared by the action bar Next touch handler, which calls it directly with a null view.
	 */
	private View.OnClickListener onNextClick = new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			doLogin();
		}
	};



	// Get the userName and password from the screen.
	@SuppressLint("NewApi")
	private void doLogin()
	{
		EditText edtTextUserName= (EditText) findViewById(R.id.username);
		EditText edtTextPassword= (EditText) findViewById(R.id.password);

		userName = edtTextUserName.getText().toString();
		password = edtTextPassword.getText().toString();

	}

	// Listener for the thermostat add task.
	public IOnUpdateUI thermostatAddedListener = new IOnUpdateUI()
	{
		@Override
		public void TaskUpdate(int itemCount)
		{
		}
		@Override
		public void onError(int itemCount, ErrorCode errorCode)
		{
			// Reuses an open dialog if there is one, otherwise creates a non-cancelable one; the
			// message names the first device in devs.
			if (progressDlg != null)
				progressDlg.setMessage("Error: Adding " + devs.get(0).deviceName + " ...");
			else
			{
				progressDlg = new ProgressDialog(WizardNestLogin.this);
				progressDlg.setCancelable(false);
				progressDlg.show();
				progressDlg.setMessage("Error: Adding " + devs.get(0).deviceName + " ...");
			}
		}
		@Override
		public void TaskComplete()
		{
			// Dismiss the progress bar when completed
			if (progressDlg != null)
			{
				progressDlg.dismiss();
				progressDlg = null;
			}

			// Opens the thermostat step and finishes, so Back from there does not return to this
			// login screen.
			Intent intent = new Intent(WizardNestLogin.this, WizardControlThermostats.class);
			startActivity(intent);
			finish();
		}
	};

	// Show a custom next button in the action bar.
	private void showNextButton()
	{
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		View view = getLayoutInflater().inflate(R.layout.next_button, null);
		getSupportActionBar().setCustomView(view);

		// Set next button icon.
		Drawable icon = getResources().getDrawable(R.drawable.ic_next);

		TextView btnNext = (TextView )view.findViewById(R.id.menu_next);
		// Measuring with 0 for both specs means UNSPECIFIED, so the measured height is the
		// button's natural height.
		btnNext.measure(0, 0);

		// If the next button is bigger that your title bar, resize it.
		if (icon.getBounds().height() > (btnNext.getMeasuredHeight() - 10))
		{
			// The icon is shrunk to a square 10 pixels shorter than the button, e.g. a 48-pixel
			// button gives a 38x38 icon; otherwise the icon keeps its intrinsic size.
			icon.setBounds(new Rect(0, 0, (btnNext.getMeasuredHeight() - 10),btnNext.getMeasuredHeight() - 10));
			btnNext.setCompoundDrawables(icon, null, null, null);
		}
		else
			btnNext.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		btnNext.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Fires Next on finger release and returns true for every touch event, so the
				// view's own click handling never runs.
				if (event.getAction() == MotionEvent.ACTION_UP)
					onNextClick.onClick(null);

				return true;
			}
		});

		TextView textTitle = (TextView )view.findViewById(R.id.menu_title);
		textTitle.setText(getTitle());
	}
}
