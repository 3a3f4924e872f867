/*
 * Shows a modal login prompt and reports the outcome only through its OnDismissListener. When an
 * expected password is supplied, OK compares the entry against it and, on a mismatch, shows an
 * error alert and keeps the dialog open. Otherwise OK reports success with the entered user name
 * and password, and Cancel reports failure with empty strings. OK is enabled only while the user
 * name field is non-empty. Custom button titles take effect only if setButtonTitle is called
 * before the dialog is first shown, because they are applied in onCreate.
 */
package com.ixmelix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.CommonUtils;

public class LoginDialog extends Dialog  {

	private int messageId;
    private String username, password;
    /**
     * Expected password. When it is null or empty, any entered password is accepted.
     */
    private String inPass;
    private EditText userField;
    private EditText passField;
	private Button okButton;
	private Button cancelButton;	
	private Context context;
	
    private boolean withSaveOption = false;
    private LoginDialog.OnDismissListener dismissListener = null;
    private String[] buttonTitles = null;
    
    /**
     * The username must not be null, since onCreate reads its length. The typed password always
     * starts empty regardless of pass.
     */
    public LoginDialog(Context context, int messageId, boolean saveOption, String username, String pass, LoginDialog.OnDismissListener listener) {
        super(context);
        this.context = context;
    	this.messageId = messageId;
        this.withSaveOption = saveOption;
        this.username = username;        
        this.password = "";
        this.inPass = pass;
        this.dismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
		setContentView(R.layout.login_dialog);
		setTitle("Login");
		TextView view = (TextView) findViewById(R.id.loginMsg);
		view.setText(context.getString(messageId));
		
        // With cancelling disabled, Back cannot close the dialog, so it closes only through the OK
        // and Cancel handlers below.
        setCancelable(false);
                        
        userField = (EditText) findViewById(R.id.login_user);
        passField = (EditText) findViewById(R.id.login_pwd);
        
        okButton = (Button) findViewById(R.id.ok_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		
		// Either index may be null, which leaves that button's layout text in place.
		if (buttonTitles != null)
		{
			if (buttonTitles[0] != null)
			{
				okButton.setText(buttonTitles[0]);
			}
			if (buttonTitles[1] != null)
			{
				cancelButton.setText(buttonTitles[1]);
			}
		}
		
		// Populate the username if it's known.
		if (username.length() > 0)
		{
			userField.setText(username);
		}
				
		okButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				username = userField.getText().toString();
				password = passField.getText().toString();
				boolean passOk = true;
				
				if (inPass != null && inPass.length() > 0)
				{
					if (inPass.equals(password) == false)
					{
						passOk = false;
						AlertDialog messageBox = new AlertDialog.Builder(context).create();
				        // The error alert only dismisses itself. The login dialog stays open for
				        // another try.
				        messageBox.setCancelable(false); // This blocks the 'BACK' button
						messageBox.setTitle("Log In Error");
						messageBox.setMessage("The username and password do not match.");
						messageBox.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int which) {
				        	 if (dialog != null) {
				        		 try
				        		 {
				        			 dialog.dismiss();
				        		 } catch (Exception e) {
				   	        	  // just continue on
				   	          	}
				        	 }
				         }
				        });
						messageBox.show();
					}
				}								
				if(passOk) {
					// The save option is passed as updateUserLogin, and this constant false is
					// passed as updatePassword.
					boolean keepLoggedIn = false;
					if( dismissListener != null )					
						dismissListener.dismiss(true, username, password, withSaveOption, keepLoggedIn);
					LoginDialog.this.dismiss();
				}
			}
		});
		
		// This local shadows the field but finds the same button.
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if( dismissListener != null )
					dismissListener.dismiss(false, "", "", withSaveOption, false);
				LoginDialog.this.dismiss();
			}
		});
		
		TextWatcher watcher = new InputWatcher();
		InputFilter[] filter = CommonUtils.getLoginFilter();
		// The watcher is attached before setText(username), so that call runs updateSubmitState
		// and sets OK's initial state. A blank username leaves OK disabled until something is
		// typed.
		userField.addTextChangedListener(watcher);
		userField.setText(username);
		// The login input filter is applied only to the password field.
		passField.setFilters(filter);		
		 passField.setText(password);   // The password always starts blank in this dialog
		 
    }

    private void updateSubmitState()  {
    	
        okButton.setEnabled((userField.getText().length() > 0));
    }
   
    public interface OnDismissListener {
    	/**
    	 * success is true only from OK. Cancel passes empty credentials and false for
    	 * updatePassword.
    	 */
    	public void dismiss(boolean success, String user, String password, boolean updateUserLogin, boolean updatePassword);	
    }
    
    private class InputWatcher implements TextWatcher {
        @Override public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }   
    
    /** Set a custom title for the buttons.  Index 0 = ok/positive button.  Index 1 = cancel/negative button.  If you don't want
     * 	to change one of them, then pass null for that index. */
    public void setButtonTitle(String title_cancel, String title_ok)
    {
    	// The arguments arrive cancel first but are stored with OK at index 0, matching the order
    	// onCreate reads them.
    	buttonTitles = new String[2];
    	buttonTitles[0] = title_ok;
    	buttonTitles[1] = title_cancel;
    }
}
