package com.ixmelix.IxmelixService;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import com.ixmelix.CommException;
import com.ixmelix.ErrorCode;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

public class LoadAccountTask extends AsyncTask<Application, Void, ErrorCode> {
	
	@Override
	protected ErrorCode doInBackground(Application... params) 
	{
		ErrorCode status = ErrorCode.None; 
		TheApp app = (TheApp)params[0];
		
		Account account = app.getAccount();
		House house = null;
		
		if (account != null)
		{
			// This branch creates empty credentials for the configured site, since none are stored.
			if (account.credentials == null)
			{
				int iSiteIndex = Integer.parseInt(app.getString(R.string.site_id));				
				account.credentials = new Credentials("", "", iSiteIndex); 
			}
			else
			{
				// try refreshing the ixmelix hub settings
				
				status = app.loadSettingsFromCloud(account.credentials.userName, account.credentials.password, true);
				if (status == ErrorCode.None)
				{
					// get hub from cloud settings
		    		house = Account.getInstance().getHouse(null);
				}
				else
				{
					// Every cloud failure is reported as InvalidLogin, whatever the real cause.
					status = ErrorCode.InvalidLogin;
				}
			}
		}
		else
		{
			status = ErrorCode.InvalidLogin;
		}
		
		if (status == ErrorCode.None)
		{
			if (house != null)
			{
				SmartLincManager sm = SmartLincManager.getInstance();
				
				try 
				{
					// A connection error status is kept and returned, even though the time fix
					// still runs afterwards.
					status = sm.connectToSmartLinc (house);
					
					// regardless of the status of the connection, fix the smartlinc time on every load
					sm.fixSmartLincTime(house);
				}
				catch (CommException ex)
				{
					Log.e("connecting to Hub failed", ex.toString());
					status = ex.getError();
				}
			}
			else
			{
				// Logged in, but no hub was found in the cloud settings.
				status = ErrorCode.NoSmartLinc;
			}
		}
		
		return status;
	}

}
