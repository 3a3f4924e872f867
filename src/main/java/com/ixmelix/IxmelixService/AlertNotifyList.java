/*
 * Holds alert recipients as plain strings and converts them to and from the service's JSON array
 * of objects. load replaces the contents with each entry's NotifyTo value. save emits one object
 * per entry, holding NotifyTo and a ContactType derived from whether the entry contains '@'.
 */
package com.ixmelix.IxmelixService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertNotifyList extends ArrayList<String>
{
    private static final long serialVersionUID = 1L;

    public AlertNotifyList()
    {
    }

    public void load(JSONArray obj)
        throws JSONException
    {
        clear();
        for (int i = 0; i < obj.length(); i++)
        {
            JSONObject entry = obj.getJSONObject(i);
            String s = entry.getString("NotifyTo");
            add(s);
        }
    }

    public JSONArray save()
    {
        JSONArray obj = new JSONArray();
        for (String item : this)
        {
            // An entry whose JSON building throws is left out of the result instead of failing the
            // whole save.
            try
            {
                int index = item.indexOf('@');
                // contact type: 1 = e-mail address, 2 = SMS number
                int contactType = (index >= 0) ? 1 : 2;
                JSONObject entry = new JSONObject();
                entry.put("NotifyTo", item);
                entry.put("ContactType", contactType);
                obj.put(entry);
            } catch (JSONException e)
            {
            }
            catch(Exception e)
            {
            }
        }
        return obj;
    }
}
