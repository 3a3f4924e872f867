package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * Offers recovery options after a failed signal test or device search; which buttons show depends
 * on the device type.
 */
public class WizardSignalTestFailed extends ChildActivity 
{
	private int deviceType;
	
	private Button buttTryAgain = null;
	private Button buttReposition = null;
	private boolean notFound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState, R.layout.wizard_signal_test_failed,true);
		
		// defaults to the door sensor
		deviceType = getIntent().getIntExtra("devtype", 2);
        initData(deviceType);
        
        setTitle("Add");
        
        notFound = getIntent().getBooleanExtra("notFound", false);
        
        ((TextView) findViewById(R.id.failedMessage)).setVisibility(View.GONE);
        
        // notFound switches the screen from the signal-test wording to the search-failed message.
        if ( notFound == true )
        	initOther(deviceType);
		
		buttTryAgain = (Button) findViewById(R.id.btnTryAgain);
		buttTryAgain.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				((TheApp) getApplication()).trackEvent("ADD DEVICES", getString(R.string.tryAgain));
				
				// Every option is started for a result so onActivityResult can close this screen
				// once the child sets a final wizard status.
				Intent intent = new Intent(WizardSignalTestFailed.this, WizardAddDeviceIntro.class);
	            intent.putExtra("devtype", deviceType);
	            startActivityForResult(intent, 0);
	          }
		});
		
		buttReposition = (Button) findViewById(R.id.btnRepostion);
		buttReposition.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				((TheApp) getApplication()).trackEvent("ADD DEVICES", "Reposition");
				
				Intent intent = new Intent(WizardSignalTestFailed.this, WizardReposition.class);
	            intent.putExtra("devtype", deviceType);
	            startActivityForResult(intent, 0);
	          }
		});
		
		Button buttAddExtender = (Button) findViewById(R.id.btnAddExtender);
		buttAddExtender.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				((TheApp) getApplication()).trackEvent("ADD DEVICES", "Add Range Extender");
				
				Intent intent = new Intent(WizardSignalTestFailed.this, WizardAddExtender.class);
	            intent.putExtra("devtype", deviceType);
	            startActivityForResult(intent, 0);
	          }
		});
		
		Button buttContactSupport = (Button) findViewById(R.id.btnHelp);
		buttContactSupport.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				((TheApp) getApplication()).trackEvent("ADD DEVICES", "Get Help");
				
				Intent intent = new Intent(WizardSignalTestFailed.this, WebViewer.class);
	            intent.putExtra("url", "http://support.example/apf/customer-support.html");
	            startActivityForResult(intent, 0);
	          }
		});
		
		Button buttCancel = (Button) findViewById(R.id.btnCancel);
		buttCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				((TheApp) getApplication()).trackEvent("ADD DEVICES", "Cancel");
				((TheApp) getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
				finish();
			}
		});
		
		((TheApp) getApplication()).setWizardStatus(WizardStatus.NONE);
		
		// A range extender cannot be repositioned or fixed by adding another extender, so only try
		// again is offered.
		if ( deviceType == 12 ) // range extender
		{
			buttReposition.setVisibility(View.GONE);
			buttAddExtender.setVisibility(View.GONE);
			buttTryAgain.setVisibility(View.VISIBLE);
		}
		// I/O linc, LED bulb, thermostat, plug-in module, wired-in device
		else if ( ( deviceType == 11 ) ||
				  ( deviceType == 8 )	||
				  ( deviceType == 9 ) ||
				  ( deviceType == 10 ) ||
				  ( deviceType == 7) )
		{
			buttReposition.setVisibility(View.GONE);
			buttTryAgain.setVisibility(View.VISIBLE);
		}
		else
		{
			// Sensors get reposition and extender options in place of try again.
			buttTryAgain.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Closes this screen when the child left EXIT, RE_TEST or TO_ADD_DEVICE; NONE or other values
	 * keep it open for another choice.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		int wizStatus = ((TheApp) getApplication()).getWizardStatus();
		
		if ( (wizStatus == WizardStatus.EXIT) || (wizStatus == WizardStatus.RE_TEST)
				||  (wizStatus == WizardStatus.TO_ADD_DEVICE) )
		{
			finish();
		}
    }
	
	/**
	 * Only the device-type header is set here; unknown types leave it unchanged.
	 */
	private void initData(int deviceType)
	{
		switch (deviceType) 
		{
			case 0:
				setHeader(getString(R.string.otherDevice));
				break;
			case 1:
				setHeader(getString(R.string.leakSensor));
				break;
			case 2:
				setHeader(getString(R.string.doorSensor));
				break;
			case 6:
				setHeader(getString(R.string.motionSensor));
				break;
			case 5:
				setHeader(getString(R.string.opencloseSensor));
				break;
			case 3:
				setHeader(getString(R.string.smokeSensor));
				break;
			case 11:
				setHeader(getString(R.string.ioLinc));
				break;
			case 8:
				setHeader(getString(R.string.ledBulb));
				break;
			case 10:
				setHeader(getString(R.string.pluginModule));
				break;
			case 7:
				setHeader(getString(R.string.wiredinDevice));
				break;
			case 9:
				setHeader(getString(R.string.thermostat));
				break;
			case 12:
				setHeader(getString(R.string.rangeExtender));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Unknown types show the failed heading but leave the body text unchanged.
	 */
	private void initOther(int deviceType)
	{
		TextView bodyText = (TextView) findViewById(R.id.failMessage);
		
		((TextView) findViewById(R.id.failedMessage)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.failedMessage)).setText(R.string.failedAdd);
		
		switch (deviceType)
		{
		case 2:
			bodyText.setText(R.string.searchDoorFailedMsg);
			break;
		case 1:
			bodyText.setText(R.string.searchLeakFailedMsg);
			break;
		case 6:
			bodyText.setText(R.string.searchMotionFailedMsg);
			break;
		case 5:
			bodyText.setText(R.string.searchOpenCloseFailedMsg);
			break;
		case 3:
			bodyText.setText(R.string.searchSmokeFailedMsg);
			break;
		case 11:
			bodyText.setText(R.string.searchIOLincFailedMsg);
			break;
		case 8:
			bodyText.setText(R.string.searchLEDBulbFailedMsg);
			break;
		case 10:
			bodyText.setText(R.string.searchPluginModFailedMsg);
			break;
		case 7:
			bodyText.setText(R.string.searchWiredInFailedMsg);
			break;
		case 9:
			bodyText.setText(R.string.searchThermostatFailedMsg);
			break;
		case 12:
			bodyText.setText(R.string.searchRangeExtFailedMsg);
			break;
		default:
			break;
		}
		
	}
	
	private void setHeader(String title)
	{
		((TextView) findViewById(R.id.deviceType)).setText(title);
	}
}
