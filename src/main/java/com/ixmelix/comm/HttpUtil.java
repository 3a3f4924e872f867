/*
 * Static helpers that perform HTTP requests and return the response body as text. httpRequest
 * opens a URL with optional Basic authentication and configurable timeouts, then returns the body
 * with each line ending in a newline. sendRequest builds a query string, applies headers,
 * optionally streams a JSON body and returns the status together with the concatenated body.
 * sendRequestCWS wraps sendRequest, adding a user agent and a credentials header, and returns only
 * the body.
 */
package com.ixmelix.comm;

import android.util.Base64;

import com.ixmelix.IxmelixService.Credentials;
import com.ixmelix.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	public static TrustManager[] myTrustManagerArray = new TrustManager[] { new TrustEveryoneManager() };
	private static SSLContext sc = null;
	
	public static class TrustEveryoneManager implements X509TrustManager {

	    public void checkClientTrusted(X509Certificate[] x509Certificates, String string) {
	    }

	    public void checkServerTrusted(X509Certificate[] x509Certificates, String string) {
	    }

	    public X509Certificate[] getAcceptedIssuers() {
	        return null;
	    }
	}
	
	/**
	 * sendRequest fills statusCode before checking it, but fills content only when the status is
	 * below 400.
	 */
	public static class HttpResponse {
		public int statusCode;
		public String content;
	}
	
	/**
	 * Returns true only for a non-empty body; because httpRequest adds "\n" per line, a body made
	 * of one blank line becomes "\n" and still counts, and any exception yields false.
	 */
	public static boolean httpNoResponseRequest(String sUrl) {
		boolean result = false;
		try {
			String str = httpRequest(sUrl);
			if (str.length() > 0)
				result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String httpRequest(String sUrl) throws IOException {
		return httpRequest(sUrl, "GET", null, 0, 0);
	}
	
	public static String httpRequest(String sUrl, String basicAuthString) throws IOException {
		return httpRequest(sUrl, "GET", basicAuthString, 0, 0);
	}
	
	public static String httpRequest(String sUrl, String method, String basicAuthString, int timeoutConnect, int timeoutRead) throws IOException {
		URL url = new URL(sUrl);
		
		String auth = null;
		// The string is expected in the form "user:password" and is Base64-encoded with NO_WRAP so
		// the header contains no line break, e.g. "a:b" becomes "YTpi".
		if (basicAuthString != null)
			auth = Base64.encodeToString(basicAuthString.getBytes(), Base64.NO_WRAP);
		
		BufferedReader con;
		URLConnection request;
		if (sUrl.startsWith("https://")) {
	        HttpsURLConnection httpsRequest = (HttpsURLConnection) url.openConnection();
	        request = httpsRequest;
		}else
			request = (HttpURLConnection) url.openConnection();
		if (auth != null)
			request.addRequestProperty("Authorization", "Basic " + auth);
		
		// Timeouts are given in seconds and converted to milliseconds, so 5 becomes 5000 ms; 0 or
		// a negative value falls back to 15 s.
		if (timeoutConnect > 0)
			request.setConnectTimeout(timeoutConnect * 1000);
		else 
			request.setConnectTimeout(15000);
		
		if (timeoutRead > 0)
			request.setReadTimeout(timeoutRead * 1000);
		else 
			request.setReadTimeout(15000);
			
		// For an HttpURLConnection, an error status makes getInputStream throw an IOException,
		// which propagates to the caller.
		con = new BufferedReader(new InputStreamReader(request.getInputStream()));
		StringBuilder sb = new StringBuilder();
		String line = con.readLine();
		while (line != null) {
		    // Line breaks are restored as "\n", so a body with lines "a" and "b" comes back as
		    // "a\nb\n".
		    sb.append(line + "\n");
		    line = con.readLine(); 
		}
		
		System.out.println(url.toString());
		System.out.println(sb.toString());
		return sb.toString();
	}
	
	/**
	 * The Authorization value is "user:password" without Base64 encoding, and both entries are put
	 * into the caller's header map when one is passed in.
	 */
	public static String sendRequestCWS(String method, String uri, Credentials credentials, 
			TreeMap<String, String> paramsURI, TreeMap<String, String> paramsRequestHeader, JSONObject jsonData)
			throws JSONException, IOException {
		if (paramsRequestHeader == null)
			paramsRequestHeader = new TreeMap<String, String>();
		
		paramsRequestHeader.put("UserAgent", "IxmelixAndroid/1.0");
		
		if (credentials != null) {
			paramsRequestHeader.put("Authorization", String.format("%s:%s",
					credentials.userName, credentials.password));
		}
		HttpResponse response = sendRequest(method, uri, paramsURI, paramsRequestHeader , jsonData);
		return response.content;
	}
	
	
	
	/**
	 * A TreeMap iterates in key order and only values are URL-encoded, so {b:"x y", a:"1"} turns
	 * "u" into "u?a=1&b=x+y"; a null or empty map returns the URI unchanged.
	 */
	private static String createUriParams(String uri, TreeMap<String, String> params)
			throws IOException {
		if (params != null && !params.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(uri);
			
			char delim = '?';
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				String value = URLEncoder.encode(entry.getValue(), "UTF-8");
				sb.append(delim);
				sb.append(String.format("%s=%s", key, value));
				delim = '&';
			}
			uri = sb.toString();
		}
		return uri;
	}
	
	public static HttpResponse sendRequest(String method, String uri, 
			TreeMap<String, String> paramsURI, TreeMap<String, String> paramsRequestHeader ,Object jsonData) throws JSONException,
			IOException {
		HttpResponse response = new HttpResponse();
		HttpURLConnection urlConnection = null;
		
		try {
			String requestUri = uri;
			if (paramsURI != null)
				requestUri = createUriParams(uri, paramsURI);
			
			URL url = new URL(requestUri);
			
			
			if (uri.startsWith("https://")) {
		        HttpsURLConnection httpsRequest = (HttpsURLConnection) url.openConnection();
		        urlConnection = httpsRequest;
			}else
				urlConnection = (HttpURLConnection) url.openConnection();
			
			urlConnection.setRequestMethod(method);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Accept",
					"application/json");
			urlConnection.setRequestProperty("Content-type",
					"application/json");
			byte[] contentAsBytes = null;
			if (jsonData != null) {
				String content = jsonData.toString();
				contentAsBytes = content.getBytes("UTF-8");
				// The content length is known in advance, so the body is streamed with a fixed
				// length; this has to be set before connect().
				urlConnection.setFixedLengthStreamingMode(contentAsBytes.length);
				urlConnection.setDoOutput(true);
			}
			// Caller headers are set after Accept and Content-type, and setRequestProperty
			// replaces an existing value, so the map can override those defaults.
			if (paramsRequestHeader != null) {
				for (Map.Entry<String, String> entry: paramsRequestHeader.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					urlConnection.setRequestProperty(key, value);
				}
			}		
			urlConnection.connect();
			
			if (contentAsBytes != null) {
				OutputStream outputStream = null;
				try {
					outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
					outputStream.write(contentAsBytes);
					outputStream.flush();
				} finally {
					IOUtils.safeClose(outputStream);
				}
			}
			
			String sContent = null;
			
			response.statusCode = urlConnection.getResponseCode();
			// A status of 400 or above throws an IOException carrying the response message, so
			// callers never see content for error statuses.
			if (response.statusCode >= 400)
				throw new IOException(urlConnection.getResponseMessage());
	    
		    BufferedReader inStream = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	    
		    StringBuilder sb = new StringBuilder();
		    while(true) {
				sContent = inStream.readLine();
			
				// Lines are joined with no separator, unlike httpRequest, so lines "a" and "b"
				// produce "ab".
				if(sContent != null)
					sb.append(sContent);
				else
					break;
		    }
		    IOUtils.safeClose(inStream);
		    if (urlConnection != null)
		    	urlConnection.disconnect();
		    
		    response.content = sb.toString();
	    }
		catch (IOException ex) {
			throw ex;
		}
		catch (SecurityException ex) {
			throw new IOException(ex.getMessage());
		}
	    
	    return response;
	}
}
