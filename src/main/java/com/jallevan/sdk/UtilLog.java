/*
 * Wraps Android logging under one fixed tag, and every method writes only while DEBUG_ENABLE is
 * true.
 */
package com.jallevan.sdk;

import android.util.Log;

public class UtilLog {
	public final static String TAG ="appdev";
	public static  boolean DEBUG_ENABLE = true;
	
	public static void d(Object msg){
		if(DEBUG_ENABLE){
			Log.d(TAG, "msg:"+msg);
		}
	}
	public static void e(Object msg){
		if(DEBUG_ENABLE){
			Log.e(TAG, "msg:"+msg);
		}
	}
	/**
	 * Logs under TAG, not the tag argument, and calls toString, so msg must be non-null.
	 */
	public static void i(String tag,Object msg){
		if(DEBUG_ENABLE){
			Log.i(TAG, msg.toString());
		}
	}
	public static void d(String tag,Object msg){
		if(DEBUG_ENABLE){
			Log.d(TAG, msg.toString());
		}
	}
	public static void e(String tag,Object msg){
		if(DEBUG_ENABLE){
			Log.e(TAG, msg.toString());
		}
	}
}
