/*
 * Shows the support contact layout with two buttons. One finishes back to the caller, and the
 * other brings the landing activity forward with a "quit" extra. A page view is recorded on every
 * resume.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * This screen shows contact information for the Ixmelix support team.
 */

public class WizardContacts extends ChildActivity {
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.contacts, true);

        Button addDevice = (Button)findViewById(R.id.btnToAddDevice);
        addDevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Exit to add device.
                finish();
            }
        });
        Button exitApp = (Button)findViewById(R.id.btnExit);
        exitApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(WizardContacts.this, LandingActivity.class);
                // CLEAR_TOP closes activities above a landing activity already in the task, so
                // that instance receives the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("quit", true);
                startActivity(intent);
            }
        });
    }

    public void onResume() {
    	super.onResume();
    	TheApp theApp = (TheApp)getApplication();
        // Runs on each resume, so coming back to this screen records the page again.
        theApp.tackPage("/ContactUs");
    }
}
