/*
 * Camera holds one camera's connection details and moves them between server JSON, web requests
 * and Android Parcels. load reads a server record, save turns the fields back into that shape, and
 * onCreate, onUpdate and onDelete fill the request for the add, modify and delete calls.
 * onResponse stores the ID that the server sends back. When model equals HIGH_DEF_VER, the extra
 * fields travel as an ExtPropertyList of ID/value pairs that is rebuilt from the fields on each
 * write. buildViewUrl and getCameraIP fetch the owning house from Account when none is set.
 */
package com.ixmelix.IxmelixService;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.HouseExtProperty;
import com.ixmelix.hub2.util.BeanUtil;
import com.jallevan.sdk.UtilLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends WebDataItem implements Parcelable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Sentinel model value: load sets model to it when the product-type property reads "HDCamera",
	 * and each writer adds the extended property list only when model equals it.
	 */
	public static final int HIGH_DEF_VER		= 0x2BB462;
	
	public String  cameraName="";
	public String  username="admin";
	public String  password="";
	public String  url="";
	public String  viewCgi="";
	public int port;
	public int model;
	public int icon;	
	public boolean favorite;
	
	public String devName;
	public String ip;
	//For high definition camera
	public String mac;
	public int webPort;
	public int mediaPort;
	public String uid;
	public int deviceType;
	public int dhcpenable;
	/**
	 * Read only through isP2Psupported, which also demands a non-empty uid.
	 */
	private int p2pSupported;
	public int isP2pUsed;
	private int p2pEnabled;
	public int p2pPort;	
	
	public boolean isAuthorized;
	public int reserve1;
	public int reserve2;
	public int reserve3;
	public int reserve4;
	/**
	 * These fields are not carried through writeToParcel, ID and house are not either, so a Parcel
	 * copy has them at their defaults.
	 */
	public int handleConnection;

	/**
	 * load replaces this list, and save, onCreate and onUpdate rebuild it from the current fields
	 * when the camera is high definition.
	 */
	public List<HouseExtProperty> ExtPropertyList;
	/**
	 * Null after the no-arg constructor or a Parcel copy; buildViewUrl and getCameraIP fill it on
	 * demand, but delete, onCreate and onUpdate read it directly.
	 */
	public House house;
	
	/**
	 * Reads values in exactly the order writeToParcel writes them, so adding or moving a field
	 * means changing both in step.
	 */
	public static final Parcelable.Creator<Camera> CREATOR = new Parcelable.Creator<Camera>() {
		public Camera createFromParcel(Parcel in) {
			Camera device = new Camera();
			device.cameraName = in.readString();
			device.username = in.readString();     	
			device.password = in.readString();     	
			device.url = in.readString();     	
			device.viewCgi = in.readString();     	
			device.port = in.readInt();    	
			device.model = in.readInt();
			device.icon = in.readInt();
			// writeToParcel stores favorite as 1 or 0.
			device.favorite = in.readInt()>0;	

			device.devName = in.readString();
			device.ip = in.readString(); 
			//For high definition camera
			device.mac = in.readString(); 
			device.webPort = in.readInt();
			device.mediaPort= in.readInt();
			device.uid= in.readString(); 
			device.deviceType= in.readInt();
			device.dhcpenable= in.readInt();
			device.p2pSupported= in.readInt();
			device.isP2pUsed= in.readInt();
			device.p2pEnabled= in.readInt();
			device.p2pPort= in.readInt();	
			return device;
		}
		
		
		public Camera[] newArray(int size) {
			return new Camera[size];
		}
	};
	
	public Camera() {
		house = null;
	}	
	/**
	 * The base class takes the house's credentials, so this constructor needs a non-null house.
	 */
	public Camera(House _house) {
		super(_house.credentials);
		house = _house;
	}
	
	public boolean isP2Psupported() {
		return (p2pSupported==1)&&(uid!=null) && (uid.length()>0);
	}
	/**
	 * uid is stored even when the flag is refused; for example setP2Psupported(1, "") sets uid to
	 * "" and returns false.
	 */
	public boolean setP2Psupported(int nSupportedFlag, String UID) {
		uid = UID;
		p2pSupported = (nSupportedFlag==1) && (uid!=null) && (uid.length()>0)
				? 1 : 0;
		return p2pSupported==1;
	}
	
	public boolean isP2Penabled() {
		return (p2pEnabled==1)&&(uid!=null) && (uid.length()>0);
	}
	/**
	 * Stores the flag alone; isP2Penabled still reports false while uid is null or empty.
	 */
	public void setP2Penabled(boolean bEnabled) {
		p2pEnabled = bEnabled?1:0;
	}
	
	@Override
	public void load(JSONObject data) throws JSONException {
		UtilLog.d("Camera load data="+data);
		
		ID = data.getInt("CameraID");
		
		cameraName = data.getString("CameraName");
		
		String userPass = data.getString("Creds");
		// Splits at the first colon, so "admin:12:34" gives username "admin" and password "12:34".
		// A leading colon (index 0) fails the test, and the whole string becomes the username.
		int colon = userPass.indexOf(':');
		if (colon > 0) {
			username = userPass.substring(0, colon);
			password = userPass.substring(colon + 1);
		}
		else {
			username = userPass;
			password = "";
		}
		
		favorite = data.getBoolean("Favorite");
		model = data.getInt("Model");
		// A null Icon leaves icon at its current value.
		if (!data.isNull("Icon"))
			icon = data.getInt("Icon");
		// An ExtPropertyList entry with ID 5 further down replaces this value.
		uid = data.getString("SerialNumber");// get camera uid
		
		String fullViewUrl = data.getString("Url");
		colon = fullViewUrl.lastIndexOf(':');
		if (colon > 0) {
			url = fullViewUrl.substring(0, colon);
			colon++;
			
			String portStr = "";
			int slash = fullViewUrl.lastIndexOf('/');
			if (slash > colon) {
				portStr = fullViewUrl.substring(colon, slash);
				viewCgi = fullViewUrl.substring(slash + 1);
			}
			else {
				portStr = fullViewUrl.substring(colon);
				viewCgi = "videostream.cgi";			
			}
			try {
				port = Integer.parseInt(portStr);
			} catch (Exception ex) {
				// A port that does not parse falls back to 80.
				port = 80;
			}
		}
		else {		
			// Without a colon, "host/snap.cgi" gives url "host" and viewCgi "snap.cgi". Without a
			// slash as well, url keeps its current value.
			int slash = fullViewUrl.lastIndexOf('/');
			if (slash > 0) {
					url = fullViewUrl.substring(0, slash);
					viewCgi = fullViewUrl.substring(slash + 1);
			}
			else {
				viewCgi = "videostream.cgi";			
			}			
			port = 80;
		}
		// Both ports copy the parsed port, so a camera loaded from JSON has web, media and view
		// ports equal.
		webPort = port;
		mediaPort = webPort;
		
		if(data.has("ExtPropertyList")){
			ExtPropertyList = BeanUtil.parseBeanList(data.getJSONArray("ExtPropertyList"), HouseExtProperty.class);
		
			if((ExtPropertyList!=null )&&(ExtPropertyList.size()>0)){
				// Entries are applied in list order, so a later duplicate ID overrides an earlier
				// one. IDs not listed are ignored, and numbers that fail to parse become 0.
				for (HouseExtProperty temp : ExtPropertyList){
					switch(temp.getExtPropID()){
						case 5:{ // UID
								uid = temp.getPropValue();
								break;
							}
						case 1:{ // product type
							// Any other product type leaves model at the value read from "Model".
							if(temp.getPropValue().compareToIgnoreCase("HDCamera")==0){
								model = HIGH_DEF_VER;
							}
							break;
						}
						case 15:{ // stream type
							try{
								deviceType = Integer.parseInt(temp.getPropValue());
							}catch(Exception e){
								deviceType = 0;
							}
							break;
						}
						case 16:{ // MAC
								mac = temp.getPropValue();
								break;
							}
						case 19:{ // DHCP enable
							try{
								dhcpenable = Integer.parseInt(temp.getPropValue());
							}catch(Exception e){
								dhcpenable = 0;
							}
							break;
						}
						case 37:{ // p2p support
							try{
								p2pSupported = Integer.parseInt(temp.getPropValue());
							}catch(Exception e){
								p2pSupported = 0;
							}			
							break;
						}
						case 36:{ // p2p enabled
							try{
								p2pEnabled = Integer.parseInt(temp.getPropValue());
							}catch(Exception e){
								p2pEnabled = 0;
							}			
							break;
						}
						case 39:{ // p2p used
							try{
								isP2pUsed = Integer.parseInt(temp.getPropValue());
							}catch(Exception e){
								isP2pUsed = 0;
							}
							break;
						}
						case 35:{ // p2p port
							try{
								p2pPort = Integer.parseInt(temp.getPropValue());
							}catch(Exception e){
								p2pPort = 0;
							}
							break;
						}
	
					}
	
				}
			}
			
		}

	}

	@Override
	public JSONObject save() {
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("CameraID", ID);
		params.put("CameraName", cameraName);
		
		// The credentials are joined with a colon, matching the split in load. That split happens
		// at the first colon, so the round trip holds only for a username without one.
		String creds = username;
		creds += (':');
		creds += password;
		
		params.put("Creds", creds);
		params.put("Favorite", favorite);
		params.put("Model", model);
		params.put("Icon", icon);
		params.put("SerialNumber", uid);
	
		params.put("Url", String.format("%s:%d/%s", url, port, viewCgi));
		if(model == HIGH_DEF_VER)
		{
			// Discards whatever load read and writes ten entries from the current fields. This
			// includes the manufacturer entry (ID 6), which load does not read back.
			ExtPropertyList = new ArrayList<HouseExtProperty>();
			HouseExtProperty uid_prop = new HouseExtProperty();
			uid_prop.setExtPropID(5);
			uid_prop.setPropValue(uid);
			HouseExtProperty productType_prop = new HouseExtProperty();
			productType_prop.setExtPropID(1);
			productType_prop.setPropValue("HDCamera");
			HouseExtProperty manufacturer_prop = new HouseExtProperty();
			manufacturer_prop.setExtPropID(6);
			manufacturer_prop.setPropValue("IXMELIX");
			HouseExtProperty mac_prop = new HouseExtProperty();
			mac_prop.setExtPropID(16);
			mac_prop.setPropValue(mac);
			//stream type
			HouseExtProperty streamType_prop = new HouseExtProperty();
			streamType_prop.setExtPropID(15);
			streamType_prop.setPropValue(Integer.toString(deviceType));
			//dhcpenable
			HouseExtProperty dhcpEnabled_prop = new HouseExtProperty();
			dhcpEnabled_prop.setExtPropID(19);
			dhcpEnabled_prop.setPropValue(Integer.toString(dhcpenable));
			//p2p support
			HouseExtProperty p2pSupported_prop= new HouseExtProperty();
			p2pSupported_prop.setExtPropID(37);
			p2pSupported_prop.setPropValue(Integer.toString(p2pSupported));
			//p2p enabled
			HouseExtProperty p2pEnabled_prop= new HouseExtProperty();
			p2pEnabled_prop.setExtPropID(36);
			p2pEnabled_prop.setPropValue(Integer.toString(p2pEnabled));
			//isP2pUsed
			HouseExtProperty p2pIsUsed_prop= new HouseExtProperty();
			p2pIsUsed_prop.setExtPropID(39);
			p2pIsUsed_prop.setPropValue(Integer.toString(isP2pUsed));
			// p2p Port
			HouseExtProperty p2pPort_prop= new HouseExtProperty();
			p2pPort_prop.setExtPropID(35);
			p2pPort_prop.setPropValue(Integer.toString(p2pPort));
			
			ExtPropertyList.add(uid_prop);
			ExtPropertyList.add(manufacturer_prop);
			ExtPropertyList.add(mac_prop);
			ExtPropertyList.add(streamType_prop);
			ExtPropertyList.add(dhcpEnabled_prop);
			ExtPropertyList.add(productType_prop);
			ExtPropertyList.add(p2pSupported_prop);
			ExtPropertyList.add(p2pEnabled_prop);
			ExtPropertyList.add(p2pPort_prop);
			ExtPropertyList.add(p2pIsUsed_prop);
			
			// If building the array throws, the record goes out without an ExtPropertyList key.
			try 
			{
				JSONArray arr = new JSONArray();
				for (HouseExtProperty tem : ExtPropertyList) {
					JSONObject obj  =new JSONObject();
					obj.put("ExtPropID", tem.getExtPropID());
					obj.put("PropValue", tem.getPropValue());
					arr.put(obj);
				}
				
				params.put("ExtPropertyList", arr);			
			} catch (Exception e) {
			}
			
		}
		
		return new JSONObject(params);
	}

	@Override
	public void delete() throws JSONException, IOException {
		// The base deletion runs first. The camera is then unlinked from every room it belongs to
		// and from the house's list.
		super.delete();
		for (Room room : rooms)
			room.cameras.remove(this);
		house.cameras.remove(this);
		
	}
	
	/**
	 * This group and the start/stop group below share values, for example CAMERA_UP and
	 * CAMERA_UP_STOP are both 1. An int means a different command depending on which group the
	 * caller uses.
	 */
	public static final int CAMERA_UP = 1;
	public static final int CAMERA_DOWN = 0;
	public static final int CAMERA_LEFT = 2;
	public static final int CAMERA_RIGHT = 3;
	public static final int CAMERA_STOP = 4;
	
	public static final int CAMERA_UP_START = 0;
	public static final int CAMERA_UP_STOP = 1;
	public static final int CAMERA_DOWN_START = 2;
	public static final int CAMERA_DOWN_STOP = 3;
	public static final int CAMERA_RIGHT_START = 4;
	public static final int CAMERA_RIGHT_STOP = 5;
	public static final int CAMERA_LEFT_START = 6;
	public static final int CAMERA_LEFT_STOP = 7;

	@Override
	protected void onCreate(WebMethodInfo info) {
		// No CameraID is sent because the server assigns one, and onResponse stores it.
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("HouseID", house.ID);
		params.put("CameraName", cameraName);
		
		String creds = username;
		creds += (':');
		creds += password;
		
		params.put("Creds", creds);
		params.put("Favorite", favorite);
		params.put("Model", model);
		params.put("Icon", icon);
		params.put("SerialNumber", uid);
		
		if(model == HIGH_DEF_VER)
		{
			ExtPropertyList = new ArrayList<HouseExtProperty>();
			HouseExtProperty uid_prop = new HouseExtProperty();
			uid_prop.setExtPropID(5);
			uid_prop.setPropValue(uid);
			HouseExtProperty manufacturer_prop = new HouseExtProperty();
			manufacturer_prop.setExtPropID(6);
			manufacturer_prop.setPropValue("IXMELIX");
			HouseExtProperty mac_prop = new HouseExtProperty();
			mac_prop.setExtPropID(16);
			mac_prop.setPropValue(mac);
			//stream type
			HouseExtProperty streamType_prop = new HouseExtProperty();
			streamType_prop.setExtPropID(15);
			streamType_prop.setPropValue(Integer.toString(deviceType));
			//dhcpenable
			HouseExtProperty dhcpEnabled_prop = new HouseExtProperty();
			dhcpEnabled_prop.setExtPropID(19);
			UtilLog.d("Camera oncreate dhcpenable="+dhcpenable);
			dhcpEnabled_prop.setPropValue(Integer.toString(dhcpenable));
			HouseExtProperty productType_prop = new HouseExtProperty();
			productType_prop.setExtPropID(1);
			productType_prop.setPropValue("HDCamera");
			//p2p support
			HouseExtProperty p2pSupported_prop= new HouseExtProperty();
			p2pSupported_prop.setExtPropID(37);
			p2pSupported_prop.setPropValue(Integer.toString(p2pSupported));
			//p2p enabled flag
			HouseExtProperty p2pEnabled_prop= new HouseExtProperty();
			p2pEnabled_prop.setExtPropID(36);
			p2pEnabled_prop.setPropValue(Integer.toString(p2pEnabled));
			//isP2pUsed
			HouseExtProperty p2pIsUsed_prop= new HouseExtProperty();
			p2pIsUsed_prop.setExtPropID(39);
			p2pIsUsed_prop.setPropValue(Integer.toString(isP2pUsed));
			// p2p Port
			HouseExtProperty p2pPort_prop= new HouseExtProperty();
			p2pPort_prop.setExtPropID(35);
			p2pPort_prop.setPropValue(Integer.toString(p2pPort));
			
			ExtPropertyList.add(uid_prop);
			ExtPropertyList.add(manufacturer_prop);
			ExtPropertyList.add(mac_prop);
			ExtPropertyList.add(streamType_prop);
			ExtPropertyList.add(dhcpEnabled_prop);
			ExtPropertyList.add(productType_prop);
			ExtPropertyList.add(p2pSupported_prop);
			ExtPropertyList.add(p2pEnabled_prop);
			ExtPropertyList.add(p2pPort_prop);
			ExtPropertyList.add(p2pIsUsed_prop);
			
			try 
			{
				JSONArray arr = new JSONArray();
				for (HouseExtProperty tem : ExtPropertyList) {
					JSONObject obj  =new JSONObject();
					obj.put("ExtPropID", tem.getExtPropID());
					obj.put("PropValue", tem.getPropValue());
					arr.put(obj);
				}			
				params.put("ExtPropertyList", arr);			
			} catch (Exception e) {
			}
			
		}
		
		params.put("Url", String.format("%s:%d/%s", url, port, viewCgi));
		// Appends the operation name to the base URI prepared by the caller.
		info.uri += "AddCamera";
		info.data = new JSONObject(params);
		UtilLog.d("Camera oncreate info.data="+info.data);
	}

	@Override
	protected void onUpdate(WebMethodInfo info) {
		Map<String, Object> params = new TreeMap<String, Object>();
		// Unlike onCreate, both CameraID and HouseID are sent so the server can find the existing
		// record.
		params.put("CameraID", ID);
		params.put("HouseID", house.ID);
		params.put("CameraName", cameraName);
		
		String creds = username;
		creds += (':');
		creds += password;
		
		params.put("Creds", creds);
		params.put("Favorite", favorite);
		params.put("Model", model);
		params.put("Icon", icon);
		params.put("SerialNumber", uid);
	
		params.put("Url", String.format("%s:%d/%s", url, port, viewCgi));
		if(model == HIGH_DEF_VER)
		{
			ExtPropertyList = new ArrayList<HouseExtProperty>();
			HouseExtProperty uid_prop = new HouseExtProperty();
			uid_prop.setExtPropID(5);
			uid_prop.setPropValue(uid);
			HouseExtProperty manufacturer_prop = new HouseExtProperty();
			manufacturer_prop.setExtPropID(6);
			manufacturer_prop.setPropValue("IXMELIX");
			HouseExtProperty mac_prop = new HouseExtProperty();
			mac_prop.setExtPropID(16);
			mac_prop.setPropValue(mac);
			//stream type
			HouseExtProperty streamType_prop = new HouseExtProperty();
			streamType_prop.setExtPropID(15);
			streamType_prop.setPropValue(Integer.toString(deviceType));
			//dhcpenable
			HouseExtProperty dhcpEnabled_prop = new HouseExtProperty();
			dhcpEnabled_prop.setExtPropID(19);
			dhcpEnabled_prop.setPropValue(Integer.toString(dhcpenable));
			HouseExtProperty productType_prop = new HouseExtProperty();
			productType_prop.setExtPropID(1);
			productType_prop.setPropValue("HDCamera");
			//p2p support
			HouseExtProperty p2pSupported_prop= new HouseExtProperty();
			p2pSupported_prop.setExtPropID(37);
			p2pSupported_prop.setPropValue(Integer.toString(p2pSupported));
			//p2p enabled flag
			HouseExtProperty p2pEnabled_prop= new HouseExtProperty();
			p2pEnabled_prop.setExtPropID(36);
			p2pEnabled_prop.setPropValue(Integer.toString(p2pEnabled));
			//isP2pUsed
			HouseExtProperty p2pIsUsed_prop= new HouseExtProperty();
			p2pIsUsed_prop.setExtPropID(39);
			p2pIsUsed_prop.setPropValue(Integer.toString(isP2pUsed));
			// p2p Port
			HouseExtProperty p2pPort_prop= new HouseExtProperty();
			p2pPort_prop.setExtPropID(35);
			p2pPort_prop.setPropValue(Integer.toString(p2pPort));
			
			ExtPropertyList.add(uid_prop);
			ExtPropertyList.add(manufacturer_prop);
			ExtPropertyList.add(mac_prop);
			ExtPropertyList.add(streamType_prop);
			ExtPropertyList.add(dhcpEnabled_prop);
			ExtPropertyList.add(productType_prop);
			ExtPropertyList.add(p2pSupported_prop);
			ExtPropertyList.add(p2pEnabled_prop);
			ExtPropertyList.add(p2pPort_prop);
			ExtPropertyList.add(p2pIsUsed_prop);
			
			try 
			{
				JSONArray arr = new JSONArray();
				for (HouseExtProperty tem : ExtPropertyList) {
					JSONObject obj  =new JSONObject();
					obj.put("ExtPropID", tem.getExtPropID());
					obj.put("PropValue", tem.getPropValue());
					arr.put(obj);
				}
				
				params.put("ExtPropertyList", arr);			
			} catch (Exception e) {
			}
			
		}
		
		
		info.uri += "ModifyCamera";
		info.data = new JSONObject(params);
		
	}

	@Override
	protected void onDelete(WebMethodInfo info) {
		// Only the ID is needed to delete.
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("CameraID", ID);
		
		info.uri += "DeleteCamera";
		info.data = new JSONObject(params);
		
	}

	@Override
	protected void onResponse(String response) {
		try{
			// On a parse or server error the stack trace is printed and ID keeps its earlier
			// value.
			ID = parseIDResponse(response);
		}catch(IOException ex){
			ex.printStackTrace();
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	protected static int parseIDResponse(String text) throws JSONException, IOException {
		JSONObject json = new JSONObject(text);
		int id = json.getInt("ID");	
		int success = json.getInt("success");
		// Throws only when ID and success are both 0, using the "error" text; an ID of 0 with a
		// non-zero success is returned as 0. A missing key throws JSONException.
		if (id == 0 && success == 0) {
			String error = json.getString("error");
			throw new IOException(error);
		}
		return id;
	}
	

	/**
	 * Rooms that list this camera, which delete walks to remove it.
	 */
	public final WebDataItemList<Room> rooms = new WebDataItemList<Room>();
	
	public boolean isRemote = false;
	
	public int streamType = 0;

	public String buildViewUrl() {
		String viewUrl ="";
		if(house == null )
			house = Account.getInstance().getHouse(null);
		
		// When the house is reached remotely, or its IP equals Remote_IP, the stream goes through
		// the house IP on the camera's port; otherwise the camera's own url is used. house.IP must
		// be non-null here.
		if((house != null) && ( house.connectedRemote || (house.IP.compareToIgnoreCase(house.Remote_IP)==0 )))
		{
			viewUrl = String.format("http://%s:%d/%s?user=%s&pwd=%s", house.IP, port, viewCgi,Uri.encode(username),Uri.encode(password));
		}
		else if(null != url && url.length() != 0)
		{

			if(url.startsWith("http://" ))
			{
				viewUrl = String.format("%s:%d/%s?user=%s&pwd=%s",url, port, viewCgi,Uri.encode(username),Uri.encode(password));
			}
			else
			{
				viewUrl = String.format("http://%s:%d/%s?user=%s&pwd=%s",url, port, viewCgi,Uri.encode(username),Uri.encode(password));
			}
		}
		else
		{
			// An empty or null url is returned as it is.
			viewUrl = url;
		}
		
		return viewUrl;
	}
	
	public String getCameraIP(){
		
		String viewUrl = null;
		if(house == null )
		{
			house = Account.getInstance().getHouse(null);			
			if(null == house)
			{
				// If Account has no house, settings are reloaded from local storage and the lookup
				// is tried once more. The method returns null if there is still no house.
				TheApp.getInstance().loadSettingsFromLocal();
				house = Account.getInstance().getHouse(null);
			}
		}
		
		if(null != house)
		{
			if(( house.connectedRemote )||(house.IP.compareToIgnoreCase(house.Remote_IP)==0 ))
			{
				viewUrl = house.IP;
			}
			else
			{
				if(url.startsWith("http://" ))
				{
					viewUrl = url.replace("http://", "");
				}
				else
				{
					viewUrl = url;
				}
			}
		}
		
		return viewUrl;
	}
		
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in CREATOR.createFromParcel.
		dest.writeString(cameraName);
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(url);
		dest.writeString(viewCgi);
    	dest.writeInt(port);
    	dest.writeInt(model);
    	dest.writeInt(icon);			
    	dest.writeInt(favorite?1:0);
		dest.writeString(devName);
		dest.writeString(ip); 
		//For high definition camera
		dest.writeString(mac); 
		dest.writeInt(webPort);
		dest.writeInt(mediaPort);
		dest.writeString(uid); 
		dest.writeInt(deviceType);
		dest.writeInt(dhcpenable);
		dest.writeInt(p2pSupported);
		dest.writeInt(isP2pUsed);
		dest.writeInt(p2pEnabled);
		dest.writeInt(p2pPort);			

	}
	
	public boolean isHighDef()
	{
		return model == HIGH_DEF_VER;
	}
	
}
