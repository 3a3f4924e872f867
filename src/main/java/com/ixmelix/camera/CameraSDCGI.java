/*
 * Controls a camera through its HTTP CGI endpoints, passing the username and password URI-encoded
 * as query parameters on every request. Settings are changed with camera_control.cgi and read back
 * by fetching two script-like pages and scanning them line by line for var assignments, which fill
 * a CameraSettings and may persist a changed model number on the Camera. Network changes combine a
 * new IP or port with the gateway, mask and DNS of the phone's current Wi-Fi; reboot and ping send
 * single requests and report only whether HttpUtil succeeded.
 */
package com.ixmelix.camera;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.comm.HttpUtil;
import com.ixmelix.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class CameraSDCGI extends CameraCGI {
    /**
     * Parameter numbers sent to camera_control.cgi; the flip constants below are values for
     * PARAM_FLIPMODE.
     */
    public static final int PARAM_BRIGHTNESS = 1;
    public static final int PARAM_CONTRAST = 2;
    public static final int PARAM_FLIPMODE = 5;

    public static final int VERTICAL_FLIP = 1;
    public static final int HORIZONTAL_FLIP = 2;

    public static final int NO_FLIP = 0;
    public static final int VERTICAL_HORIZONTAL_FLIP = 3;

    public CameraSDCGI(Camera camera) {
        super(camera);
    }

    public CameraSDCGI(String ip, int port, String username, String password) {
        super(ip, port, username, password);
    }

    public boolean setSetting(int param, int val) {
        boolean received = false;
        String url = getUrl();
        // Builds on getUrl, so a remotely connected house sends to the house IP plus camera.port.
        String full_url = String.format("%s:%d/camera_control.cgi?param=%d&value=%d&user=%s&pwd=%s", url, camera.port, param, val, Uri.encode(camera.username), Uri.encode(camera.password));

        try {
            // Exceptions raised by the request are logged and leave the result false.
            received = HttpUtil.httpNoResponseRequest(full_url);
        } catch (Exception e) {
            Log.d("IPCAM", "Unable to set setting");
        }
        return received;
    }

    public CameraSettings getCameraSettings() {
        CameraSettings settings = new CameraSettings();
        String url = getUrl();
        String full_get_camera_param = String.format("%s:%d/get_camera_params.cgi?user=%s&pwd=%s", url, camera.port, Uri.encode(camera.username), Uri.encode(camera.password));
        String full_get_param = String.format("%s:%d/get_params.cgi?user=%s&pwd=%s", url, camera.port, Uri.encode(camera.username), Uri.encode(camera.password));
        // Values that never appear in the response stay 0.
        int currentBrightness = 0, currentContrast = 0, currentFlipMode = 0;
        boolean dhcpEnabled = false;
        String htmlResponse = "";
        try {
            // Any IOException or IllegalArgumentException on this first page returns null; this
            // includes NumberFormatException when a matched line has no digits to parse.
            htmlResponse = HttpUtil.httpRequest(full_get_camera_param);
            BufferedReader br = new BufferedReader(new StringReader(htmlResponse));

            String strLine = "";
            while ((strLine = br.readLine()) != null) {
                if (strLine.startsWith("var brightness=")) {
                    // Strips every non-digit, so var brightness=128; yields 128.
                    currentBrightness = Integer.parseInt(strLine.replaceAll("\\D+", ""));
                } else if (strLine.startsWith("var contrast=")) {
                    currentContrast = Integer.parseInt(strLine.replaceAll("\\D+", ""));
                }
                if (strLine.startsWith("var flip=")) {
                    currentFlipMode = Integer.parseInt(strLine.replaceAll("\\D+", ""));
                }
            }
            br.close();
        } catch (IOException e) {
            if (e != null && e.getMessage() != null) {
                Log.d("IPCAM", e.getMessage());
            } else {
                Log.d("IPCAM", "Error Communicating With Camera");
            }
            return null;
        } catch (IllegalArgumentException e) {
            if (e != null && e.getMessage() != null) {
                Log.d("IPCAM", e.getMessage());
            } else {
                Log.d("IPCAM", "Error Communicating With Camera");
            }
            return null;
        }

        try {
            htmlResponse = HttpUtil.httpRequest(full_get_param);
            BufferedReader br = new BufferedReader(new StringReader(htmlResponse));
            String strLine = "";
            while ((strLine = br.readLine()) != null) {

                if (strLine.startsWith("var ip='0.0.0.0';")) {
                    dhcpEnabled = true;
                } else if (strLine.startsWith("var sys_ver=")) {

                    String strSysVersion = strLine.replaceAll("\\D+", "");

                    int sysVersion = 0;
                    if (strSysVersion.startsWith("1122") || strSysVersion.startsWith("1137")) {
                        sysVersion = 75790;
                    } else if (strSysVersion.startsWith("1125")) {
                        sysVersion = 75791;
                    }

                    // The model is saved only when it changes, updating an existing record when ID
                    // is positive and creating one otherwise; a save failure returns null.
                    if (camera.model != sysVersion) {
                        camera.model = sysVersion;
                        try {
                            if( camera.ID > 0 ){

                                camera.update();
                            }
                            else{
                                camera.create();
                            }
                        } catch (Exception e) {
                            return null;
                        }
                    }
                } else if (strLine.startsWith("var user")) {
                    // Takes the text between the last '=' and the last ';', e.g. var
                    // user1_name='admin'; gives admin after quotes are removed; permission values
                    // keep their raw text.
                    int index = strLine.lastIndexOf('=');
                    int index2 = strLine.lastIndexOf(';');
                    String value = strLine.substring(index + 1, index2);
                    if (strLine.contains("_name"))
                        settings.usernameList.add(value.replace("'", ""));
                    else if (strLine.contains("_pwd"))
                        settings.passwordList.add(value.replace("'", ""));
                    else if (strLine.contains("_pri"))
                        settings.permissionList.add(value);
                } else if (strLine.startsWith("var wifi")) {
                    // Reading stops at the first wifi line, so any user entries after it are
                    // ignored.
                    break;
                }
            }
            br.close();
        } catch (IOException e) {
            if (e != null && e.getMessage() != null) {
                Log.d("IPCAM", e.getMessage());
            } else {
                Log.d("IPCAM", "Error Communicating With Camera");
            }
            return null;
        }

        settings.brightness = currentBrightness;
        settings.contrast = currentContrast;
        settings.isdhcp = dhcpEnabled;
        // Bit 0x02 of the flip mode sets isFlip and bit 0x01 sets isMirror, so mode 3 sets both.
        settings.mirrorFlipSettings.isFlip = (currentFlipMode & 0x02) != 0;
        settings.mirrorFlipSettings.isMirror = (currentFlipMode & 0x01) != 0;
        return settings;
    }

    public boolean setIp(String camera_set_ip, Context context1) {
        int port = camera.port;
        // Keeps the current port and changes only the address.
        return setIPPort(port, camera_set_ip, context1);
    }

    public boolean setPort(int port, Context context1) {
        // Keeps the current host by stripping the scheme from getUrl and changes only the port.
        String ip = getUrl().replace("http://", "");
        return setIPPort(port, ip, context1);
    }

    public boolean setIPPort(int port, String ip, Context context1) {
        WifiManager wifi = (WifiManager) context1.getSystemService(Context.WIFI_SERVICE);
        // The gateway, mask and DNS sent to the camera are copied from the phone's current Wi-Fi
        // DHCP lease, so the camera is given the phone's network settings.
        DhcpInfo d = wifi.getDhcpInfo();
        String DhcpInfo = d.toString();
        Log.i("dhcp string", DhcpInfo);

        String str_ip = ip;
        String str_gate = CommonUtils.intToInet(d.gateway).toString().replace("/", "");
        String str_mask = CommonUtils.intToInet(d.netmask).toString().replace("/", "");
        String str_dns = CommonUtils.intToInet(d.dns1).toString().replace("/", "");

        boolean result = false;
        if (str_gate == null || str_mask == null || str_dns == null) {
        } else {
            // Uses camera.url directly rather than getUrl, so this request always goes to the
            // stored local address.
            String command = String.format("%s:%d/set_network.cgi?ip=%s&mask=%s&gateway=%s&dns=%s&port=%d&user=%s&pwd=%s",
                    this.camera.url, this.camera.port, str_ip, str_mask, str_gate, str_dns, port, Uri.encode(this.camera.username), Uri.encode(this.camera.password));

            // The logged copy replaces the encoded password with ****.
            Log.i("set_network.cgi", command.replace("pwd=" + Uri.encode(this.camera.password), "pwd=****"));

            result = (HttpUtil.httpNoResponseRequest(command) ? true : false);
        }
        return result;
    }

    public boolean rebootSystem() {
        String command = String.format("%s:%d/reboot.cgi?user=%s&pwd=%s",
                this.camera.url, this.camera.port, Uri.encode(this.camera.username), Uri.encode(this.camera.password));
        return HttpUtil.httpNoResponseRequest(command);
    }

    public boolean pingCamera(int port) {
        // Probes with the given port instead of camera.port, returning whether the parameter page
        // answered as HttpUtil judges it.
        String command = String.format("%s:%d/get_camera_params.cgi?user=%s&pwd=%s",
                this.camera.url, port, Uri.encode(this.camera.username), Uri.encode(this.camera.password));
        return HttpUtil.httpNoResponseRequest(command);
    }
}
