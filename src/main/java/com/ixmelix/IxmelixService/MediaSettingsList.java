/*
 * Keeps a hub's media settings and syncs them with the v2 media_settings endpoint. loadFromCloud
 * stores the house, fetches the setting array over GET and rebuilds the list through load, which
 * gives each new MediaSetting that house. deleteFromCloud deletes each setting by its ID. The
 * cloud methods share one lazily built WebMethodAdapter, and getMediaSetting picks an entry by
 * type.
 */
package com.ixmelix.IxmelixService;

import com.ixmelix.Const;
import com.ixmelix.ErrorCode;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaSettingsList extends WebDataItemList<MediaSetting>
{

	/**
	 * Set by each cloud method and passed to the MediaSetting objects built in load; null until
	 * one of those methods runs.
	 */
	private House house;

	private WebMethodAdapter webAdaptor;

	public MediaSettingsList()
	{
	}

	/**
	 * Appends one MediaSetting per element of MediaSettingList without clearing the list first.
	 */
	public void load(JSONObject data) throws JSONException
	{
		JSONArray arr = null;

		if (data.has("MediaSettingList"))
		{
			arr = data.getJSONArray("MediaSettingList");
		}

		int count = arr.length();
		for (int i = 0; i < count; i++)
		{
			JSONObject mediaSettingObj = arr.getJSONObject(i);

			MediaSetting ms = new MediaSetting(house);

			ms.load(mediaSettingObj);

			add(ms);
		}
	}

	/**
	 * Serialises each setting in list order.
	 */
	public JSONArray save()
	{
		JSONArray arr = new JSONArray();

		for (int i = 0; i < this.size(); i++)
		{
			MediaSetting ms = get(i);

			JSONObject obj = ms.save();

			arr.put(obj);
		}

		return arr;
	}

	public void parseIDList(String response) throws JSONException, IOException
	{

	}

	public ErrorCode loadFromCloud(House house) throws JSONException, IOException
	{
		ErrorCode err = ErrorCode.None;

		String baseURL = Const.getWebServiceURL();
		final String baseURI = "api/v2/";

		String uri = baseURL + baseURI + "hubs/" + house.ixmelixHubID + "/" + "media_settings";

		this.house = house;
		
		TreeMap<String, String> headerParams = new TreeMap<String, String>();
		headerParams.put("Authentication", Const.getV2ApiKey());

		// Built on the first cloud call and then reused; whichever method runs first decides which
		// request method is overridden.
		if (this.webAdaptor == null)
		{
			this.webAdaptor = new WebMethodAdapter()
			{
				@Override
				protected String getRequest(String uri, Credentials credentials, TreeMap<String, String> paramsURI, TreeMap<String, String> paramsRequestHeader) throws JSONException, IOException
				{
					// Passes its arguments through unchanged.
					return super.getRequest(uri, credentials, paramsURI, paramsRequestHeader);
				}
			};
		}

		try
		{
			String response = this.webAdaptor.getRequest(uri, house.credentials, null, headerParams);

			JSONObject jsonObj = new JSONObject(response);

			// Checks for the MediaSettingList key before anything is removed. A response without
			// it throws JSONException, which leaves the list unchanged and returns InvalidRequest.
			jsonObj.getJSONArray("MediaSettingList");

			// Removes from the end so the remaining indices stay valid.
			for (int i = size(); i > 0; i--)
				remove(i - 1);

			load(jsonObj);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();

			err = ErrorCode.InvalidRequest;
		}
		catch (IOException e)
		{
			e.printStackTrace();

			err = ErrorCode.InvalidRequest;
		}

		return err;
	}

	public ErrorCode deleteFromCloud(House house) throws JSONException, IOException
	{
		ErrorCode err = ErrorCode.None;

		String baseURL = Const.getWebServiceURL();
		final String baseURI = "api/v2/";

		String uri = baseURL + baseURI + "hubs/" + house.ixmelixHubID + "/" + "media_settings";

		this.house = house;
		
		TreeMap<String, String> headerParams = new TreeMap<String, String>();
		headerParams.put("Authentication", Const.getV2ApiKey());

		if (this.webAdaptor == null)
			this.webAdaptor = new WebMethodAdapter()
			{
				@Override
				protected String deleteRequest(String uri, TreeMap<String, String> paramsRequestHeader, Credentials credentials) throws JSONException, IOException
				{
					// Replaces the caller's header map with the one captured in the call that
					// created the adapter.
					return super.deleteRequest(uri, headerParams, credentials);
				}
			};

		// Deletes settings from last to first, one DELETE per ID, and removes each only after its
		// request returns. An exception propagates and leaves the rest in the list.
		for (int i = size(); i > 0; i--)
		{
			MediaSetting ms = get(i - 1);

			String itemUri = uri + "/" + String.valueOf(ms.ID);

			webAdaptor.deleteRequest(itemUri, headerParams, house.credentials);

			remove(i - 1);
		}

		return err;
	}

	public ErrorCode saveToCloud(House house) throws JSONException, IOException
	{
		ErrorCode err = ErrorCode.None;

		String baseURL = Const.getWebServiceURL();
		final String baseURI = "api/v2/";

		String url = baseURL + baseURI + "hubs/" + house.ixmelixHubID + "/" + "media_settings";

		this.house = house;
		
		JSONObject jsonObjActionList = new JSONObject();

		TreeMap<String, String> headerParams = new TreeMap<String, String>();
		headerParams.put("Authentication", Const.getV2ApiKey());

		JSONArray arr = save();

		jsonObjActionList.put("MediaSettingList", arr);

		return err;
	}

	/**
	 * Returns the first setting with the given type, or null when none matches.
	 */
	public MediaSetting getMediaSetting(int type)
	{
		MediaSetting mediaSetting = null;

		for (int i = 0; i < this.size(); i++)
		{
			MediaSetting ms = get(i);

			if (ms.type == type)
			{
				mediaSetting = ms;

				break;
			}
		}

		return mediaSetting;
	}
}
