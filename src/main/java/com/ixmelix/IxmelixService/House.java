/*
 * Models one house (hub) of an account as a web data item. load fills its hub settings and its
 * device, scene, camera and room lists from a server JSON object. save, onCreate, onUpdate and
 * onDelete build JSON payloads, and the three on methods append AddHouse, ModifyHouse or
 * DeleteHouse to the request URI. Extended properties travel as ID/value pairs: load reads hub
 * type, latitude and longitude from them, and save and onUpdate write nonzero coordinates back.
 * The remaining methods search and count the in-memory lists, allocate names, groups, ports and
 * temporary IDs, and keep a single favorites room by starting background save and delete tasks.
 */
package com.ixmelix.IxmelixService;

import android.util.Log;

import com.ixmelix.SmartLincManager;
import com.ixmelix.hub2.bean.HouseExtProperty;
import com.ixmelix.hub2.util.BeanUtil;
import com.ixmelix.hub2.util.StringUtil;
import com.jallevan.sdk.UtilLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class House extends WebDataItem
{
	/**
	 * Static, so one preferences object is shared by every House. Each load replaces it with one
	 * built for the house just loaded, and getDefaultThermostat and getDefaultCamera read it; it
	 * is null until the first load.
	 */
	public static HousePreferences preferences = null;
	public int newPort;

	/**
	 * The tab identifiers are distinct powers of two, from 1 through 64.
	 */
	public static final int			settingsTab		= 1;
	public static final int			checkInTab		= 2;
	public static final int			devicesTab		= 4;
	public static final int			scenesTab		= 8;
	public static final int			favoritesTab	= 16;
	public static final int			temperatureTab	= 32;
	public static final int			roomsTab		= 64;

	public final WebDataItemList<Camera>	cameras;
	public final WebDataItemList<Device>	devices;
	/**
	 * Filled only by addPendingDevice. load does not clear it, and save, onCreate and onUpdate do
	 * not send it.
	 */
	public final ArrayList<Device>			devicesPending;
	public final WebDataItemList<Room>		rooms;
	public final WebDataItemList<Scene>		scenes;
	public final MediaSettingsList			mediaSettings;

	public String			binVer			= "";
	public String			city			= "";
	/**
	 * Latitude and longitude map to extended properties 7 and 8. A value of 0.0 counts as unset,
	 * so save and onUpdate write a coordinate back only when it is nonzero.
	 */
	public Double				latitude = 0.0;
	public Double				longitude = 0.0;

	public boolean			daylightSavings;
	public boolean			dhcp;
	public String			firmwareVer		= "";
	public String			gateway			= "";

	public String			houseName		= "";

	public int				icon;
	public String			ixmelixHubID	= "";
	public String			IP				= "";
	public int				port;
	public String			Local_IP		= "";
	public String			Remote_IP		= "";
	public String			mac				= "";
	public String			mask			= "";
	public String			plmVer			= "";
	public String			newIP			= "";
	public boolean			isReplacementSent;
	/**
	 * Hub user name, password and token are read in load and sent by save, onCreate and onUpdate.
	 * setAutorization turns the user name and password into authentication.
	 */
	public String			HubuserName		= "";
	public String			Hubpassword		= "";
	public String			hubToken		= "";

	public int				tabIndex1;
	public int				tabIndex2;
	public int				tabIndex3;
	public int				tabIndex4;
	public int				tabIndex5;
	public int				tabIndex6;
	

	public final Account	account;
	
	/**
	 * Defaults to 1. load overrides it first from a top-level hubType key and then from a hub_type
	 * extended property, so the extended property wins when both are present.
	 */
	public int				hubType 		= 	1;
	
	/**
	 * Stays null until setAutorization receives a non-empty user name or password.
	 */
	public String			authentication  = 	null;
	
	/**
	 * Null until load finds an ExtPropertyList key or findExtPropertyByKey creates an empty list.
	 */
	public List<HouseExtProperty> ExtPropertyList;

	public House(Account account)
	{
		// The account is kept so that delete can remove this house from account.houses.
		super( account.credentials );

		// The tab order is favorites (16), rooms (64), scenes (8), check-in (2), temperature (32),
		// settings (1); devicesTab (4) is not part of it.
		tabIndex1 = 16;
		tabIndex2 = 64;
		tabIndex3 = 8;
		tabIndex4 = 2;
		tabIndex5 = 32;
		tabIndex6 = 1;
		
		hubToken = "";
		defaultTab	= favoritesTab;
		defaultThermostatTemperature	= 0;

		cameras = new WebDataItemList<Camera>();
		devices = new WebDataItemList<Device>();
		devicesPending = new ArrayList<Device>();
		rooms = new WebDataItemList<Room>();
		scenes = new WebDataItemList<Scene>();
		mediaSettings = new MediaSettingsList();

		this.account = account;
	}

	/**
	 * Each add method creates the item with this house as parent and appends it to its list.
	 * load's item creators call these methods, so parsed items land in the lists.
	 */
	public Camera addCamera()
	{
		Camera camera = new Camera( this );
		cameras.add( camera );
		return camera;
	}

	public Device addDevice()
	{
		Device device = new Device( this );
		devices.add( device );
		return device;
	}
	
	public Device addPendingDevice()
	{
		Device device = new Device( this );
		devicesPending.add( device );
		return device;
	}

	public Room addRoom()
	{
		Room room = new Room( this );
		rooms.add( room );
		return room;
	}

	public Scene addScene()
	{
		Scene scene = new Scene( this );
		scenes.add( scene );
		return scene;
	}

	@Override
	public void load( final JSONObject obj )
			throws JSONException
	{
		// Required keys are read with get methods, which throw JSONException when a key is absent
		// and end load before the lists are refreshed. The optional keys below are guarded with
		// has or isNull.
		ID = obj.getInt( "HouseID" );
		binVer = obj.getString( "BinVer" );
		city = obj.getString( "City" );
		daylightSavings = obj.getBoolean( "DaylightSavings" );
		dhcp = obj.getBoolean( "DHCP" );
		firmwareVer = obj.getString( "FirmwareVer" );
		gateway = obj.getString( "Gateway" );
		houseName = obj.getString( "HouseName" );
		icon = obj.getInt( "Icon" );
		ixmelixHubID = obj.getString( "IxmelixHubID" );
		IP = obj.getString( "IP" );
		mac = obj.getString( "Mac" );
		mask = obj.getString( "Mask" );
		plmVer = obj.getString( "PLMVer" );
		port = obj.getInt( "Port" );
		isReplacementSent = obj.getBoolean( "IsReplacementSent" );
		if (obj.has("LocalIP"))
			Local_IP = obj.getString( "LocalIP" );
		if (obj.has("RemoteIP"))
			Remote_IP = obj.getString( "RemoteIP" );
		
		if (obj.has("hubType"))
			hubType = obj.getInt("hubType");
		
		// This first pass only looks for hub_type. Its value must pass StringUtil.isInteger, and
		// the first match ends the loop. Example: an entry hub_type "2" sets hubType to 2 even
		// when the hubType key said 1.
		if (obj.has("ExtPropertyList")){
			ExtPropertyList = BeanUtil.parseBeanList(obj.getJSONArray("ExtPropertyList"),HouseExtProperty.class);
			if(ExtPropertyList != null && ExtPropertyList.size() > 0 ){
				for (HouseExtProperty it : ExtPropertyList) {
					if(it != null && "hub_type".equals(it.getPropName()) && StringUtil.isInteger(it.getPropValue())){
						hubType = Integer.parseInt(it.getPropValue());
						break;
					}
				}
			}
		}

		// Created before the lists load and filled from HousePreference at the end. Because the
		// field is static, loading any house swaps the preferences that every house sees.
		preferences = new HousePreferences(this);

		// A missing HubUserName or HubPassword is only logged. If HubUserName exists but
		// HubPassword does not, the user name is updated, the old password is kept and
		// setAutorization is skipped.
		try
		{
			HubuserName = obj.getString( "HubUserName" );
			Hubpassword = obj.getString( "HubPassword" );
			this.setAutorization(HubuserName, Hubpassword);
		}
		catch( Exception e )
		{
			Log.d( "House", "HubUserName or HubPassword Missing." );
		}
		
		// A missing HubToken leaves the previous token in place, which is empty after
		// construction.
		try
		{
			hubToken = obj.getString( "HubToken" );
		}
		catch( Exception e )
		{
			Log.d( "House", "HubToken Missing." );
		}

		// devices

		devices.clear();

		// Each list is cleared before reloading because the creator appends every new item through
		// addDevice (or addScene, addCamera, addRoom). Without the clear, a second load would keep
		// old entries beside the new ones. A missing or JSON-null list leaves the list empty.
		if( !obj.isNull( "DeviceList" ) )
		{
			JSONArray list = obj.getJSONArray( "DeviceList" );

			devices.load( list, new WebDataItemList.ItemCreator()
			{
				@Override
				public WebDataItem invoke()
				{
					return addDevice();
				}
			});
		}

		// scenes

		scenes.clear();

		if( !obj.isNull( "SceneList" ) )
		{
			JSONArray list = obj.getJSONArray( "SceneList" );

			scenes.load( list, new WebDataItemList.ItemCreator()
			{
				@Override
				public WebDataItem invoke()
				{
					return addScene();
				}
			});
		}

		// cameras

		cameras.clear();

		if( !obj.isNull( "CameraList" ) )
		{
			JSONArray list = obj.getJSONArray( "CameraList" );

			cameras.load( list, new WebDataItemList.ItemCreator()
			{
				@Override
				public WebDataItem invoke()
				{
					return addCamera();
				}
			});
		}

		// rooms

		rooms.clear();

		if( !obj.isNull( "RoomList" ) )
		{
			JSONArray list = obj.getJSONArray( "RoomList" );

			rooms.load( list, new WebDataItemList.ItemCreator()
			{
				@Override
				public WebDataItem invoke()
				{
					return addRoom();
				}
			});
		}
		
		// Without a HousePreference object, the freshly created preferences stay as constructed.
		if( !obj.isNull("HousePreference"))
		{
			JSONObject hPref = obj.getJSONObject("HousePreference");
			preferences.load(hPref);
		}
		
		// This second parse replaces the list built by the first pass. It reads ID 7 into latitude
		// and ID 8 into longitude. A value that Double.valueOf rejects, such as "abc", resets that
		// coordinate to 0.0, which save then treats as unset. If the key is absent, both
		// coordinates keep their earlier values.
		if (obj.has("ExtPropertyList")){
			ExtPropertyList = BeanUtil.parseBeanList(obj.getJSONArray("ExtPropertyList"),HouseExtProperty.class);
			if(ExtPropertyList != null && ExtPropertyList.size() > 0 ){
				for (HouseExtProperty temp : ExtPropertyList) {
					switch(temp.getExtPropID()){
					case 7:
						try {
							latitude=Double.valueOf(temp.getPropValue());
						} catch (Exception e) {
							latitude=0.0;
						}
						break;
					case 8:
						try {
							longitude=Double.valueOf(temp.getPropValue());
						} catch (Exception e) {
							longitude=0.0;
						}
						break;
					default:
						break;
					}
				}
			}
		}
		
	}

	@Override
	public JSONObject save()
	{
		final TreeMap<String, Object> items = new TreeMap<String, Object>();

		// The payload mirrors the keys load reads, except HousePreference.
		items.put( "HouseID", ID );
		items.put( "BinVer", binVer );
		items.put( "City", city );
		items.put( "DaylightSavings", daylightSavings );
		items.put( "DHCP", dhcp );
		items.put( "FirmwareVer", firmwareVer );
		items.put( "Gateway", gateway );
		items.put( "HouseName", houseName );
		items.put( "Icon", icon );
		items.put( "IxmelixHubID", ixmelixHubID );
		items.put( "IP", IP );
		items.put( "Mac", mac );
		items.put( "Mask", mask );
		items.put( "PLMVer", plmVer );
		items.put( "Port", port );
		items.put( "IsReplacementSent", isReplacementSent );
		items.put( "CameraList", cameras.save() );
		items.put( "DeviceList", devices.save() );
		items.put( "RoomList", rooms.save() );
		items.put( "SceneList", scenes.save() );
		items.put("HubUserName",HubuserName);
		items.put("HubPassword",Hubpassword);
		items.put("HubToken",hubToken);
		items.put("LocalIP",Local_IP);
		items.put("RemoteIP",Remote_IP);
		items.put("hubType", hubType);
		
		// save also refreshes authentication from the current credentials, as onCreate and
		// onUpdate do.
		this.setAutorization(HubuserName, Hubpassword);

		// The placeholder is replaced by findExtPropertyByKey's result. That call creates the list
		// when it is null, so the add below always has a list. An existing entry 7 gets the new
		// value; otherwise a new entry is appended. Example: latitude 45.5 with no entry 7 appends
		// ID 7 with value "45.5".
		HouseExtProperty extProp = new HouseExtProperty();
		if (latitude!=0.0)
		{
			if ((extProp = this.findExtPropertyByKey(7)) != null){
				extProp.setPropValue(latitude.toString());
			} else {
				extProp = new HouseExtProperty();
				extProp.setExtPropID(7);
				extProp.setPropValue(String.valueOf(latitude));
				ExtPropertyList.add(extProp);
			}
		}
		if (longitude!=0.0){
			if ((extProp = this.findExtPropertyByKey(8)) != null){
				extProp.setPropValue(String.valueOf(longitude));
			} else {
				extProp = new HouseExtProperty();
				extProp.setExtPropID(8);
				extProp.setPropValue(longitude.toString());
				ExtPropertyList.add(extProp);
			}
		}
		// If both coordinates are 0.0 and the list was never created, iterating it throws. The
		// catch then leaves ExtPropertyList out of the payload, as it does for any failure while
		// building the array.
		try{
			 JSONArray arr = new JSONArray();
			 for(HouseExtProperty tem : ExtPropertyList)
			 {
				JSONObject obj = new JSONObject();
				obj.put("ExtPropID", tem.getExtPropID());
				obj.put("PropValue", tem.getPropValue());
				arr.put(obj);
			 }
			 items.put("ExtPropertyList", arr);
		} catch (Exception e){}
		
		return new JSONObject( items );
	}

	@Override
	public void delete()
			throws JSONException, IOException
	{
		// The server delete runs first; the house is removed from the account's list only if that
		// call returns without throwing.
		super.delete();

		account.houses.remove( this );
	}

	// creates

	@Override
	protected void onCreate( final WebMethodInfo info )
	{
		// HouseID is absent here; onResponse takes the ID from the reply. IsReplacementSent,
		// LocalIP, RemoteIP and hubType are also not sent.
		final TreeMap<String, Object> items = new TreeMap<String, Object>();

		items.put( "IxmelixHubID", ixmelixHubID );
		items.put( "BinVer", binVer );
		items.put( "City", city );
		items.put( "DaylightSavings", daylightSavings );
		items.put( "DHCP", dhcp );
		items.put( "FirmwareVer", firmwareVer );
		items.put( "Gateway", gateway );
		items.put( "HouseName", houseName );
		items.put( "Icon", icon );
		items.put( "IP", IP );
		items.put( "Mac", mac );
		items.put( "Mask", mask );
		items.put( "PLMVer", plmVer );
		items.put( "Port", port );
		items.put("HubUserName",HubuserName);
		items.put("HubPassword",Hubpassword);
		items.put("HubToken",hubToken);
		
		// Unlike save and onUpdate, this skips null entries and does not sync latitude and
		// longitude into the list first. Coordinates are sent only if the list already holds
		// entries 7 and 8.
		if(ExtPropertyList != null){
			try{
				 JSONArray arr = new JSONArray();
				 for(HouseExtProperty item : ExtPropertyList)
				 {
				 	if(item != null){
						JSONObject obj = new JSONObject();
						obj.put("ExtPropID", item.getExtPropID());
						obj.put("PropValue", item.getPropValue());
						arr.put(obj);
				 	}
				 }
				 items.put("ExtPropertyList", arr);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		this.setAutorization(HubuserName, Hubpassword);

		// Appends the endpoint name to the URI the caller prepared.
		info.uri += "AddHouse";
		info.data = new JSONObject( items );
	}
	
	
	@Override
	public void update() throws JSONException, IOException   
	{
        // When StringUtil reports IP empty, update logs and returns without calling
        // WebDataItem.update, so no ModifyHouse request is built.
        if(StringUtil.isEmpty(IP)){
        	Log.e("House", "House ip is empty....................");
        	return;
        }
        
        super.update();
	}
	
	
	// updates

	@Override
	protected void onUpdate( final WebMethodInfo info )
	{
		final TreeMap<String, Object> items = new TreeMap<String, Object>();

		// Same keys as save, without the nested lists, LocalIP, RemoteIP and hubType.
		items.put( "HouseID", ID );
		items.put( "IxmelixHubID", ixmelixHubID );
		items.put( "BinVer", binVer );
		items.put( "City", city );
		items.put( "DaylightSavings", daylightSavings );
		items.put( "DHCP", dhcp );
		items.put( "FirmwareVer", firmwareVer );
		items.put( "Gateway", gateway );
		items.put( "HouseName", houseName );
		items.put( "Icon", icon );
		items.put( "IP", IP );
		items.put( "Mac", mac );
		items.put( "Mask", mask );
		items.put( "PLMVer", plmVer );
		items.put( "Port", port );
		items.put( "IsReplacementSent", isReplacementSent );
		items.put("HubUserName",HubuserName);
		items.put("HubPassword",Hubpassword);
		items.put("HubToken",hubToken);
		
		this.setAutorization(HubuserName, Hubpassword);
		// Same coordinate sync as save: nonzero values overwrite or append entries 7 and 8 before
		// the array is built, and the catch below drops the array on any failure.
		HouseExtProperty extProp = new HouseExtProperty();
		if (latitude!=0.0)
		{
			if ((extProp = this.findExtPropertyByKey(7)) != null){
				extProp.setPropValue(latitude.toString());
			} else {
				extProp = new HouseExtProperty();
				extProp.setExtPropID(7);
				extProp.setPropValue(String.valueOf(latitude));
				ExtPropertyList.add(extProp);
			}
		}
		if (longitude!=0.0){
			if ((extProp = this.findExtPropertyByKey(8)) != null){
				extProp.setPropValue(String.valueOf(longitude));
			} else {
				extProp = new HouseExtProperty();
				extProp.setExtPropID(8);
				extProp.setPropValue(longitude.toString());
				ExtPropertyList.add(extProp);
			}
		}
		try{
			 JSONArray arr = new JSONArray();
			 for(HouseExtProperty tem : ExtPropertyList)
			 {
				JSONObject obj = new JSONObject();
				obj.put("ExtPropID", tem.getExtPropID());
				obj.put("PropValue", tem.getPropValue());
				arr.put(obj);
			 }
			 items.put("ExtPropertyList", arr);
		} catch (Exception e){}

		info.uri += "ModifyHouse";
		info.data = new JSONObject( items );
	}

	// deletes

	@Override
	protected void onDelete( final WebMethodInfo info )
	{
		final TreeMap<String, Object> items = new TreeMap<String, Object>();

		// Deletion sends only the two identifiers.
		items.put( "HouseID", ID );
		items.put( "IxmelixHubID", ixmelixHubID );

		info.uri += "DeleteHouse";
		info.data = new JSONObject( items );
	}

	// responses
	
	@Override
	protected void onResponse( final String response )
	{
		try
		{
			// On a failed parse the stack trace is printed and ID keeps its previous value,
			// because the assignment never runs.
			ID = House.parseIDResponse( response );
		}
		catch( final IOException ex )
		{
			ex.printStackTrace();
		}
		catch( final JSONException ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Both ID and success must be integers in the reply. Only ID 0 together with success 0 is an
	 * error. Example: {"ID":0,"success":0,"error":"x"} throws IOException("x"),
	 * {"ID":0,"success":1} returns 0, and {"ID":15,"success":0} returns 15.
	 */
	protected static int parseIDResponse( final String text )
			throws JSONException, IOException
	{
		final JSONObject jsonObj = new JSONObject( text );

		final int id = jsonObj.getInt( "ID" );
		final int success = jsonObj.getInt( "success" );

		if( (id == 0) && (success == 0) )
		{
			final String error = jsonObj.getString( "error" );

			throw new IOException( error );
		}

		return id;
	}

	// methods

	public Device getDevice( String deviceID )
	{
		// A null ID returns null without scanning; otherwise the first matching device in list
		// order wins.
		if( deviceID != null )
		{
			for( Device dev : devices )
			{
				// Nest thermostats and Sonos players are matched by serial number, and all other
				// devices by Ixmelix ID. Both comparisons ignore case.
				if( dev.isNestThermostat() || dev.isSonosPlayer() )
				{
					if( dev.serialNumber.compareToIgnoreCase( deviceID ) == 0 )
					{
						return dev;
					}
				}
				else
				{
					if( dev.ixmelixID.equalsIgnoreCase( deviceID ) )
					{
						return dev;
					}	
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	public Device getDeviceBySerialNum( String serialnum )
	{
		// A null or empty serial returns null. Otherwise the result is the first device whose
		// serial matches, ignoring case.
		if( serialnum != null && !serialnum.equalsIgnoreCase( "" ) )
		{
			for( Device dev : devices )
			{
				if( dev.serialNumber.compareToIgnoreCase( serialnum ) == 0 )
				{
					return dev;
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}
	

	public Device getDeviceByStructureId( String structureId )
	{
		if( structureId != null && !structureId.equalsIgnoreCase( "" ) )
		{
			for( Device dev : devices )
			{
				// Only Nest thermostats are checked, by their device extended property 28. That
				// value is compared case-sensitively and must match exactly.
				if( dev.isNestThermostat() )
				{
					 DeviceExtProperty extProp = dev.findExtPropertyByKey(28);
					 if(( extProp != null && extProp.value.compareTo(structureId) == 0 ))
					{
						return dev;
					}	
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	public int getCountX10Devices()
	{
		int iCount = 0;
		if (devices.size() > 0)
		{
			for (Device device : devices)
			{
				// A device counts as X10 when its Ixmelix ID contains "X10" or "x10" anywhere.
				if (device.ixmelixID.contains("X10") || device.ixmelixID.contains("x10"))
				{
					iCount++;
				}
			}
		}
		
		return iCount;
	}

	/**
	 * Returns the first device with this group number. getNextAvailableGroup pairs it with
	 * getSceneByGroup to find free groups.
	 */
	public Device getDeviceByGroup( int group )
	{
		if( devices.size() > 0 )
		{
			for( Device device : devices )
			{
				if( device.group == group )
				{
					return device;
				}
			}
		}
		return null;
	}

	public String createUniqueDeviceName( String baseName )
	{
		// Tries the base name, then "base 1", "base 2" and so on, ignoring case and rescanning
		// every device after each collision. Example: with "Lamp" and "lamp 1" present, it tries
		// "Lamp", then "Lamp 1", and returns "Lamp 2".
		String devName = baseName;
		boolean teryMore = false;
		int count = 1;
		do
		{
			teryMore = false;
			for( Device dev : devices )
			{
				if( ( dev.deviceName != null && dev.deviceName.equalsIgnoreCase( devName ) ) )
				{
					teryMore = true;
					devName = baseName + " " + count;
					++count;
					break;
				}
			}
		}
		while( teryMore );
		return devName;
	}

	public String createUniqueSceneName( String baseName )
	{
		// Starts at "base 1" rather than the bare name. On the first collision count is still 1,
		// so the same name is rebuilt and checked again before count advances. Example: with
		// "Scene 1" taken, the passes try "Scene 1" twice and return "Scene 2".
		String sceneName = baseName + " " + 1;
		boolean teryMore = false;
		int count = 1;
		do
		{
			teryMore = false;
			for( Scene scene : scenes )
			{
				if( ( scene.sceneName != null && scene.sceneName.equalsIgnoreCase( sceneName ) ) )
				{
					teryMore = true;
					sceneName = baseName + " " + count;
					++count;
					break;
				}
			}
		}
		while( teryMore );
		return sceneName;
	}

	public int getNextForwardPort()
	{
		// Starts at 25106, skips the house's own port, then steps past any camera port, rescanning
		// the cameras after each step. Example: house port 25106 with cameras on 25107 and 25108
		// returns 25109.
		int nextPort = 25106;
		if( nextPort == port )
		{
			nextPort += 1;
		}
		if( cameras.size() > 0 )
		{
			boolean perTry = true;
			while( perTry )
			{
				perTry = false;
				for( Camera c : cameras )
				{
					if( c.port == nextPort )
					{
						perTry = true;
						nextPort += 1;
						break;
					}
				}
			}
		}
		return nextPort;
	}

	public Room getRoom( int roomId )
	{
		for( Room room : rooms )
		{
			if( room.ID == roomId )
			{
				return room;
			}
		}
		return null;
	}

	public int getNextAvailableGroup()
	{
		// Devices and scenes share group numbers. The search climbs from 1 past every group either
		// one uses, and a result above 255 falls back to 1. Example: with groups 1 to 3 used, it
		// returns 4.
		int nextGroup = 1;
		while( ( getDeviceByGroup( nextGroup ) != null ) || ( getSceneByGroup( nextGroup ) != null ) )
		{
			nextGroup += 1;
		}
		if( nextGroup > 255 )
		{
			nextGroup = 1;
		}
		return nextGroup;
	}
	

	public int getNextAvailableTempId()
	{
		// temporary ids count down from -1
		int nextId = -1;
		// Checks scenes, rooms and devices so a temporary ID is unique across all three. Example:
		// with -1 used by a scene and -2 by a device, it returns -3.
		while( ( getSceneById( nextId ) != null ) || ( getRoomById(nextId) != null ) || ( getDeviceById(nextId) != null ) )
		{
			nextId -= 1;
		}
		return (nextId);
	}
	
	public Device getDeviceById( int ID )
	{
		if( devices.size() > 0 )
		{
			for( Device device : devices )
			{
				if( device.ID == ID )
				{
					return device;
				}
			}
		}
		return null;
	}
	
	public Scene getSceneById( int ID )
	{
		if( scenes.size() > 0 )
		{
			for( Scene scene : scenes )
			{
				if( scene.ID == ID )
				{
					return scene;
				}
			}
		}
		return null;
	}
	
	public int getSceneGroup( int ID )
	{
		// IDs of 0 or less, such as negative temporary IDs, return group 0 without a lookup. An
		// unknown positive ID also returns 0.
		if( ID > 0 )
		{
			Scene scene = getSceneById( ID );
			if( scene != null )
			{
				return scene.group;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return 0;
		}
	}
	
	public Scene getSceneByGroup( int group )
	{
		if( scenes.size() > 0 )
		{
			for( Scene scene : scenes )
			{
				if( scene.group == group )
				{
					return scene;
				}
			}
		}
		return null;
	}
	
	public Camera findCamera( String cameraUrl, int cameraPort )
	{
		if(cameras.size() > 0)
		{
			for (Camera camera : cameras)
			{
				// The port must match exactly and the URL must match ignoring case.
				if(camera.port == cameraPort && camera.url.equalsIgnoreCase( cameraUrl ) )
				{
					return camera;
				}
			}
		}
		return null;
	}
	
	public Camera findHDCamera( String cameraUrl, int cameraPort )
	{
		if(cameras.size() > 0)
		{
			for (Camera camera : cameras)
			{
				UtilLog.d( "findHDCamera cameraUrl=" + cameraUrl + "   camera.url=" + camera.url );
				if(camera.port == cameraPort && camera.url.replace( "http://", "" ).equalsIgnoreCase( cameraUrl ) )
				{
					return camera;
				}
			}
		}
		return null;
	}
	
	public Camera findCameraByID( int ID )
	{
		if(cameras.size() > 0)
		{
			for (Camera camera : cameras)
			{
				if(camera.ID == ID)
				{
					return camera;
				}
			}
		}
		return null;
	}

	public Device getDefaultThermostat()
	{
		// Makes two passes. The first looks for the device whose ID equals a positive
		// preferences.defaultThermostatID. The second takes the first device with devCat 5 or a
		// Nest thermostat. Returns null when neither exists.
		if( devices != null )
		{
			for( Device dev : devices )
			{
				if( preferences !=null && preferences.defaultThermostatID > 0 )
				{
					if( dev.ID == preferences.defaultThermostatID )
					{
						return dev;
					}
				}
			}

			for( Device dev : devices )
			{
				if( dev.devCat == 5 || dev.isNestThermostat() )
				{
					return dev;
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	public Room getRoomById( int ID )
	{
		if( rooms.size() > 0 )
		{
			for( Room room : rooms )
			{
				if( room.ID == ID )
				{
					return room;
				}
			}
		}
		return null;
	}
	
	public void setAutorization( final String userName, final String password )
	{
		// Authentication is rebuilt only when the user name or the password is non-empty. Two
		// empty strings keep the previous value.
		if (userName.length()>0 || password.length()>0 )	
			authentication = SmartLincManager.createAuthentication(userName, password);
	}
	
	public Room getFavoritesRoom()
	{
		// Lookup order: a room with icon -2, then a room named "favorites" (which
		// getFavoritesByName retags), then a new "Favorites" room saved in the background.
		Room favsRoom = getRoomByIcon( -2 );
		if( favsRoom == null )
		{
			favsRoom = getFavoritesByName();
		}
		if( favsRoom == null )
		{
			favsRoom = addRoom();
			favsRoom.roomName = "Favorites";
			favsRoom.icon = -2;

			new SaveWebDataItemTask().execute( favsRoom );
		}

		Room tFavs = null;
		WebDataItemList<Room> favRooms = new WebDataItemList<Room>();

		// Among all rooms with icon -2, the one with the lowest ID is kept and each other one is
		// handed to DeleteTask. Example: icons on rooms 12 and 7 keep 7 and delete 12.
		for( Room room : rooms )
		{
			if( room.icon == -2 )
			{
				favRooms.add(room);
				if( tFavs == null )
				{
					tFavs = room;
				}
				else if( tFavs.ID > room.ID )
				{
					tFavs = room;
				}
			}
		}

		favRooms.remove(tFavs);

		if( !favRooms.isEmpty() )
		{
			for (Room room : favRooms)
			{
				new DeleteTask().execute(room);
			}
		}

		// Falls back to the room found or created above when the scan found none.
		if (tFavs == null)
			tFavs = favsRoom;

		return tFavs;
	}
	
	/**
	 * Gets the first room carrying the favorites icon (-2)
	 *
	 * @param iconIndex - not consulted
	 * @return Room or null
	 */
	private Room getRoomByIcon(int iconIndex)
	{
		Room thisRoom = null;

		for (Room item : rooms)
		{
			if (item.icon == -2)
			{
				thisRoom = item;
				break;
			}
		}

		return thisRoom;
	}
	
	/**
	 * tries to get a room that matches "Favorites" in the name
	 *
	 * @return Room or null
	 */
	private Room getFavoritesByName()
	{
		WebDataItemList<Room> favRooms = new WebDataItemList<Room>();

		for (Room room : rooms)
		{
			// The whole name must equal "favorites", ignoring case, so "My Favorites" does not
			// match. The lowest ID wins among matches.
			if (room.roomName.compareToIgnoreCase("favorites") == 0)
			{
				favRooms.add( room );
			}
		}

		Room favRoom = null;
		for (Room room : favRooms)
		{
			if (favRoom == null)
			{
				favRoom = room;
			}
			else if (favRoom.ID > room.ID)
			{
				favRoom = room;
			}
		}

		// The chosen room is retagged with icon -2 and saved in the background, so later calls
		// find it by icon.
		if (favRoom != null && favRoom.icon != -2 )
		{
			favRoom.icon = -2;

			new SaveWebDataItemTask().execute( favRoom );
		}

		return favRoom;
	}
	public MediaSetting getSonosMediaSettings()
	{
		// Returns the first media setting with type 1, or null if none has it.
		MediaSetting mSetting = null;
		if (mediaSettings.size() > 0)
		{
			for (int i = 0; i < mediaSettings.size(); ++i)
			{
				MediaSetting setting = mediaSettings.get(i);
				if (setting.type == 1)
				{
					mSetting = setting;
					break;
				}
			}
		}
		
		return mSetting;
	}
	
	public int getCountSonosPlayers()
	{
		int iCount = 0;
		for( Device dev : devices )
		{
			if( dev.isSonosPlayer() )
			{
				iCount++;
			}
		}
		return iCount;
	}
	
	/**
	 * defaultTab holds one of the tab constants; the constructor sets favoritesTab.
	 */
	public int		defaultTab;
	public int		defaultThermostatTemperature;
	public boolean	connectedRemote;
	
	public Camera getDefaultCamera()
	{
		// Returns the camera matching a positive preferences.defaultCameraID as soon as the scan
		// reaches it, otherwise the camera with the lowest ID. Example: IDs 9, 4 and 6 with no
		// preference return 4; with preference 6 the result is 6.
		Camera foundCam = null;

		for (Camera camera : cameras)
		{
			if (foundCam == null)
			{
				foundCam = camera;
			}
			else if (foundCam.ID > camera.ID)
			{
				foundCam = camera;
			}

			if( preferences != null )
			{
			if( preferences.defaultCameraID > 0 && camera.ID == preferences.defaultCameraID )
			{
				return camera;
			}
			}
		}

		if( foundCam != null )
		{
			return foundCam; 
		}
		if( cameras.size() > 0 )
		{
			return cameras.get( 0 );
		}
		return null;
	}
	
	public int getCountSensorDevices()
	{
		int iCount = 0;
		for( Device dev : devices )
		{
			// Counts devCat 16 devices whose subCat is 1, 2, 8, 9 or 10; other subcategories in
			// category 16 are not counted.
			if( dev.devCat == 16 && dev.subCat == 8 )
			{
				iCount++;
			}
			else if( dev.devCat == 16 && dev.subCat == 9 )
			{
				iCount++;
			}
			else if( dev.devCat == 16 && dev.subCat == 10 )
			{
				iCount++;
			}
			else if( dev.devCat == 16 && dev.subCat == 1 )
			{
				iCount++;
			}
			else if( dev.devCat == 16 && dev.subCat == 2 )
			{
				iCount++;
			}
		}
		return iCount;
	}
	
	public int getCountScheduledItems()
	{
		int iCount = 0;
		for( Device dev : devices )
		{
			// A device or scene counts as scheduled when its day mask is nonzero and at least one
			// of its on or off times differs from "00:00". Example: dayMask 62 with on "00:00" and
			// off "07:30" counts.
			if( dev.dayMask == 0 )
			{
				continue;
			}
			if( !dev.onTime.equalsIgnoreCase( "00:00" ) || !dev.offTime.equalsIgnoreCase( "00:00" ) )
			{
				iCount++;
			}
		}
		for( Scene scene : scenes )
		{
			if( scene.dayMask == 0 )
			{
				continue;
			}
			if( !scene.onTime.equalsIgnoreCase( "00:00" ) || !scene.offTime.equalsIgnoreCase( "00:00" ) )
			{
				iCount++;
			}
		}
		return iCount;
	}
	
	public ArrayList<Scene> finaAllScenesByDeviceiid( String iid, int group )
	{
		// -1 lies outside the 0 to 3 filter range, so every scene that contains the device is
		// returned.
		return findAllScenesByDevice( iid, group, -1 );
	}
	
	public ArrayList<Scene> findAllScenesByDevice( String iid, int group, int roleMask )
	{
		ArrayList<Scene> list = new ArrayList<Scene>();
		SceneDevice sceneDev = null;
				
		for( Scene scene : scenes )
		{
			sceneDev = scene.findSceneDevice( iid, group );
			if( sceneDev != null )
			{
				// A roleMask from 0 to 3 acts as a bit filter. Mask 2 keeps a scene device with
				// roleMask 3 (3 & 2 = 2) but drops one with roleMask 1. Mask 0 keeps none, and
				// values outside the range skip filtering.
				if( roleMask >= 0 && roleMask <= 3 )
				{
					if( ( sceneDev.roleMask & roleMask ) != 0 )
					{
						list.add( scene );	
					}
				}
				else
				{
					list.add( scene );
				}
			}
		}
		return list;
	}
	
	// HouseExtProperty ----------------------------------------------------
	public HouseExtProperty findExtPropertyByKey( int key ){
		HouseExtProperty extProp = null;
		// Creates an empty list on first use, so callers such as save, onUpdate and the RHR
		// setters can append after a miss. Returns the first entry with the key.
		if (ExtPropertyList == null)
			ExtPropertyList = new ArrayList<HouseExtProperty>();
		for (HouseExtProperty ext: ExtPropertyList){
			if (key == ext.getExtPropID()){
				extProp = ext;
				break;
			}
			
		}
		return extProp;
	}
	
	public void setRHRsceneId(int SceneId)
	{
		// Looks up key 31 and appends a new entry on a miss; the list exists because
		// findExtPropertyByKey created it. The value changes only in memory and reaches the server
		// with the next save or onUpdate.
		HouseExtProperty extProp = findExtPropertyByKey(31);
		if (extProp==null)
		{
			extProp = new HouseExtProperty();
			ExtPropertyList.add(extProp);
		}
		
		extProp.setExtPropID(31);
		extProp.setPropValue(String.valueOf(SceneId));
	}
	
	public void setRHRdeviceId(int deviceId)
	{
		// Same as setRHRsceneId, but for key 32.
		HouseExtProperty extProp = findExtPropertyByKey(32);
		if (extProp==null)
		{
			extProp = new HouseExtProperty();
			ExtPropertyList.add(extProp);
		}
		
		extProp.setExtPropID(32);
		extProp.setPropValue(String.valueOf(deviceId));
	}
}
