/*
 * Represents a device's notification alert that is read from and written to the web service as
 * JSON, with recipients held in an AlertNotifyList of e-mail addresses and SMS numbers. load fills
 * the fields from a server object and save produces the full object. The onCreate, onUpdate and
 * onDelete hooks each fill a WebMethodInfo with an endpoint suffix and a payload, and onResponse
 * takes the returned ID back. Recipients are told apart only by whether they contain '@'. The
 * static validators check comma-separated recipient strings, and addRecipients normalises such
 * strings and appends them.
 */
package com.ixmelix.IxmelixService;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ixmelix.util.CommonUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends WebDataItem
{
    /**
     * Owning device; its credentials are passed to the base class, and its ID and house ID go into
     * every payload built here.
     */
    public final Device device;
    public String alertBody;
    public String alertName;
    public String alertSubject;
    public String deviceState;
    public boolean pnsEnabled;

    /**
     * Final, so load clears and refills this list rather than replacing it.
     */
    public final AlertNotifyList notifyList;

    public Alert(Device device)
    {
        super(device.credentials);
        alertBody = "";
        alertName = "";
        alertSubject = "";
        deviceState = "";
        pnsEnabled = false;
        notifyList = new AlertNotifyList();
        this.device = device;
    }

    public void load(JSONObject obj)
        throws JSONException
    {
        // A missing AlertID, AlertBody, AlertName, AlertSubject or DeviceState makes getInt or
        // getString throw JSONException, possibly after earlier fields were already assigned.
        ID = obj.getInt("AlertID");
        alertBody = obj.getString("AlertBody");
        alertName = obj.getString("AlertName");
        alertSubject = obj.getString("AlertSubject");
        deviceState = obj.getString("DeviceState");
        // PNSEnabled is optional; when it is absent the current value is kept.
        if (obj.has("PNSEnabled")) pnsEnabled = obj.getBoolean("PNSEnabled");

        // Cleared before the null check, so a null or missing NotifyList leaves the list empty
        // rather than stale.
        notifyList.clear();
        if (!obj.isNull("NotifyList"))
        {
            JSONArray list = obj.getJSONArray("NotifyList");
            notifyList.load(list);
        }
    }

    public JSONObject save()
    {
        TreeMap<String, Object> obj = new TreeMap<String, Object>();
        obj.put("AlertID", ID);
        obj.put("HouseID", device.house.ID);
        obj.put("DeviceID", device.ID);
        obj.put("AlertBody", alertBody);
        obj.put("AlertName", alertName);
        obj.put("AlertSubject", alertSubject);
        obj.put("DeviceState", deviceState);
        obj.put("PNSEnabled", pnsEnabled);
        obj.put("NotifyList", notifyList.save());
        return new JSONObject(obj);
    }
    
    public void delete() 
    		throws JSONException, IOException
    {
    		// If the server delete throws, the alert stays in device.alerts.
    		super.delete();
    		device.alerts.remove(this);
    }

    protected void onCreate(WebMethodInfo info)
    {
        TreeMap<String, Object> data = new TreeMap<String, Object>();
        data.put("HouseID", device.house.ID);
        data.put("DeviceID", device.ID);
        
        // Truncation writes back into the fields, so the object keeps the 150-character body and
        // 40-character subject that were sent; for example, a 200-character body is cut to its
        // first 150 characters.
        if(alertBody.length() > 150) {
            alertBody = alertBody.substring(0, 150);
        }

        if(alertSubject.length() > 40) {
            alertSubject = alertSubject.substring(0, 40);
        }
        
        data.put("AlertBody", alertBody);
        data.put("AlertName", alertName);
        data.put("AlertSubject", alertSubject);
        data.put("DeviceState", deviceState);
        data.put("PNSEnabled", pnsEnabled);
        data.put("NotifyList", notifyList.save());

        // Appends the endpoint name to the base URI already held in info.
        info.uri += "AddAlert";
        info.data = new JSONObject(data);
    }
    
    protected void onUpdate(WebMethodInfo info)
    {
    		TreeMap<String, Object> data = new TreeMap<String, Object>();
        // Same payload as creation plus AlertID, so the server can identify the existing alert;
        // the same truncation limits apply.
        data.put("AlertID", ID);
        data.put("HouseID", device.house.ID);
        data.put("DeviceID", device.ID);
        
        if(alertBody.length() > 150) {
            alertBody = alertBody.substring(0, 150);
        }

        if(alertSubject.length() > 40) {
            alertSubject = alertSubject.substring(0, 40);
        }
        
        data.put("AlertBody", alertBody);
        data.put("AlertName", alertName);
        data.put("AlertSubject", alertSubject);
        data.put("DeviceState", deviceState);
        data.put("PNSEnabled", pnsEnabled);
        data.put("NotifyList", notifyList.save());

        info.uri += "ModifyAlert";
        info.data = new JSONObject(data);
    }
    
    protected void onDelete(WebMethodInfo info)
    {
    		TreeMap<String, Object> data = new TreeMap<String, Object>();
        // Only identifiers are sent; the alert's content is not needed to delete it.
        data.put("AlertID", ID);
        data.put("HouseID", device.house.ID);
        data.put("DeviceID", device.ID);	

        info.uri += "DeleteAlert";
        info.data = new JSONObject(data);
    }

    /**
     * A failure keeps ID at its previous value and goes on to the caller.
     */
    protected void onResponse(String data) throws JSONException, IOException
    {
    		try {
            ID = parseIDResponse(data);
    		}
    		catch(IOException ex) {
    			ex.printStackTrace();
    			throw ex;
    		}
    		catch(JSONException ex) {
    			ex.printStackTrace();
    			throw ex;
    		}
    }
    
    protected static int parseIDResponse(String data)
    		throws JSONException, IOException
    {
    		JSONObject obj = new JSONObject(data);
    		int ID = obj.getInt("ID");
    		int success = obj.getInt("success");
    		// Only the pair ID 0 and success 0 counts as a failure, which is reported as an
    		// IOException carrying the server's error text; ID 0 with success 1 returns 0.
    		if (ID == 0 && success == 0) {
    			String error = obj.getString("error");
    			throw new IOException(error);
    		}
    		return ID;
    }
    
    /**
     * Joins entries containing '@' with commas in list order, giving an empty string when there
     * are none.
     */
    public String getEmailAddresses() {
    		String list = "";
    		
    		if(notifyList.size() > 0) {
        		for(int i=0; i<notifyList.size(); i++) {
        			String addr = notifyList.get(i);
        			if(addr.contains("@")) {
        				if(list.length()>0) {
        					list += ("," + addr);
        				}
        				else
        					list = addr;
        			}
        		}
    		}
    		
    		return list;
    }

    /**
     * Complement of getEmailAddresses: every entry without '@' is treated as an SMS number.
     */
    public String getSmsNumbers() {
    		String list = "";
    		
    		if(notifyList.size() > 0) {
        		for(int i=0; i<notifyList.size(); i++) {
        			String addr = notifyList.get(i);
        			if(!addr.contains("@")) {
        				if(list.length() > 0) {
        					list += ("," + addr);
        				}
        				else {
        					list = addr;
        				}
        			}	
        		}
    		}
    		
    		return list;
    }
    
    public void addRecipients(String as) {
    		if(as != null) {
        		// Each comma-separated token containing '@' is stored trimmed as an e-mail
        		// address; other tokens are reduced to digits, '+', '[' and ']' and given a
        		// leading '+'.
        		String[] str = as.split(",");
        		for(String r : str) {
        			if(r.contains("@")) {
        				notifyList.add(r.trim());
        			}
        			else {
        				String sms = r.trim().replaceAll("[^0-9\\+\\[\\]]", "");
        				
        				// see if we need to add country code
        				String countryCode = "1";
        				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        				try {
        					// Country calling code for the default locale's region, falling back
        					// to 1 if the lookup throws. With a US locale, ' (555) 123-4567'
        					// strips to '5551234567', which lacks the '1' prefix, so
        					// '+15551234567' is stored; '15551234567' only gains the '+'.
        					countryCode = String.valueOf(phoneUtil.getCountryCodeForRegion(Locale.getDefault().getCountry()));
        				}
        				catch (Exception e) {
        					// just use defaults
        				}
        				
        				if(!sms.startsWith(countryCode) && !sms.startsWith("+")) {
        					notifyList.add("+" + countryCode + sms);
        				}
        				else if(!sms.startsWith("+")) {
        					notifyList.add("+" + sms);
        				}
        				else {
        					notifyList.add(sms);
        				}
        			}
        		}
    		}
    }
  
    /**
     * Returns true for null or blank input; otherwise every trimmed comma-separated token must
     * match the address pattern, and the first mismatch returns false.
     */
    public static boolean validateEmailRecipients(String as) {
    		boolean result = false;
    		
    		if(as != null && as.trim().length() > 0) {
        		String[] str = as.split(",");
        		for(String e : str) {
        			String ePattern = "^\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$"; 
        			Pattern p = Pattern.compile(ePattern, Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(e.trim());
                if(!m.find())
                		return result;
        		}
    		}
    		
    		result = true;
    		return result;
    }
    
    public static boolean validateSMSRecipients(String as) {
    		// Uses the stricter full-validity check.
    		return validateSMSRecipients(as, true);
    }
    
    /**
     * Returns the first failing token, untrimmed, or null when all tokens pass or the input is
     * null or blank. With checklength a token must be a valid number; without it, a leading '+' or
     * a possible number is enough.
     */
    public static String validateSMSRecipientsWithError(String as, boolean checklength) {
    		if(as != null && as.trim().length() > 0) {
        		String[] str = as.split(",");
        		for(String aStr : str) {
        			if(checklength) {
        				if (!CommonUtils.isValidPhoneNumber(aStr))
                    return aStr;
        			}
        			else {
        			   if ((aStr.startsWith("+") || CommonUtils.isPossiblePhoneNumber(aStr)) == false)
        				   return aStr;
        			}
        		 }
      		}
    		return null;
    }
    
    /**
     * Returns true for null or blank input, otherwise false at the first token that fails the
     * check selected by checklength.
     */
    public static boolean validateSMSRecipients(String as, boolean checklength) {
    		boolean result = false;
    		
    		if(as != null && as.trim().length() > 0) {
        		String[] str = as.split(",");
        		for(String aStr : str) {
        			if(checklength) {
        				if(!CommonUtils.isValidPhoneNumber(aStr))
        					return result;
        			}
        			else {
        			if(CommonUtils.isPossiblePhoneNumber(aStr) == false || aStr.startsWith("+"))
        				return result;
        			}
        		 }
      		}
    		
    		result = true;
    		return result;
    }
    
}
