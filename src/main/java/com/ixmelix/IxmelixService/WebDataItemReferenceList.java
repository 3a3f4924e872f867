/*
 * Holds references to items owned by a WebDataItemList and stores them in JSON only as objects
 * mapping the key field to each item's ID. load resolves those IDs against the owning list, and
 * save writes them back out.
 */
package com.ixmelix.IxmelixService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDataItemReferenceList<T extends WebDataItem> extends ArrayList<T>{

    private static final long serialVersionUID = 1L;
    final private String key;

    public WebDataItemReferenceList(String key)
    {
        this.key = key;
    }


    public void load(JSONArray jArray, WebDataItemList<T> wdiList) 
            throws JSONException
    {
        this.clear();
        for (int i = 0; i < jArray.length(); i++)
        {
            JSONObject jObj = jArray.getJSONObject(i);
            // IDs with no match in wdiList are dropped silently, so the loaded list can be shorter
            // than the array.
            int ID = jObj.getInt(key);
            T wdi = wdiList.find(ID);
            if (wdi != null)
                this.add(wdi);
        }
    }

    public JSONArray save() 
    {
        JSONArray jArray = new JSONArray();
        for (T wdi : this)
        {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put(key, wdi.ID);
                jArray.put(jObj);
            }   catch (JSONException e){
            }
        }
        return jArray;
    }

    /**
     * Copies the references into a new list, so both lists share the same item objects.
     */
    public WebDataItemList<T> toWebDataItemList() {
        WebDataItemList<T> wdiList = new WebDataItemList<T>();
        for (T wdi : this) 
            wdiList.add(wdi);
        return wdiList;
    }

    public void sort() {
        WebDataItemList.sort(this);
    }
}
