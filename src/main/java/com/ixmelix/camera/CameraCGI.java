/*
 * Wraps a Camera record with the base HTTP address its CGI subclasses build requests from, and
 * defines plain holders for the settings they read back. The Camera is either adopted as given or
 * built from an address, port and credentials; getUrl then picks between the stored URL and the
 * house's remote address.
 */
package com.ixmelix.camera;

import com.ixmelix.IxmelixService.Camera;

import java.util.ArrayList;

public class CameraCGI {

    protected static final double MAX_BRIGHTNESS = 15.0;
    protected static final double MAX_CONTRAST = 6.0;

    protected Camera camera = null;

    public CameraCGI(Camera camera) {
        this.camera = camera;
    }

    public CameraCGI(String ip, int port, String username, String password) {
        Camera camera = new Camera();

        camera.url = String.format("http://%s:%d/", ip, port);
        camera.username = username;
        camera.password = password;
        camera.port = port;

        this.camera = camera;
    }

    protected String getUrl() {
        String url = camera.url;
        if ( camera.house.connectedRemote ) {
            url = "http://" + camera.house.IP;
        }
        return url;
    }

    public static class MFSetting {
        public boolean isFlip, isMirror;

    }

    public static class CameraSettings {

        public String ip;
        public boolean isdhcp;

        public int systemVerrsion;

        public int mediaPort;

        public String uid;
        public int deviceType;
        public String devName;

        public int webPort;

        public String mac;

        public int brightness;
        public int contrast;
        public int denoiselevel;
        public int saturation;
        public int hue;
        public int sharpness;

        public MFSetting mirrorFlipSettings = new MFSetting();

        public ArrayList<String> usernameList = new ArrayList<String>();
        public ArrayList<String> passwordList = new ArrayList<String>();
        public ArrayList<String> permissionList = new ArrayList<String>();
    }


}
