/*
 * Shows an about screen with the app version, device brand and model, Android release and screen
 * size. It also has rows that open support, help and port-forwarding pages in WebViewer, plus a
 * feedback form. initViews fills the fields and hooks each row to onRowClick, which branches on
 * the row id; selectSettings runs after it.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.atlassian.jconnect.droid.Api;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

public class EditAbout extends NavBarActivity {
	
	private TextView				headerField;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState,R.layout.edit_about, true);
    	
        initViews();
        selectSettings();
    }
    
    @SuppressLint("NewApi")
	private void initViews() {

    	headerField 		= (TextView)findViewById(R.id.header);
    	headerField.setText(R.string.aboutApp);
    	    		
    	View supportRow 	= findViewById(R.id.supportRow);
    	supportRow.setOnClickListener(onRowClick);
    	
    	View feedbackRow 	= findViewById(R.id.feedbackRow);
    	feedbackRow.setOnClickListener(onRowClick);
    	
    	
    	findViewById(R.id.portForwardRow).setOnClickListener(onRowClick);
    	
    	View helpRow 		= findViewById(R.id.helpRow);
    	helpRow.setOnClickListener(onRowClick);
    	
    	((TextView)findViewById(R.id.appVerField)).setText(getAppVersion());
    	((TextView)findViewById(R.id.deviceField)).setText(android.os.Build.BRAND + " " +android.os.Build.MODEL );
    	((TextView)findViewById(R.id.osField)).setText(android.os.Build.VERSION.RELEASE);
    	
    	// The Display's reported width and height are used first; on API 13 and later the values
    	// from getRectSize replace them. The field shows them in a form such as "720x1280".
    	Display display = getWindowManager().getDefaultDisplay();
    	
    	int width 		= display.getWidth();
		int height 		= display.getHeight();
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
    		
    		 Rect displaysize = new Rect();
    		 display.getRectSize(displaysize);
    		 width = displaysize.width();
    		 height = displaysize.height();
    	}
    	
    	((TextView)findViewById(R.id.screenField)).setText(String.format("%dx%d",width ,height));
    }
    
    /**
     * Each row id opens its own target. Support and help start with request code 0, while port
     * forwarding and feedback are plain starts. Help also passes a title and a "done" flag to
     * WebViewer.
     */
    private View.OnClickListener onRowClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			
			switch(v.getId()) {
		         
			case R.id.supportRow:
				intent 	= new Intent(EditAbout.this,WebViewer.class);
				intent.putExtra("url", "http://www.vendor.example/apf/customer-support.html");
				startActivityForResult(intent,0);
				break;
				
			case R.id.helpRow:
				intent 	= new Intent(EditAbout.this,WebViewer.class);
				intent.putExtra("url", getString(R.string.help_url));
				intent.putExtra("webTitle", getString(R.string.appHelp));
				intent.putExtra("done", true);
				startActivityForResult(intent,0);
				break;
				
			case R.id.portForwardRow:
				intent 	= new Intent(EditAbout.this,WebViewer.class);
				intent.putExtra("url", getResources().getString(R.string.portfowardingurl));
				startActivity(intent);
				break;
				
			case R.id.feedbackRow:
				
				// The feedback intent comes from the jconnect library and carries the user name
				// from the Account singleton's credentials.
				startActivity(Api.createFeedbackIntent(EditAbout.this, Account.getInstance().credentials.userName));
				
				break;
			}
			
		}
    	
    };
    
    /**
     * Formats the version as versionName followed by versionCode in parentheses, for example "3.1
     * (42 )". It returns "Unknown" if the package lookup throws NameNotFoundException.
     */
    private String getAppVersion() {
		String versionTxt 	= "Unknown";
		
		try {
			PackageInfo 	pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionTxt			= pinfo.versionName + " (" + pinfo.versionCode + " )";
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		
		return versionTxt;
	}
    
    
    @Override
	protected void onFavoritesClick() {
    	
    	((TheApp)getApplication()).trackEvent("MENU", "Selected Tab - Favorites");
    	
        Intent intent 	= new Intent(this,ViewFavorites.class);
        intent.putExtra("fromTab", 1);
        startActivity(intent);
        // Closes this screen after opening favorites, the same way DeviceManual does.
        finish();
    }
    
    @Override
	protected void onResume() {
		// Reports this page path to the app's tracking each time the screen comes to the front.
		super.onResume();
		((TheApp)getApplication()).tackPage("/EditAbout");
	}
}
