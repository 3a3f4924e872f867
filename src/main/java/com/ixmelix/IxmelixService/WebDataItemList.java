/*
 * A list of web data items with lookup by numeric ID or by a device's identifier string, JSON
 * reading and writing through each item's own load and save, and a case-insensitive sort on each
 * item's display name. The static sort picks the name field by the runtime type of each element,
 * which lets WebDataItemReferenceList reuse the same ordering.
 */
package com.ixmelix.IxmelixService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDataItemList<T extends WebDataItem> extends ArrayList<T>{

    private static final long serialVersionUID = 1L; 

    /**
     * Factory that load calls to make a fresh item for each JSON element.
     */
    public interface ItemCreator {
        WebDataItem invoke();
    }

    /**
     * Linear scan that returns the first item whose ID equals id, or null when none matches.
     */
    public T find(int id)
    {
        for (T wdi : this) {
            if (id == wdi.ID)
                return wdi;
        }
        return null;
    }

    /**
     * Matching ignores case, so "ABC" finds "abc". Every element must be a Device or the cast
     * throws ClassCastException, and a null argument throws NullPointerException.
     */
    public T findDeviceByiid(String deviceIxmelixID)
    {
       for (T wdi : this){
           if (deviceIxmelixID.compareToIgnoreCase(((Device)wdi).ixmelixID)==0)
               return wdi;
       }
       return null; 
    }

    /**
     * Clears the list first, then for each JSON object asks the creator for a new item and lets
     * that item read its own fields.
     */
    public void load(JSONArray jArray, ItemCreator ic) 
            throws JSONException
    {
        clear();
        for (int i = 0; i < jArray.length(); i++)
        {
            JSONObject jObj = jArray.getJSONObject(i);
            WebDataItem wdi = ic.invoke();
            wdi.load(jObj);
        }
    }

    /**
     * The output keeps the list's order, with one object per item as built by that item's save.
     */
    public JSONArray save() 
    {
        JSONArray jArray = new JSONArray();
        for (T wdi : this)
        {
            JSONObject jObj = wdi.save();
            jArray.put(jObj);
        }
        return jArray;
    }

    public void sort() {
        sort(this);
    }

    /**
     * An element of a type not listed counts as an empty name and sorts before named ones, and a
     * null on either side compares equal. Example: a Room named "kitchen" against a Device named
     * "Lamp" gives a negative result, so the room comes first.
     */
    public static void sort(List <?>l) {
        Collections.sort(l, new Comparator<Object>() {
            @Override
            public int compare(Object left, Object right) {
                int ret = 0;
                if (left!=null && right!=null) {
                    String l1 = "";
                    String l2 = "";
                    if (left instanceof Device)
                        l1 = ((Device)left).deviceName;
                    else if (left instanceof SceneDevice)
                        l1 = ((SceneDevice)left).device.deviceName;
                    else if (left instanceof Camera) 
                        l1 = ((Camera)left).cameraName;
                    else if (left instanceof Scene) 
                        l1 = ((Scene)left).sceneName;
                    else if (left instanceof Room)
                        l1 = ((Room)left).roomName;
                    else if (left instanceof MediaSetting) 
                        l1 = ((MediaSetting)left).mediaName;
                    else if (left instanceof MediaPreset) 
                        l1 = ((MediaPreset)left).presetName;

                    if (right instanceof Device) 
                        l2 = ((Device)right).deviceName;
                    else if (right instanceof SceneDevice)
                        l2 = ((SceneDevice)right).device.deviceName;
                    else if (right instanceof Camera)
                        l2 = ((Camera)right).cameraName;
                    else if (right instanceof Scene) 
                        l2 = ((Scene)right).sceneName;
                    else if (right instanceof Room)
                        l2 = ((Room)right).roomName;
                    else if (right instanceof MediaSetting) 
                        l2 = ((MediaSetting)right).mediaName;
                    else if (right instanceof MediaPreset) 
                        l2 =((MediaPreset)right).presetName;

                    ret = l1.compareToIgnoreCase(l2);
                }
                return ret;
            }
        });
    }
}
