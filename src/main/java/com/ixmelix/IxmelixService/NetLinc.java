/*
 * Reads hub information for an account from the web service's NetLinc endpoints. getInfo and
 * getUserInfo each point the shared Const.BASE_URL at the current web service URL and issue an
 * inherited getRequest with the account's credentials. They then map the returned JSON array into
 * HubInfo objects. The WebDataItem create, update, delete and serialisation hooks do nothing here.
 */
package com.ixmelix.IxmelixService;

import android.util.Log;

import com.ixmelix.Const;
import com.ixmelix.HubInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetLinc extends WebDataItem
{
	public final Account account;
	
	public NetLinc(Account account)
	{
		// account must be non-null; its credentials go to the base class.
		super(account.credentials);
		
		this.account = account;
	}

	@Override
	protected void onCreate(WebMethodInfo info)
	{
	}

	@Override
	protected void onUpdate(WebMethodInfo info)
	{
	}

	@Override
	protected void onDelete(WebMethodInfo info)
	{
	}

	@Override
	public void load(JSONObject data) throws JSONException
	{
	}

	@Override
	public JSONObject save()
	{
		return null;
	}

	@Override
	protected void onResponse(String response)
	{
	}
	
	public List<HubInfo> getInfo()
	{
		// Overwrites the static base URL, which MediaSetting's hooks also use to build their URIs.
		Const.BASE_URL = Const.getWebServiceURL();
		
		String uri;
		
		uri = Const.BASE_URL + "api-usr/NetLincService/GetInfo";
		
    	List<HubInfo> results = new ArrayList<HubInfo>();
		try
		{
			String result = getRequest(uri, this.account.credentials);
			
			Log.d("getInfo", result);
			
    		JSONArray hubs = new JSONArray(result);
    		
    		for (int i = 0; i < hubs.length(); i++)
    		{
    			JSONObject obj = hubs.getJSONObject(i);

    			HubInfo hub = new HubInfo();
    			
    			hub.remote_port = obj.getInt("remote_port");
    			hub.local_ip = obj.getString("local_ip");
    			hub.houseID = obj.getInt("HouseID");
    			hub.ixmelixID = obj.getString("IxmelixID");
    			// Colons are stripped, so AA:BB becomes AABB; getUserInfo keeps the address as
    			// received.
    			hub.macAddress = obj.getString("MacAddress").replace(":", "");
    			hub.local_port = obj.getInt("local_port");
    			hub.remote_ip = obj.getString("remote_ip");
    			
    			// UnitType is optional, and only a case-insensitive HUB2 sets isHub2; the other
    			// optional fields are copied only when present.
    			if(obj.has("UnitType"))
    			{
    				if("HUB2".equalsIgnoreCase(obj.getString("UnitType")))
    				{
    					hub.isHub2 = true;
    				}
    			}
    			if(obj.has("Firmware"))
    				hub.firmware = obj.getString("Firmware");
    			if(obj.has("Gateway"))
    				hub.gateway = obj.getString("Gateway");
    			if(obj.has("PLMFW"))
    				hub.plm = obj.getString("PLMFW");
    			if(obj.has("SubnetMask"))
    				hub.mask = obj.getString("SubnetMask");
    			results.add(hub);
    		}
		}
		catch (JSONException e)
		{
			// On a parse or request failure, the hubs parsed before it are still returned,
			// possibly as an empty list.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return results;
	}
	
	public HubInfo getUserInfo()
	{
		Const.BASE_URL = Const.getWebServiceURL();
		
		String uri;
		
		uri = Const.BASE_URL + "api-usr/NetlincService/GetuserResInfo";
		
		// Stays null when the array is empty or the request or parsing fails; only the first
		// element is read.
		HubInfo results = null;
		try
		{
			String result = getRequest(uri, this.account.credentials);
			
			Log.d("getUserInfo", result);
			
    		JSONArray hubs = new JSONArray(result);
    		
    		if (hubs.length() > 0)
    		{
    			JSONObject obj = hubs.getJSONObject(0);
    			
    			HubInfo hub = new HubInfo();
    			
    			hub.remote_port = obj.getInt("remote_port");
    			hub.local_ip = obj.getString("local_ip");
    			hub.houseID = obj.getInt("HouseID");
    			hub.ixmelixID = obj.getString("IxmelixID");
    			hub.macAddress = obj.getString("MacAddress");
    			hub.local_port = obj.getInt("local_port");
    			hub.remote_ip = obj.getString("remote_ip");
    			
    			results = hub;
    		}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return results;
	}	
}
