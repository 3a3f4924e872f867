/*
 * Keeps the signed-in user's account as one process-wide instance and talks to the web service
 * through the request helpers inherited from WebMethodAdapter. load() pulls the house IDs, the
 * preferred SMS contact, the customer info and each house's config from the server, and builds one
 * House per ID. load(JSONObject) and save() move the same house list and defaultSMS to and from
 * local settings JSON. load() refuses to run without credentials, and the other calls that read
 * credentials fields assume they are already set. Every request first refreshes the shared
 * Const.BASE_URL from Const.getWebServiceURL(), and a hub-ID lookup that misses reloads local
 * settings through TheApp before giving up.
 */
package com.ixmelix.IxmelixService;

import android.util.Log;

import com.ixmelix.Const;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.util.TimeDiffLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////
//
//  CLASS
//      Account
//
//  DESCRIPTION
//      This is the account class that contains all the houses that the
//      user has access to.
//
////////////////////////////////////////////////////////////////////////////////

public class Account  extends WebMethodAdapter
 {

  public final String TAG = "Account";

  /**
   * Created eagerly, and the constructor is private, so getInstance() is the only way in and all
   * callers share one house list and one set of credentials.
   */
  private static Account instance = new Account();

  public Credentials credentials;
  public CustomerInfo customerInfo;
  /**
   * Set when the first GetCustomerInfo request or its address parsing fails during load(); while
   * set, load() skips the second request for the name and contact fields.
   */
  private boolean bCustomerInfoFailed;

  /**
   * Final, so it is only ever cleared and refilled, never reassigned; its order is the order
   * houses were added, which findHouse relies on when it falls back to the first house.
   */
  public final ArrayList<House> houses;
  public boolean keepLoggedIn;
  /**
   * Holds the NotifyTo value read from the preferred-contact list; starts empty and is sent back
   * to the server by setPreferredContact().
   */
  public String defaultSMS;

  private Account() {
    credentials = null;
    customerInfo = null;
    bCustomerInfoFailed = false;
    houses = new ArrayList<House>();
    keepLoggedIn = false;
    defaultSMS = "";
  }

  public static Account getInstance() {
    return instance;
  }

  // --------------------------------------------------------------------------------
  public House addHouse() {
    // Always appends a new, empty House bound to this account; the caller fills it, as load() does
    // with house.load(data).
    final House house = new House(this);
    houses.add(house);
    return house;
  }

  // --------------------------------------------------------------------------------
  public House addHouse(String hubIID) {
    // Returns the house that getHouse finds for this hub ID, which may reload local settings first
    // and matches a null or empty ID to the first house; only when nothing is found is a fresh
    // House appended.
    final House house = getHouse(hubIID);
    if(house == null) {
      final House house2 = new House(this);
      houses.add(house2);
      return house2;
    }
    return house;
  }
// --------------------------------------------------------------------------------
  public void removeHouse(String hubIID) {
      // Uses the same lookup and reload fallback as getHouse and removes at most that one house;
      // an unknown ID changes nothing.
      final House house = getHouse(hubIID);
      if (house != null) {
          houses.remove(house);
      }
  }
  // --------------------------------------------------------------------------------
  private int[] getHouseIDs() throws JSONException, IOException
  {
      // Get a list of house IDs that the user has access to
      Const.BASE_URL = Const.getWebServiceURL();
      final String url = Const.BASE_URL + "api-usr" + "/" + "UserConfig" + "/" + "GetHouseList";

          // An empty body yields an empty array, so load() then clears the houses and builds none.
          String jsonResponse = getRequest(url, this.credentials);
          if(jsonResponse.length() == 0) {
              return new int[0];
          }
          final JSONArray   data  = new JSONArray(jsonResponse);
          final int         c     = data.length();
          final int         houseIDs[] = new int[c];

          // Keeps the server's order, e.g. [{"HouseID":5},{"HouseID":9}] gives {5, 9}; an entry
          // without HouseID throws JSONException out to load().
          for(int i = 0; i < c; i++) {
            final JSONObject houseInfo = data.getJSONObject(i);
                        final int houseID = houseInfo.getInt("HouseID");
                        houseIDs[i] = houseID;
          }

          return houseIDs;
      }

  // --------------------------------------------------------------------------------
  private JSONObject getHouseConfig(final int houseID) throws JSONException, IOException   {
      // Get the house configuration for the specific house ID.
      final TreeMap<String, String> params = new TreeMap<String, String>();
      // The ID travels as a string parameter, e.g. 42 becomes "42"; a reply that is not a JSON
      // object throws JSONException to the caller.
      params.put("HouseID", Integer.toString(houseID));
      Const.BASE_URL = Const.getWebServiceURL();
      final String  url   = Const.BASE_URL +  "api-usr" + "/" + "UserConfig" + "/" + "GetHouseConfig";
      String  jsonResponse = getRequest(url, params, this.credentials);

      return new JSONObject(jsonResponse);
  }

  // --------------------------------------------------------------------------------
  private JSONObject getPreferedContact() throws JSONException, IOException   {
      // Get the user's preferred contact.
      Const.BASE_URL = Const.getWebServiceURL();
      final String  url   = Const.BASE_URL +  "api-usr" + "/" + "UserConfig" + "/" + "GetPreferredUserContact";
      // Sends no parameters; load() expects the reply to be an object holding a NotifyList array.
      String  jsonResponse = getRequest(url, null, this.credentials);

      return new JSONObject(jsonResponse);
  }

  // --------------------------------------------------------------------------------
  //    Load this account up from the web server.
  public void load() throws JSONException, IOException {
    // Every request below needs the credentials, so load() fails fast before touching the network
    // or the house list.
    if(credentials == null) {
      throw new IllegalStateException("Credentials not set.");
    }

    TimeDiffLog td = new TimeDiffLog();
    td.start();
    // The IDs are fetched before houses.clear(), so if this request throws, the previously loaded
    // houses stay in place.
    final int houseIDs[] = getHouseIDs();
    td.end(TAG, "getHouseIDs");
    houses.clear();


    try {
      TimeDiffLog td2 = new TimeDiffLog();
      td2.start();
      // Only JSONException is caught here; an IOException from this request leaves load() with the
      // houses already cleared.
      final JSONObject contact_data  = getPreferedContact();
      td2.end(TAG, "getPreferedContact");
      JSONArray contactArray = contact_data.getJSONArray("NotifyList");
      // Each entry overwrites defaultSMS, so the last entry in NotifyList wins; an empty list
      // leaves the previous value untouched.
      for(int i = 0; i < contactArray.length(); i++) {
        JSONObject jobj = contactArray.getJSONObject(i);
        defaultSMS = jobj.getString("NotifyTo");
      }
    } catch (JSONException ex) {
      Log.d(TAG, "Failed to process Default SMS info. "+ex.toString());
      defaultSMS = "";
    }

    Address address_info = null;
    // Reset on every load so that a failure in an earlier load does not skip the name request this
    // time.
    bCustomerInfoFailed = false;
    try {
      TimeDiffLog td3 = new TimeDiffLog();
      td3.start();
      final JSONObject customer_info = getCustomerInfo();
      td3.end(TAG, "getCustomerInfo");

      // A missing address field, or a failure of the request itself (the catch takes any
      // Exception, IOException included), ends up in the catch below and marks customer info as
      // failed.
      final JSONObject address = customer_info.getJSONObject("DefaultAddress");
      final String address1 = address.getString("Address1");
      final String address2 = address.getString("Address2");
      final String city = address.getString("City");
      final String countryCode = address.getString("CountryCode");
      final String state = address.getString("State");
      final String zipCode = address.getString("ZipCode");
      final int addressID = address.getInt("AddressID");
      final int addressType = address.getInt("AddressType");
      address_info = new Address(
              address1,
              address2,
              city,
              state,
              countryCode,
              zipCode,
              addressID,
              addressType
      );
    } catch (Exception ex) {
      Log.d(TAG, "Failed to processes customer address info. "+ex.toString());
      customerInfo = null;
      bCustomerInfoFailed = true;
    }

    // GetCustomerInfo is requested a second time here for the name and contact fields.
    // address_info comes from the first request.
    if(!bCustomerInfoFailed) {
      try {
        final JSONObject customer_info = getCustomerInfo();
        final String firstName = customer_info.getString("FirstName");
        final String lastName = customer_info.getString("LastName");
        final String middleName = customer_info.getString("MiddleName");
        final String suffixName = customer_info.getString("Suffix");
        final String email = customer_info.getString("Email");
        final String phoneNumber = customer_info.getString("Phone");

        customerInfo = new CustomerInfo(
                firstName,
                lastName,
                middleName,
                suffixName,
                email,
                phoneNumber,
                address_info
        );
      } catch (Exception ex) {
          Log.d(TAG, "Failed to processes customer account info. "+ex.toString());
          customerInfo = null;
      }
    }

    // Houses are built in the order of houseIDs; a failing getHouseConfig or house.load throws out
    // of load() and leaves the houses added so far in the list.
    for(int i = 0; i < houseIDs.length; i++) {
      final int houseID   = houseIDs[i];
      td = new TimeDiffLog();
      td.start();
      final JSONObject data  = getHouseConfig(houseID);
      td.end( TAG, "getHouseConfig");
      final House  house = addHouse();
      td = new TimeDiffLog();
      td.start();
      house.load(data);
        td.end( TAG, "house.load");
      // Only hubs whose hubType is above 1 get a PubNubHelper.load, keyed by the house's
      // ixmelixHubID. Type 0 and 1 houses skip it.
      if(house.hubType > 1) {
          TimeDiffLog td4 = new TimeDiffLog();
          td4.start();
          PubNubHelper.load(house.ixmelixHubID, credentials);
          td4.end(TAG, "PubNubHelper.load");
      }
    }
  }

  // --------------------------------------------------------------------------------
  //    Load this account up from the local settings
  public void load(JSONObject data) throws JSONException, IOException {

    Log.d(TAG, "Account.load() called with: data = [" + data + "]");
    // Replaces the in-memory list wholesale; HouseList is required, and if it is missing the
    // JSONException is thrown after the houses have already been cleared.
    houses.clear();
    final JSONArray housesObj   = data.getJSONArray("HouseList");

    for(int i = 0; i < housesObj.length(); i++) {
      final JSONObject  value   = housesObj.getJSONObject(i);
      final House  house = addHouse();
      house.load(value);
    }
    // defaultSMS is optional here: when it is absent the current value is kept rather than reset.
    if (data.has("defaultSMS")) {
        defaultSMS = data.getString("defaultSMS");
    }

  }

  // --------------------------------------------------------------------------------
  //    Save this account to the local settings
  public JSONObject save() {
    final JSONObject account = new JSONObject();

    final JSONArray list = new JSONArray();
    // Iterates a shallow copy of the list, so houses added or removed while house.save() runs do
    // not disturb this loop.
    @SuppressWarnings("unchecked")
    final ListIterator<House> i = ((ArrayList<House>)houses.clone()).listIterator();
    while(i.hasNext()) {
      final House  house = i.next();
      final JSONObject houseObj = house.save();
      list.put(houseObj);
    }
    // The JSONException is swallowed, so the method returns the object even if one of the keys
    // could not be written.
    try {
      account.put("HouseList", list);
      account.put("defaultSMS", defaultSMS);

    } catch (JSONException e) {}

    return account;
  }

  // --------------------------------------------------------------------------------
  public void create() throws JSONException, IOException {
    // Sends the raw credentials in the body through the unauthenticated postRequest; the houses
    // are cleared before the request, so the list is empty even if the request fails.
    final TreeMap<String, Object> params = new TreeMap<String, Object>();
    params.put("UserName",  credentials.userName);
    params.put("Password",  credentials.password);
    params.put("SiteID", credentials.site_id);

    final JSONObject data      = new JSONObject(params);
    houses.clear();
    Const.BASE_URL =  Const.getWebServiceURL();
    final String    response  = postRequest(Const.BASE_URL + "api" + "/" + "account" + "/" + "CreateAccount", data);
    parseIDResponse(response);
  }
  // --------------------------------------------------------------------------------
    public void createWithCustomerInfo() throws JSONException, IOException {
        // customerInfo must be set; a null default_address sends DefaultAddress as an empty JSON
        // object rather than leaving the key out.
        final TreeMap<String, Object> address_params = new TreeMap<String, Object>();

        if(customerInfo.default_address != null) {
            address_params.put("Address1", customerInfo.default_address.address1);
            address_params.put("Address2", customerInfo.default_address.address2);
            address_params.put("AddressID", customerInfo.default_address.addressID);
            address_params.put("AddressType", customerInfo.default_address.addressType);
            address_params.put("City", customerInfo.default_address.city);
            address_params.put("CountryCode", customerInfo.default_address.countryCode);
            address_params.put("State", customerInfo.default_address.state);
            address_params.put("ZipCode", customerInfo.default_address.zipCode);
        }
        JSONObject address_data = new JSONObject(address_params);

        final TreeMap<String, Object> customer_info_params = new TreeMap<String, Object>();
        customer_info_params.put("FirstName", customerInfo.firstName);
        customer_info_params.put("LastName", customerInfo.lastName);
        customer_info_params.put("MiddleName", customerInfo.middleName);
        customer_info_params.put("Suffix", customerInfo.suffixName);
        customer_info_params.put("Email", customerInfo.email);
        customer_info_params.put("Phone", customerInfo.phoneNumber);
        customer_info_params.put("DefaultAddress", address_data);

        final JSONObject customer_info_data  = new JSONObject(customer_info_params);
        final TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("UserName",  credentials.userName);
        params.put("Password",  credentials.password);
        params.put("SiteID", credentials.site_id);
        // The nested CustomerInfo object sits beside the credentials in the same request body.
        params.put("CustomerInfo", customer_info_data);

        final JSONObject data      = new JSONObject(params);
        houses.clear();
        Const.BASE_URL =  Const.getWebServiceURL();
        final String    response  = postRequest(Const.BASE_URL + "api" + "/" + "account" + "/" + "CreateAccount", data);
        parseIDResponse(response);
    }
  // --------------------------------------------------------------------------------
    public void updateCustomerInfo() throws JSONException, IOException {
        // Builds the same customer payload as createWithCustomerInfo but without credential
        // fields, which go to the authenticated postRequest instead; the response is not read.
        final TreeMap<String, Object> address_params = new TreeMap<String, Object>();

        if(customerInfo.default_address != null) {
            address_params.put("Address1", customerInfo.default_address.address1);
            address_params.put("Address2", customerInfo.default_address.address2);
            address_params.put("AddressID", customerInfo.default_address.addressID);
            address_params.put("AddressType", customerInfo.default_address.addressType);
            address_params.put("City", customerInfo.default_address.city);
            address_params.put("CountryCode", customerInfo.default_address.countryCode);
            address_params.put("State", customerInfo.default_address.state);
            address_params.put("ZipCode", customerInfo.default_address.zipCode);
        }

        final TreeMap<String, Object> customer_info_params = new TreeMap<String, Object>();
        customer_info_params.put("FirstName", customerInfo.firstName);
        customer_info_params.put("LastName", customerInfo.lastName);
        customer_info_params.put("MiddleName", customerInfo.middleName);
        customer_info_params.put("Suffix", customerInfo.suffixName);
        customer_info_params.put("Email", customerInfo.email);
        customer_info_params.put("Phone", customerInfo.phoneNumber);
        customer_info_params.put("DefaultAddress", new JSONObject(address_params));

        final JSONObject data  = new JSONObject(customer_info_params);

        Const.BASE_URL =  Const.getWebServiceURL();
        postRequest(Const.BASE_URL + "api-usr" + "/" + "CustomerConfig" + "/" + "SetCustomerInfo", data, this.credentials);
    }
  // --------------------------------------------------------------------------------
    private JSONObject getCustomerInfo() throws JSONException, IOException   {
        // Get the customer information for this account.
        Const.BASE_URL = Const.getWebServiceURL();
        final String  url   = Const.BASE_URL +  "api-usr" + "/" + "CustomerConfig" + "/" + "GetCustomerInfo";
        // load() calls this twice, once for the address and once for the name and contact fields.
        String  jsonResponse = getRequest(url, null, this.credentials);

        return new JSONObject(jsonResponse);
    }

  // --------------------------------------------------------------------------------

  public void resetPassord(String userName) throws JSONException, IOException {
    // Needs only the given user name, not stored credentials, so it can run before anyone is
    // signed in.
    final TreeMap<String, Object> params = new TreeMap<String, Object>();
    params.put("UserName",  userName);

    final JSONObject data      = new JSONObject(params);
    Const.BASE_URL =  Const.getWebServiceURL();
    final String    response  = postRequest(Const.BASE_URL + "api" + "/" + "account" + "/" + "ResetPassword", data);
    parseIDResponse(response);
  }
  // --------------------------------------------------------------------------------
  public boolean hasUser(final String user) {
    // Case-insensitive, e.g. "Bob" matches "bob"; returns false when no credentials are set.
    if ( credentials != null )
      return ( credentials.userName.equalsIgnoreCase(user));
    return false;
  }
  // --------------------------------------------------------------------------------
  private House findHouse(final String ixmelixHubID) {
    House house = null;
    if(houses == null || houses.isEmpty()) {
      return house;
    }

    // A null or empty ID picks the first house; otherwise the first case-insensitive match wins,
    // and houses without a hub ID are skipped.
    if(ixmelixHubID == null || ixmelixHubID.length() == 0) {
      house = houses.get(0);
    } else {
      final Iterator<House> iter = houses.iterator();
      while(iter.hasNext()) {
        final House h = iter.next();
        if(h.ixmelixHubID != null && h.ixmelixHubID.equalsIgnoreCase(ixmelixHubID)) {
          house = h;
          break;
        }
      }
    }
    return house;
  }

  // --------------------------------------------------------------------------------
  public House getHouse(final String ixmelixHubID) {
    House house = findHouse(ixmelixHubID);

    // Retries only once after reloading local settings, so the result can still be null.
    if(house == null) {
      // try to reload from local storage.
      TheApp.getInstance().loadSettingsFromLocal();
      house = findHouse(ixmelixHubID);
    }
    return house;
  }
  // --------------------------------------------------------------------------------
  public void setPreferredContact() throws IOException, JSONException {

      // Only a null value skips the request; an empty defaultSMS is still posted as the contact.
      final String smsNumber = this.defaultSMS;
      if(smsNumber != null) {
            final TreeMap<String, Object> params = new TreeMap<String, Object>();
            params.put("ContactType", 2);  // SMS
            params.put("NotifyTo", smsNumber);  // SMS
            Const.BASE_URL = Const.getWebServiceURL();
            final JSONObject data = new JSONObject(params);
          postSingleRequest(Const.BASE_URL + "api-usr" + "/" + "userconfig" + "/" + "SetPreferredUserContact", data, this.credentials);
      }
  }
  // --------------------------------------------------------------------------------
    public void deleteAccount() throws IOException, JSONException
    {
        final TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("UserName",  credentials.userName);
        params.put("Password",  credentials.password);
        params.put("SiteID", credentials.site_id);

        final JSONObject data      = new JSONObject(params);
        try {
            Const.BASE_URL = Const.getWebServiceURL();
            postRequest(Const.BASE_URL + "api-usr" + "/" + "UserConfig" + "/" + "DeleteAccount", data, this.credentials);
            // Local houses are dropped only after the delete request returns. On a JSON or IO
            // failure they are kept and the error goes on to the caller.
            houses.removeAll(houses);
            houses.clear();
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // --------------------------------------------------------------------------------
    public void deleteCustomer()
    {
        // Unlike deleteAccount, errors are printed and swallowed, so the caller cannot tell
        // failure from success; customerInfo is cleared only after the request returns and must be
        // set by then.
        final TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("UserName",  credentials.userName);
        params.put("Password",  credentials.password);
        params.put("SiteID", credentials.site_id);

        try {
            final JSONObject data = new JSONObject(params);
            Const.BASE_URL = Const.getWebServiceURL();
            postRequest(Const.BASE_URL + "api-usr" + "/" + "CustomerConfig" + "/" + "DeleteCustomer", data, this.credentials);
            customerInfo.default_address = null;
            customerInfo = null;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // --------------------------------------------------------------------------------
    public void registerPnsToken(final String deviceToken, final String pnsType) {
        // Registers a push handle under the given type, e.g. "adm" from AdmIntentService; errors
        // are printed, not thrown.
        final TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("pns_type",  pnsType);
        params.put("handle",  deviceToken);
        try {
            final JSONObject data = new JSONObject(params);
            Const.BASE_URL = Const.getWebServiceURL();
            // /api/pns_register
            postRequest(Const.BASE_URL + "api" + "/" + "pns_register", data, this.credentials);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void deregisterPnsToken(final String deviceToken) {
        // Sends the handle as a parameter through deleteRequest on the same pns_register path;
        // errors are printed and swallowed.
        final TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("handle",  deviceToken);
        try {
            final JSONObject data = new JSONObject(params);
            Const.BASE_URL = Const.getWebServiceURL();
            // /api/pns_register
            deleteRequest(Const.BASE_URL + "api" + "/" + "pns_register", params, this.credentials);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
// --------------------------------------------------------------------------------
// ---------------- END OF Account.java --------------------------------------
// --------------------------------------------------------------------------------
