/*
 * Wraps HttpUtil to fetch pages with retries and to run simple URL checks. getHtml turns every
 * failure into a CommException, using NoConnectivity for unknown hosts and Unknown otherwise, and
 * retries up to the attempt limit. isValidUrl only checks that java.net.URL accepts the syntax.
 * isUrlAccessable treats a page as reachable when its body contains both "gateway" and "port".
 */
package com.ixmelix.util;

import android.util.Log;

import com.ixmelix.CommException;
import com.ixmelix.ErrorCode;
import com.ixmelix.comm.HttpUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class WebHelper {
	
	/**
	 * Returns the page's content. Tries up to
	 * maxAttempt times, and a value below 1 still makes one attempt. timeOut is not passed on to
	 * the request.
	 */
	public String getHtml(String urlString, int maxAttempt, int timeOut) throws CommException
	{
		String htmlOutput = "";
		int attemptCnt = 0;
		CommException exception = null;
		do{
			attemptCnt++;
			// Cleared each round, so a success after earlier failures returns normally.
			exception = null;
			try {
				htmlOutput = HttpUtil.sendRequest("GET", urlString, null, null, null).content;
			} catch (UnknownHostException e) {
				Log.d("getHtml", e.toString());
				exception = new CommException(e.toString(), ErrorCode.NoConnectivity);
			} catch (IOException e) {
				Log.d("getHtml", e.toString());
				exception = new CommException(e.toString(), ErrorCode.Unknown);
			} catch (OutOfMemoryError e) {
				Log.d("getHtml", e.toString());
				exception = new CommException(e.toString(), ErrorCode.Unknown);
			}  catch (RuntimeException e) {
				Log.d("getHtml", e.toString());
				exception = new CommException(e.toString(), ErrorCode.Unknown);
			} catch (Exception e) {
				Log.d("getHtml", e.toString());
				exception = new CommException(e.toString(), ErrorCode.Unknown);
			}
			if(exception == null)
				return htmlOutput;
			else
			{
				// Unauthorized stops retrying at once. Otherwise the last permitted attempt
				// rethrows, so maxAttempt 3 throws after the third failure.
				if(exception.getError() == ErrorCode.Unauthorized ||
				    attemptCnt == maxAttempt){
					throw exception;
				}
			}
				
		}while(exception != null && attemptCnt < maxAttempt);
		// Reached only when maxAttempt is below 1 and the single attempt failed. In that case the
		// empty string is returned instead of throwing.
		return htmlOutput;
	}
	
	public static boolean isValidUrl(String urlString) {
		boolean isValid = false;
		try {
			new URL(urlString);
			isValid = true;
		} catch (MalformedURLException e) {
			isValid = false;
		}

		return isValid;
	}
	
	public static boolean isUrlAccessable(String url, int timeOut) {
		boolean result = false;
		String resultPage = null;
		try {
			resultPage = HttpUtil.httpRequest(url);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("e, " + e);
		}
		if (resultPage != null && resultPage.contains("gateway") && resultPage.contains("port"))
			result = true;
		return result;
	}
}
