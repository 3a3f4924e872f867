/*
 * Measures wall-clock time between start and end and logs it at debug level in seconds.
 */
package com.ixmelix.util;

import android.util.Log;

import java.util.Date;

/*
 *  Use:
TimeDiffLog node;
node.start();
...
node.end(TAG, "function name and action if any!")
 */
public class TimeDiffLog {

	Date dtStart = null;
	Date dtEnd = null;
	
	public void start()
	{
		dtStart = new Date(System.currentTimeMillis());
	}
	
	public void end(String TAG, String functionName)
	{
		if(TAG==null) TAG="Unknown";
		if(functionName==null) functionName="Unknown";
		// start must run first, because dtStart is read here. For example, 1500 ms logs as 1.5
		// seconds.
		dtEnd = new Date(System.currentTimeMillis());
        long difference = dtEnd.getTime() - dtStart.getTime();
        Log.d(TAG, "[profiling] "+functionName+" took ["+ (difference / 1000f) +"] seconds"); 		
	}
}
