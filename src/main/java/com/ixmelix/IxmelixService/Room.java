/*
 * Models one room of a house as a server-backed record. load copies a JSON object into the fields,
 * resolves the camera, device and scene ID lists against the owning house's collections, and links
 * each member back to the room. The onCreate, onUpdate and onDelete hooks build sorted JSON bodies
 * and append an endpoint name to the request URI, and onResponse stores the ID the server returns.
 * delete removes the room on the server first, then unlinks it from its members and from the
 * house.
 */
package com.ixmelix.IxmelixService;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room extends WebDataItem {
    /**
     * Owning house: supplies the credentials, the HouseID sent with every request and the
     * collections that member IDs are resolved against.
     */
    public final House house;

    public int icon;
    public String roomName;
    public boolean visible;
    public boolean favorite;

    /**
     * Each list is given the ID key of its member type; load fills it from a house collection and
     * save writes it back out.
     */
    public final WebDataItemReferenceList<Camera> cameras = new WebDataItemReferenceList<Camera>("CameraID");
    public final WebDataItemReferenceList<Device> devices = new WebDataItemReferenceList<Device>("DeviceID");
    public final WebDataItemReferenceList<Scene> scenes = new WebDataItemReferenceList<Scene>("SceneID");

    public Room(House house) {
        super(house.credentials);
        this.house = house;
    }

    /**
     * Throws JSONException if any of the five scalar keys is missing or of the wrong type. A
     * missing or null member list leaves that list empty, and each clear makes a reload replace
     * the previous members rather than add to them.
     */
    public void load(JSONObject data) throws JSONException {
        ID = data.getInt("RoomID");
        roomName = data.getString("RoomName");
        visible = data.getBoolean("Visible");
        icon = data.getInt("Icon");
        favorite = data.getBoolean("Favorite");

        cameras.clear();
        if (!data.isNull("CameraList")) {
            JSONArray cameras = data.getJSONArray("CameraList");
            this.cameras.load(cameras, house.cameras);
        }
        // When CameraList was null the list is empty here, so no camera is linked.
        for (Camera camera : cameras) camera.rooms.add(this);

        devices.clear();
        if (!data.isNull("DeviceList")) {
            JSONArray devices = data.getJSONArray("DeviceList");
            this.devices.load(devices, house.devices);
        }
        for (Device device : devices) device.rooms.add(this);

        scenes.clear();
        if (!data.isNull("SceneList")) {
            JSONArray scenes = data.getJSONArray("SceneList");
            this.scenes.load(scenes, house.scenes);
        }
        for (Scene scene : scenes) scene.rooms.add(this);
    }

    public JSONObject save() {
        TreeMap<String, Object> data = new TreeMap<String, Object>();
        data.put("HouseID", house.ID);
        data.put("RoomID", ID);
        data.put("DeviceList",	devices.save());
        data.put("Favorite", favorite);
        data.put("Icon", icon);
        data.put("RoomName", roomName);
        data.put("Visible", visible);
        data.put("CameraList",	cameras.save());
        data.put("DeviceList",	devices.save());
        data.put("SceneList",	scenes.save());
        return new JSONObject(data);
    }

    public void delete() throws JSONException, IOException {
        // The server delete runs first; if it throws, the room stays linked to its members and to
        // the house.
        super.delete();
        for (Camera camera : cameras) camera.rooms.remove(this);
        for (Device device : devices) device.rooms.remove(this);
        for (Scene scene : scenes) scene.rooms.remove(this);
        house.rooms.remove(this);
    }

    @Override
    protected void onCreate(WebMethodInfo info) {
        TreeMap<String, Object> data = new TreeMap<String, Object>();
        data.put("HouseID",	house.ID);
        data.put("Favorite", favorite);
        data.put("Icon", icon);
        data.put("RoomName", roomName);
        data.put("Visible", visible);
        data.put("CameraList",	cameras.save());
        data.put("DeviceList",	devices.save());
        data.put("SceneList",	scenes.save());
        info.uri += "AddRoom";
        info.data = new JSONObject(data);
    }

    @Override
    protected void onUpdate(WebMethodInfo info) {
        TreeMap<String, Object> data = new TreeMap<String, Object>();
        data.put("HouseID",	house.ID);
        data.put("RoomID",	ID);
        data.put("Favorite", favorite);
        data.put("Icon", icon);
        data.put("RoomName", roomName);
        data.put("Visible", visible);
        data.put("CameraList",	cameras.save());
        data.put("DeviceList",	devices.save());
        data.put("SceneList",	scenes.save());
        info.uri += "ModifyRoom";
        info.data = new JSONObject(data);
    }

    @Override
    protected void onDelete(WebMethodInfo info) {
        TreeMap<String, Object> data = new TreeMap<String, Object>();
        data.put("RoomID",		ID);
        data.put("HouseID",	house.ID);
        info.uri  += "DeleteRoom";
        info.data = new JSONObject(data);
    }

    /**
     * Counts list entries, so 3 devices, 1 camera and 2 scenes give 6.
     */
    public int countRoomMembers() {
        return devices.size() + cameras.size() + scenes.size();
    }

    @Override
    protected void onResponse(String response) throws JSONException, IOException {
        try {
            ID = parseIDResponse(response);
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } catch (final JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Only when ID and success are both 0 is the error string raised as an IOException, so {ID: 0,
     * success: 1} returns 0 and {ID: 5, success: 0} returns 5.
     */
    protected static int parseIDResponse(String text) throws JSONException, IOException {
        JSONObject json = new JSONObject(text);
        int ID = json.getInt("ID");
        int success = json.getInt("success");
        if (ID == 0 && success == 0) {
            String error = json.getString("error");
            throw new IOException(error);
        }
        return ID;
    }
}
