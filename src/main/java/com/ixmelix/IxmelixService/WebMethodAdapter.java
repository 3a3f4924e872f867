/*
 * Base for web service clients. Subclasses build URIs from the two base paths and send requests
 * through these helpers, each of which passes the HTTP verb, credentials, query parameters,
 * headers and JSON body to HttpUtil.sendRequestCWS and returns its response text. The static parse
 * helpers turn a response body into an ID or a contact list, and they turn a failure reported by
 * the server into an IOException that carries the server's error text.
 */
package com.ixmelix.IxmelixService;

import android.util.Log;

import com.ixmelix.comm.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebMethodAdapter {

    // Web service base URIs
    protected static final String baseUri = "api-usr/UserConfig/";
    protected static final String baseUriV2 = "api/v2/";

    // Create a trust manager that does not validate certificate chains 
    private static TrustManager [] myTrustManagerArray = { new HttpUtil.TrustEveryoneManager() }; 
    private static SSLContext sc = null;


    /**
     * Fails only when both ID and success are 0, so {"ID":0,"success":1} returns 0 without error.
     * A missing ID or success field throws JSONException from getInt.
     */
    protected static int parseIDResponse(String entity) 
            throws JSONException, IOException
    {
        int ID = 0;
        int success = 0;

        JSONObject jObj = new JSONObject(entity);
        ID = jObj.getInt("ID");
        success = jObj.getInt("success");
        if ((ID == 0) && (success==0))
        {
            String error = jObj.getString("error");
            throw new IOException(error);
        }
        return ID;
    }

    protected static ArrayList<String> parseContactsResponse(String entity) 
            throws JSONException, IOException
    {
        ArrayList<String> contacts = new ArrayList<String>();
        int success = 0;

        JSONObject jObj = new JSONObject(entity);
        success = jObj.getInt("success");
        if (success==0)
        {
            String error = jObj.getString("error");
            throw new IOException(error);
        }
        // A missing or malformed NotifyList is only logged, so the caller gets whatever contacts
        // were read before the failure, possibly an empty list.
        try {
            JSONArray jArray = jObj.getJSONArray("NotifyList");
            for (int i = 0; i < jArray.length(); i++)
            {
                jObj = jArray.getJSONObject(i);
                String notifyTo = jObj.getString("NotifyTo");
                contacts.add(notifyTo);
            
            }
        }   catch (JSONException e){
            Log.d("WebMethodApapter",e.toString());
        }
        return contacts;
    }

    protected String getRequest(String uri, Credentials creds)
            throws JSONException, IOException
    {
        // Delegates with no query parameters and no extra headers.
        return getRequest(uri, null, creds);
    }

    // Send request which does not care about request/reponse header
    protected String getRequest(String uri, TreeMap<String,String> paramsURI, Credentials creds)
            throws JSONException, IOException
    {

        return HttpUtil.sendRequestCWS("GET", uri, creds, paramsURI, null, null);
    }

    protected String getRequest(String uri, Credentials creds, TreeMap<String,String> paramsURI, 
            TreeMap<String,String> paramsRequestHeader)
                    throws JSONException, IOException
    {
        return HttpUtil.sendRequestCWS("GET", uri, creds, paramsURI, paramsRequestHeader, null);
    }

    protected String postRequest(String uriHttp, JSONObject json) 
            throws JSONException, IOException {
        // Posts without credentials.
        return postRequest(uriHttp, json, null);
    }

    protected String postRequest(String uriHttp, JSONObject json, Credentials creds) 
            throws JSONException, IOException {
        return HttpUtil.sendRequestCWS("POST", uriHttp, creds, null, null, json);
    }

    /**
     * The authKey goes into an "Authentication" request header that is built fresh for this call.
     */
    protected String postRequest(String uriHttp, JSONObject json, Credentials creds, String authKey) 
            throws JSONException, IOException {
        TreeMap<String,String> parameterRequestHeader = new TreeMap<String, String>();
        parameterRequestHeader.put("Authentication", authKey);
        return HttpUtil.sendRequestCWS("POST", uriHttp, creds, null, parameterRequestHeader, json);
    }

    protected String deleteRequest(String uri, TreeMap<String,String> paramsRequestHeader, 
            Credentials creds)
                    throws JSONException, IOException
    {
        return HttpUtil.sendRequestCWS("DELETE", uri, creds, null, paramsRequestHeader, null);
    }

    /**
     * Unlike the POST variant, this writes the Authentication header into the caller's map.
     * paramsRequestHeader must therefore not be null, and the map still holds the header after the
     * call.
     */
    protected String deleteRequest(String uri, TreeMap<String,String> paramsRequestHeader, 
            Credentials creds, String authKey)
                    throws JSONException, IOException
    {
        paramsRequestHeader.put("Authentication", authKey);
        return HttpUtil.sendRequestCWS("DELETE", uri, creds, null, paramsRequestHeader, null);
    }

    /**
     * Sends exactly the same call as the three-argument postRequest.
     */
    protected String postSingleRequest(String uriHttp, JSONObject json, Credentials creds)
            throws JSONException, IOException {
        return HttpUtil.sendRequestCWS("POST", uriHttp, creds, null, null, json);
    }

}
