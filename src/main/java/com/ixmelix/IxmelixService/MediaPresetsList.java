/*
 * Holds the presets of one media setting and syncs them with the web service's v2 hub API.
 * loadFromCloud records mediaSettingID, fetches the preset array over GET and rebuilds the list
 * through load; deleteFromCloud and saveToCloud put that stored ID in their URLs, so it must be
 * set first. The cloud methods share one WebMethodAdapter, built lazily. The other helpers look
 * presets up by hubIndex, sort by it, and pick the lowest unused hubIndex among ten slots.
 */
package com.ixmelix.IxmelixService;

import com.ixmelix.Const;
import com.ixmelix.ErrorCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPresetsList extends WebDataItemList<MediaPreset>
{
	/**
	 * Media setting whose presets this list holds; loadFromCloud sets it, and every preset URL
	 * uses it.
	 */
	public int mediaSettingID;
	
	/**
	 * Passed to each MediaPreset created by load; stays null with the no-argument constructor.
	 */
	private House house;
	
	public MediaPresetsList()
	{
	}
	
	public MediaPresetsList(House h)
	{
		house = h;
	}
	
	/**
	 * Appends to the list without clearing it first; if "PresetList" is absent, nothing is added.
	 */
	public void load(JSONObject data) throws JSONException
    {
		JSONArray arr = null;
		
        if (data.has("PresetList"))
        {
        	arr = data.getJSONArray("PresetList");
        }

    	int count = arr != null ? arr.length() : 0;	
        for (int i = 0; i < count; i++)
        {
            JSONObject mediaSettingObj = arr.getJSONObject(i);
            
            MediaPreset mp = new MediaPreset(house);
            
            mp.load(mediaSettingObj);
            
            add(mp);
        }
    }

    /**
     * Serialises every preset in list order into a JSON array, one object per preset from its own
     * save.
     */
    public JSONArray save()
    {
    	JSONArray arr = new JSONArray();
    	
        for (int i = 0; i < this.size(); i++)
        {
        	MediaPreset ms = get(i);
        	
            JSONObject obj = ms.save();
            
            arr.put(obj);
        }

        return arr;
    }

    /**
     * Created on the first cloud call and kept afterwards. Whichever method runs first therefore
     * decides which request method is overridden, and the override keeps that first call's header
     * map.
     */
    private WebMethodAdapter webAdaptor;
    
    public ErrorCode loadFromCloud(House house, int mediaSettingID) throws JSONException, IOException
    {
    	ErrorCode err = ErrorCode.None;
    	
    	this.mediaSettingID = mediaSettingID;
    	
        String baseURL = Const.getWebServiceURL();
        final String baseURI = "api/v2/";
        
        String uri = baseURL + baseURI + "hubs/" + house.ixmelixHubID + "/" + "media_settings/" + String.valueOf(mediaSettingID) + "/presets?properties=all";
        
    	TreeMap<String, String> headerParams = new TreeMap<String, String>();
        headerParams.put("Authentication", Const.getV2ApiKey());
        
        if (this.webAdaptor == null)
            this.webAdaptor = new WebMethodAdapter()
            {
                @Override
                protected String getRequest(String uri, Credentials credentials, TreeMap<String, String> paramsURI, TreeMap<String, String> paramsRequestHeader) throws JSONException, IOException
                {
                    // Ignores the URI parameters passed in and sends the captured header map,
                    // which holds the v2 API key.
                    return super.getRequest(uri, credentials, null, headerParams);
                }
            };
		
        try
		{
            String response = this.webAdaptor.getRequest(uri, house.credentials, null, headerParams);
            
	        JSONObject jsonObj = new JSONObject(response);
	        
	        // The list is emptied only after the body parses as JSON, so a failed request or an
	        // unparseable body leaves the previous presets in place. Removal runs from the end so
	        // indices stay valid.
	        for (int i = size(); i > 0; i--)
	    		remove(i-1);
    		
	        load(jsonObj);
		}
		catch (JSONException ex)
		{
			// Both failure kinds are reported as InvalidRequest rather than thrown.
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
        
        String uri = baseURL + baseURI + "hubs/" + house.ixmelixHubID + "/" + "media_settings/" + String.valueOf(mediaSettingID) + "/presets";
        
        TreeMap<String, String> headerParams = new TreeMap<String, String>();
        headerParams.put("Authentication", Const.getV2ApiKey());
        
        if (this.webAdaptor == null)
            this.webAdaptor = new WebMethodAdapter()
            {
                @Override
                protected String deleteRequest(String uri, TreeMap<String, String> paramsRequestHeader, Credentials credentials) throws JSONException, IOException
                {
                    return super.deleteRequest(uri, headerParams, credentials);
                }
            };
		
    	// Walks from the last preset to the first and sends one DELETE per preset ID, removing a
    	// preset only after its request returns. An exception from deleteRequest propagates and
    	// leaves that preset and all earlier ones in the list.
    	for (int i = size(); i > 0; i--)
    	{
    		MediaPreset mp = get(i-1);
    		
    		String itemUri = uri + "/" + String.valueOf(mp.ID);
    		
            webAdaptor.deleteRequest(itemUri, headerParams, house.credentials);
            
            remove(i-1);
    	}    	

        return err;
    }    
    
    public ErrorCode saveToCloud(House house) throws JSONException, IOException
    {
    	ErrorCode err = ErrorCode.None;
    	
        String baseURL = Const.getWebServiceURL();
        final String baseURI = "api/v2/";
        
        String url = baseURL + baseURI + "hubs/" + house.ixmelixHubID + "/" + "media_settings/" + String.valueOf(mediaSettingID) + "/presets?properties=all";
        
        JSONObject jsonObjActionList = new JSONObject();
        
        TreeMap<String, String> headerParams = new TreeMap<String, String>();
        headerParams.put("Authentication", Const.getV2ApiKey());
        
        JSONArray arr = save();
        
        jsonObjActionList.put("PresetList", arr);
        
        return err;
    }
    
    /**
     * Returns the first preset whose hubIndex equals index, or null when none matches; the
     * comparison is the same as in getMediaPresetByChannel.
     */
    public MediaPreset getMediaPreset(int index)
    {
        MediaPreset mediaSetting = null;

        int count = this.size();
        for (int i = 0; i < count; i++)
        {
        	MediaPreset mp = get(i);
        	
            if (mp.hubIndex == index)
            {
                mediaSetting = mp;
                break;
            }
        }
    
        return mediaSetting;
    }

    public MediaPreset getMediaPresetByChannel(int channel)
    {
        MediaPreset mp = null;
    	
    	int count = this.size();
    	for (int i = 0; i < count; i++)
    	{
    		MediaPreset item = get(i);    		

    		if (channel == item.hubIndex)
    		{
    			mp = item;
    			break;
    		}
    	}

        return mp;
    }

    /**
     * Finds the lowest hubIndex from 0 to 9 that no preset uses, or returns -1 when the list
     * already holds ten or more presets.
     */
    public int getNextFreeChannel()
    {
    	int channel = -1;
    	
    	int listCount = this.size();
    	if (listCount < 10)
    	{
    		if (listCount == 0)
    		{
    			channel = 0;
    		}
    		else
    		{
    			// Ten slots are first filled with 10, which is outside 0 to 9 and sorts after
    			// every used channel. The first slots are then overwritten with the presets'
    			// hubIndex values.
    			int[] channels = new int[10];
    			
    			final int DefaultInvalidChannelValue = 10;
    			
    			for (int i = 0; i < 10; i++)
    			{
    				channels[i] = DefaultInvalidChannelValue;
    			}
    			
    			for (int i = 0; i < listCount; i++)
    			{
    				MediaPreset p = get(i);    				
    				channels[i] = p.hubIndex;
    			}
    			
    			// After sorting, the first slot whose value differs from its position is the gap.
    			// Example: values 3, 0, 1 sort to 0, 1, 3, 10, ..., slot 2 holds 3, and 2 is
    			// returned; values 0, 1 give 0, 1, 10, ... and also return 2.
    			bubbleSort(channels);
    			
    			for (int c = 0, count = channels.length; c < count; c++)
    			{
    				if (channels[c] != c || channels[c] == DefaultInvalidChannelValue)
    				{
    					channel = c;
    					
    					break;
    				}
    			}
    		}
    	}
    	
    	return channel;
    }
    
    /**
     * Sorts this list in place by ascending hubIndex; Collections.sort is stable, so presets with
     * equal hubIndex keep their order.
     */
    public void sortByChannel()
    {
    	if(!isEmpty())
    	{
    		Collections.sort(this, new Comparator<MediaPreset>()
    		{
    			public int compare(MediaPreset lhs, MediaPreset rhs)
    			{
    				return lhs.hubIndex > rhs.hubIndex ? 1:(lhs.hubIndex < rhs.hubIndex ? -1:0);
    			}
    		});
    	}
    }
    
    /**
     * Sorts this list as a side effect, then appends its presets to the caller's list. Returns
     * that list's total size, which includes anything it already held; a null list gives 0 and
     * leaves this list unsorted.
     */
    public int getSortedListByChannel(ArrayList<MediaPreset> list)
    {
    	int size = 0;
    	
    	if (list != null)
    	{
    		sortByChannel();
    		
    		for (int j = 0, count = this.size(); j < count; j++)
    		{
    			MediaPreset mp = get(j);
    			
    			list.add(mp);
    		}
    		
    		size = list.size();
    	}
    	
    	return size;
    }    
    
    /**
     * Sorts ascending in place by adjacent swaps; each outer pass moves the largest remaining
     * value to the end.
     */
    private static void bubbleSort(int[] arr)
    {
        int left = 0;
        int right = arr.length - 1;
               
        for (int i = right; i > left; i--)
        {
            for (int j = left; j < i; j++)
            {
                if (arr[j] > arr[j+1])
                    swap(arr, j, j + 1);
            }
        }
    }

    private static void swap(int[] arr, int left, int right)
    {
        int temp = arr[left];
        arr[left] = arr[right];
        arr[right] = temp;
    }
        
    
}
