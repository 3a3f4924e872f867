/*
 * Base class for items stored on the web service. create, update and delete each require
 * credentials, refresh the shared base URL, and pass a WebMethodInfo preset to the UserConfig
 * endpoint to a subclass hook. The hook fills in the URI, the JSON body and an optional API key.
 * The request is then posted and its response goes to a per-operation handler: onResponse for
 * create, parseIDList and parseContactsResponse for update, and parseIDResponse for delete.
 * deleteV2 sends the body as request parameters through deleteRequest and does not parse the
 * response.
 */
package com.ixmelix.IxmelixService;

import com.ixmelix.Const;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class WebDataItem extends WebMethodAdapter  {
	public int ID;
	public boolean selected;
	public ArrayList<String> unApprovedContacts = new ArrayList<String>(); 
	
	public Credentials credentials = null;
	/**
	 * Leaves credentials null, so create, update and delete throw IllegalStateException until
	 * credentials is assigned.
	 */
	public WebDataItem() {
	}
	
	protected abstract void onCreate(WebMethodInfo info);
	protected abstract void onUpdate(WebMethodInfo info);
	protected abstract void onDelete(WebMethodInfo info);
	protected abstract void onResponse(String response) throws JSONException, IOException;
	
	public abstract void load(final JSONObject json) throws JSONException;
	
	public abstract JSONObject save();

	public WebDataItem(Credentials credentials) {
		this.credentials = credentials;
		
	}
	
	/**
	 * Does nothing by default; a subclass can override it to read IDs from an update response.
	 */
	public void parseIDList(String response) throws JSONException, IOException {
	}
	
	public void create() throws JSONException, IOException {
		 if (credentials == null){
			 throw new IllegalStateException("Credentials not set.");
		 }else{
			 Const.BASE_URL = Const.getWebServiceURL();
			 
			 final WebMethodInfo info = new WebMethodInfo();
			 info.uri = Const.BASE_URL + "api-usr/UserConfig/";
			 
			 onCreate(info);
			 
			 System.out.println(String.format("------CREATE--------\n\nURL: %s\n----------\nData:\n\n%s\n------------\n", info.uri, info.data));
				
			 String response = null;
			 // Only create and deleteV2 forward an apiKey set by the hook; update and delete post
			 // without it.
			 if (info.apiKey == null) {
				 response = postRequest(info.uri, info.data, credentials);
				 System.out.println(String.format("------CREATE--------\n\nResponse:\n\n%s\n----------------------\n", response));
			 }else{
				 response = postRequest(info.uri, info.data, credentials, info.apiKey);
				 System.out.println(String.format("------CREATE--------\n\nResponse:\n\n%s\n----------------------\n", response));
			 }
		 onResponse(response);
		 }
	}
	
	public void update() throws JSONException, IOException {
		
        if (credentials == null){
       	 
       	 throw new IllegalStateException("Credentials not set.");
        }else{
       	 Const.BASE_URL = Const.getWebServiceURL();
       	 
       	 final WebMethodInfo info = new WebMethodInfo();
       	 info.uri = Const.BASE_URL + "api-usr/UserConfig/";
       	 
       	 onUpdate(info);
       	 	
       	 final String response = postRequest(info.uri, info.data, credentials);
       	 
		 System.out.println(String.format("--------UPDATE------\n\nURL: %s\n----------\nData:\n\n%s\n------------\nResponse:\n\n%s\n----------------------\n", info.uri, info.data, response));
	
		 // unApprovedContacts is replaced with whatever parseContactsResponse returns for this
		 // response.
		 parseIDList(response);
		 
		 unApprovedContacts  = parseContactsResponse (response);
		 
        }
	}
	
	
	/**
	 * Filled by the onCreate, onUpdate or onDelete hook after the URI is set and before posting;
	 * uri starts as the UserConfig endpoint.
	 */
	protected class WebMethodInfo {
		
		public String uri;
		public JSONObject data;
		public String apiKey;
	}
	
	public void delete() throws JSONException, IOException {
		
      if (credentials == null){
     	 
     	 throw new IllegalStateException("Credentials not set.");
      }else{
     	 Const.BASE_URL = Const.getWebServiceURL();
     	 
     	 final WebMethodInfo info = new WebMethodInfo();
     	 info.uri = Const.BASE_URL + "api-usr/UserConfig/";
     	 
     	 onDelete(info);
     	 	
     	 final String response = postRequest(info.uri, info.data, credentials);
     	 
		 System.out.println(String.format("-------DELETE-------\n\nURL: %s\n----------\nData:\n\n%s\n------------\nResponse:\n\n%s\n----------------------\n", info.uri, info.data, response));
	
		 parseIDResponse(response);
      }
	}
	
	public void deleteV2() throws JSONException, IOException {
		
      if (credentials == null){
     	 
     	 throw new IllegalStateException("Credentials not set.");
      }else{
     	 Const.BASE_URL = Const.getWebServiceURL();
     	 
     	 final WebMethodInfo info = new WebMethodInfo();
     	 info.uri = Const.BASE_URL + "api-usr/UserConfig/";
     	 
     	 onDelete(info);
     	 TreeMap<String,String> params = new TreeMap<String,String>();
     	 // onDelete must leave info.data non-null with at least one field, because org.json's
     	 // names() returns null for an empty object. Each value is read with getString and keyed
     	 // by its field name.
     	 JSONArray arr = info.data.names();
     	 for (int x = 0; x < arr.length(); x++) {
     		 final String name = arr.getString(x);
     		 params.put(name, info.data.getString(name));
     	 }
     	 	
     	 final String response = deleteRequest(info.uri, params, credentials, info.apiKey);
     	 
		 System.out.println(String.format("-------DELETE-------\n\nURL: %s\n----------\nData:\n\n%s\n------------\nResponse:\n\n%s\n----------------------\n", info.uri, info.data, response));
	
      }
	}
}
