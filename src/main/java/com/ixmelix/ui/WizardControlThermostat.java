/*
 * A FrameLayout that inflates the thermostat layout into itself. When it is built with a device,
 * it binds that thermostat to the embedded control, shows the home/away button, hides the nav bar
 * and shows the device name. The two XML constructors leave the thermostat null, so they only
 * inflate the layout. getThermostatInfo finds the control again and hands the refresh to it.
 */
package com.ixmelix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.thermostat.ThermostatControl;

public class WizardControlThermostat extends FrameLayout {
    private TextView deviceNameTextView = null;
    /**
     * Set only by the device constructor, before init reads it.
     */
    private Device       mThermostat    = null;    // thermostat device
    private Context ctx = null;
    private View view = null;
    
    private ThermostatControl control = null;
    
    public WizardControlThermostat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WizardControlThermostat(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init(context);
    }
    
    public WizardControlThermostat(Context ctx, Device thermostat) {
        super(ctx);
        // Must be assigned before init, because init binds the control only when a thermostat is
        // set.
        mThermostat = thermostat;
        init(ctx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);        
    }
    
    public void getThermostatInfo() {
    	// Looked up again by id rather than relying on the field; the layout must contain this
    	// control.
    	control = (ThermostatControl) findViewById(R.id.thermostat_control);
    	control.getThermostatInfo();
    }
    
    
    private void init(Context context) {

        ctx = context;
        
        // Fill the parent
        setLayoutParams(new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, 
        		LinearLayout.LayoutParams.MATCH_PARENT));
        
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no root, so the layout's root params are dropped. addView then gives it
        // FrameLayout's default, which fills the frame in both directions.
        view = inflater.inflate(R.layout.thermostat, null);
        addView(view); 
        
        control = (ThermostatControl) findViewById(R.id.thermostat_control);
        deviceNameTextView = (TextView) findViewById(R.id.deviceNameTextView);
        Account account = Account.getInstance();
        House house = account.getHouse(null);
        // Without a house or a thermostat, the layout is shown with no device bound and no name
        // set.
        if (house != null && mThermostat != null)
        {
            // populate device for control
            control.setThermostat(mThermostat);
            
            Button btnHomeAway = (Button) findViewById(R.id.therm_home_away_button);
            if (btnHomeAway != null)
            {
            	btnHomeAway.setVisibility(View.VISIBLE);	// show the home/away button
            	control.setHomeAwayButton(btnHomeAway);		// update the home_away button from Control Thermostat
            }
            
            View v = findViewById(R.id.navbar);
            // The nav bar is hidden when the control is embedded here.
            if (v != null) v.setVisibility(View.GONE);
            deviceNameTextView.setText(mThermostat.deviceName);
        }
    }
}
