/*
 * Static helpers that talk to IP cameras, choosing on each call between the HD path (CameraHDCGI,
 * or the FosSdkJNI native SDK) and the SD path (CameraSDCGI, or raw CGI requests over HttpUtil) by
 * camera.isHighDef(). Most setters build a fresh command object from the Camera and return its
 * boolean result, and some return false when the camera is not HD. Credentials, address and ports
 * are read from the Camera and its House on each call. changeCameraUsernamePassword and
 * testCameraLocalOrRemote also write back to the Camera. testCameraLocalOrRemote uses
 * isOnSameSubnet, which reads the phone's WiFi state, to try a local login before P2P and then the
 * house's remote address.
 */
package com.ixmelix.camera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.LoginResult;
import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.comm.HttpUtil;
import com.ixmelix.util.Base64;
import com.jallevan.sdk.UtilLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.TreeMap;

import org.json.JSONException;

public class CameraUtil {
	
	/**
	 * Unpacks an address stored low byte first, as Android's WiFi APIs report it, into dotted
	 * form; e.g. 0x0101A8C0 gives 192.168.1.1. Masking each shift with 0xFF also drops the sign
	 * bits that >> copies in when the last octet is 128 or more.
	 */
	public static String intToIp(int i) {

	       return ( i & 0xFF)  + "." +
	       ((i >> 8 ) & 0xFF)   + "." +
	       ((i >> 16)  & 0xFF)+ "." +
	       ((i >> 24 ) & 0xFF);
	}
	
	public static String getConnectedIP() {
		return null;
	}
	
	public static boolean isOnSameSubnet(String ip) {
		if(ip==null){
			return false;
		}
		
		String connectedIP = null;
		
		  TheApp application = TheApp.getInstance();
		  WifiManager wifiMgr = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
		  DhcpInfo d = wifiMgr.getDhcpInfo();
		   
		  // The mask is turned back into a dotted string so that it can be parsed to bytes below
		  // in the same way as the two addresses.
		  String subnet = intToIp(d.netmask);
		   
		    ConnectivityManager connManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);  
		    NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
		    // Only a connected network whose type name is WIFI sets connectedIP, and the address
		    // is taken from WifiManager rather than from the NetworkInfo itself.
		    for(NetworkInfo netInfo : networkInfo){
		        if(netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
		            if (netInfo.isConnected()) {
		        		WifiInfo cfg = wifiMgr.getConnectionInfo(); 
		            	connectedIP = intToIp(cfg.getIpAddress());
		            }
		        }
		        if(netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
		            if (netInfo.isConnected()) {
		            	// mobile connections are not handled
		            }
		        }
		    }
		
			if(connectedIP == null) {
				return false;
			}
		
		boolean onSubnet = true;
		
		//test if the phones WiFi subnet is the same as the camera
		try {
			byte[] ipAddressBytes = InetAddress.getByName(ip).getAddress();
			byte[] deviceAddressBytes = InetAddress.getByName(connectedIP).getAddress();
			byte[] subnetAddressBytes = InetAddress.getByName(subnet).getAddress();

			// The loop runs over the length of the camera address; for IPv4 input all three arrays
			// hold four bytes.
			for (int i = 0; i < ipAddressBytes.length; i++) {
				if ((ipAddressBytes[i] & subnetAddressBytes[i]) != (deviceAddressBytes[i] & subnetAddressBytes[i])) {
					onSubnet = false;
					break;
				}
			}
		} catch (UnknownHostException ex) {
		    ex.printStackTrace();
		}
		return onSubnet;

	}
	
	/**
	 * Accepts a camera URL with or without a scheme, pulls out just the host and tests it on the
	 * given port. A URL that fails to parse yields false.
	 */
	public static boolean isAuthorized(Camera camera, int port) {
		boolean isOK = false;
		String sUrl = camera.url;
		if (!sUrl.startsWith("http://")) {
			sUrl = "http://" + sUrl; // ip
		}
		try {
			URL url = new URL(sUrl);
			String host = url.getHost();
			return isAuthorized(camera, host, port);
		} catch (Exception e) {
		}
		return isOK;
	}
	
	public static boolean isAuthorized(Camera camera, String ip, int port) {
		Camera temp = new Camera();
		temp.house = camera.house;
		temp.username = camera.username;
		temp.password = camera.password;
		temp.model = camera.model;
		temp.port = port;
		temp.url = String.format("http://%s:%d", ip, port);
		return isAuthorized(temp);
	}
	
	/**
	 * HD cameras are checked by a CGI login. SD cameras are checked by a GET to wifi_scan.cgi,
	 * which counts as authorized only on status 200; the credentials travel both in the query
	 * string and as a Basic Authorization header.
	 */
	public static boolean isAuthorized(Camera camera) {
		if (camera == null) {
			return false;
		}
		House house = camera.house;
		if (camera.isHighDef()) {
			CameraHDCGI cgi = new CameraHDCGI(camera);
			return cgi.loginIn(camera.username, camera.password);
		} else {
			String sIp = camera.url;
			// When the house is reached remotely, its IP replaces the camera URL as the target
			// host.
			if (house.connectedRemote) {
				sIp = "http://" + house.IP;// remote
			}
			try {
				URL url = new URL(sIp);
				sIp = "http://" + url.getHost();
			} catch (Exception e) {
			}
			String paramsURL = String.format("%s:%d/"
					+ "wifi_scan.cgi?user=%s&pwd=%s", sIp, camera.port,
					Uri.encode(camera.username), Uri.encode(camera.password));
			String userpass = camera.username + ":" + camera.password;
			String authentication = null;
			// The Basic credential is the Base64 form of username:password taken as UTF-8 bytes.
			try {
				authentication = new String(Base64.encodeToString(
						userpass.getBytes("UTF-8"), 0));
			} catch (UnsupportedEncodingException e1) {
			}

			if (authentication == null) {
				return false;
			}

			HttpUtil.HttpResponse response = new HttpUtil.HttpResponse();
			TreeMap<String, String> mapHeaders = new TreeMap<String, String>();
			mapHeaders.put("Authorization", "Basic " + authentication);

			// Every failure of the request is folded into status 503, so the single check below
			// returns false.
			try {
				response = HttpUtil.sendRequest("GET", paramsURL, null,
						mapHeaders, null);
			} catch (IOException e) {
				response.statusCode = 503;
				Log.d("IPCAM", String.valueOf(e.getMessage()));
			} catch (JSONException e) {
				response.statusCode = 503;
				Log.d("IPCAM", e.getMessage());
			} catch (Exception e) {
				response.statusCode = 503;
				Log.d("IPCAM", String.valueOf(e.getMessage()));
			}
			if (response.statusCode == 200) {
				return true;
			}

		}
		return false;
	}
	
	/**
	 * Only HD cameras are supported; SD cameras throw. Unchanged credentials return true with no
	 * request. A new username is applied first and the password second, and each is copied into
	 * the Camera only once the camera accepts it, so after a failed password change the Camera
	 * holds the new username with the old password.
	 */
	public static boolean changeCameraUsernamePassword(Camera camera,
			String newUsername, String newPassword) {
		if (!camera.isHighDef()) {
			// TODO SD Support
			throw new UnsupportedOperationException("Not Yet Implemented");
		}
		UtilLog.d("changeCameraUsernamePassword username=" + newUsername);
		CameraHDCGI cgiCommand = new CameraHDCGI(camera);
		boolean success;
		if (camera.username.compareTo(newUsername) == 0) {
			if (camera.password.compareTo(newPassword) == 0) {
				success = true;
			} else {
				UtilLog.d("changeCameraUsernamePassword changePassword username="
						+ newUsername);
				success = cgiCommand.changePassword(newUsername, newPassword);
			}
		} else {
			UtilLog.d("changeCameraUsernamePassword changeUsername username="
					+ newUsername);

			success = cgiCommand.changeUsername(camera.username, newUsername);
			if (success) {
				camera.username = newUsername;
				success = cgiCommand.changePassword(newUsername, newPassword);
				if (success) {
					camera.password = newPassword;
				}
			}
		}
		return success;
	}
	
	public static boolean isDHCP(Camera camera) {
		boolean isDevDHCP = false;
		if (camera.isHighDef()) {
			CameraHDCGI command = new CameraHDCGI(camera);
			CameraHDCGI.IPInfo info = command.getIPInfo();
			isDevDHCP = info == null ? false : info.isDHCP;
		} else {
			try {
				String userpass = camera.username + ":" + camera.password;
				String authentication = null;
				try {
					authentication = new String(Base64.encodeToString(
							userpass.getBytes("UTF-8"), 0));
				} catch (UnsupportedEncodingException e1) {
				}
				String url = String
						.format("http://%s:%d/%s", camera.url.replace(
								"http://", ""), camera.port, String
								.format("get_params.cgi?user=%s&pwd=%s",
										Uri.encode(camera.username), Uri.encode(camera.password)));
				TreeMap<String, String> mapHeaders = new TreeMap<String, String>();
				mapHeaders.put("Authorization", "Basic " + authentication);
				HttpUtil.HttpResponse response = HttpUtil.sendRequest("GET", url, null,
						mapHeaders, null);
				String start = "var ip='";
				String end = "';";
				if (response == null || !response.content.contains(start)) {
					return false;
				}
				String dhcpResults = SmartLincManager.extractData(
						response.content, start, end);
				isDevDHCP = dhcpResults.compareTo("0.0.0.0") == 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isDevDHCP;
	}
	
	/**
	 * HD settings are assembled from three reads: image settings, then mirror and flip, then IP
	 * info. If the image read returns null the whole result is null; a null mirror and flip read
	 * is replaced by a default MFSetting, and null IP info gives isdhcp false. systemVerrsion is
	 * set to a fixed value on this path.
	 */
	public static CameraCGI.CameraSettings getCameraSettings(Camera camera) {
		CameraCGI.CameraSettings currentSettings = null;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			currentSettings = hdCommand.getImageSetting();
			if (currentSettings != null) {
				currentSettings.mirrorFlipSettings = hdCommand
						.getMirrorAndFlipSetting();
				currentSettings.systemVerrsion = 2864226;
				if (currentSettings.mirrorFlipSettings == null) {
					currentSettings.mirrorFlipSettings = new CameraCGI.MFSetting();
				}
				CameraHDCGI.IPInfo info = hdCommand.getIPInfo();
				if (info != null) {
					currentSettings.isdhcp = info.isDHCP;
				} else {
					currentSettings.isdhcp = false;
				}
			}
		} else {
			CameraSDCGI sdCommand = new CameraSDCGI(camera);
			currentSettings = sdCommand.getCameraSettings();
		}
		return currentSettings;
	}
	
	/**
	 * Always uses the HD command whatever the camera type, returning 1 for DHCP and 0 otherwise,
	 * including when IP info cannot be read.
	 */
	public static int getDHCP(Camera camera){
		CameraHDCGI hdCommand = new CameraHDCGI(camera);
		CameraHDCGI.IPInfo info = hdCommand.getIPInfo();
		return info != null && info.isDHCP ? 1 : 0;
	}
	
	/**
	 * HD scales the input so that 6 maps to 100, e.g. 3 gives 50, truncated to an int; SD sends
	 * the raw value as setting 2.
	 */
	public static boolean setCameraContrast(Camera camera, int value) {
		boolean result = false;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			result = hdCommand.setContrast((int) (((double) value / 6.0) * 100.0));
		} else {
			CameraSDCGI cgiCommand = new CameraSDCGI(camera);
			result = cgiCommand.setSetting(2, value);
		}
		return result;
	}
	
	/**
	 * HD scales so that 15 maps to 100, e.g. 6 gives 40; SD scales so that 15 maps to 255, e.g. 6
	 * gives 102, sent as setting 1. Both truncate toward zero.
	 */
	public static boolean setCameraBrightness(Camera camera, int value) {
		boolean result = false;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			result = hdCommand.setBrightness((int) (((double) value / 15.0) * 100.0));
		} else {
			CameraSDCGI cgiCommand = new CameraSDCGI(camera);
			result = cgiCommand.setSetting(1, (int) ((value / 15.0) * 255.0));
		}
		return result;
	}
	
	/**
	 * HD sets mirror first and sets flip only if that succeeded, so a failed mirror leaves flip
	 * untouched. SD packs both into one bit mask sent as setting 5: flip adds 2 and mirror adds 1,
	 * so both together give 3.
	 */
	public static boolean setCameraFlipMode(Camera camera, CameraCGI.MFSetting mirrorFlip) {
		boolean result = false;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			if (hdCommand.setMirrorVideo(mirrorFlip.isMirror)) {
				result = hdCommand.setFlipVideo(mirrorFlip.isFlip);
			}
		} else {
			int value = 0;
			if (mirrorFlip.isFlip) {
				value = value | 2;
			}
			if (mirrorFlip.isMirror) {
				value = value | 1;
			}
			CameraSDCGI cgiCommand = new CameraSDCGI(camera);
			result = cgiCommand.setSetting(5, value);
		}
		return result;
	}
	
	/**
	 * Non-HD cameras are not touched and return false; setCameraMirror below behaves the same way.
	 */
	public static boolean setCameraFlip(Camera camera, boolean flip) {
		boolean result = false;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			result = hdCommand.setFlipVideo(flip);
		}
		return result;
	}
	
	public static boolean setCameraMirror(Camera camera, boolean mirror) {
		boolean result = false;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			result = hdCommand.setMirrorVideo(mirror);
		}
		return result;
	}
	
	/**
	 * HD reads the current port info first so the HTTPS port is kept while the new value goes into
	 * both other port slots; a failed read returns false without writing. SD passes the
	 * application context to CameraSDCGI.setPort.
	 */
	public static boolean setCameraPort(Camera camera, int value) {
		boolean result = false;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			CameraHDCGI.CameraPortInfo info = hdCommand.getPortInfo();
			if (info != null) {
				if (hdCommand.setPortInfo(value, value, info.httpsPort)) {
					result = true;
				}
			}
		} else {
			Context ctx = TheApp.getInstance().getApplicationContext();
			CameraSDCGI cgiCommand = new CameraSDCGI(camera);
			result = cgiCommand.setPort(value, ctx);
		}
		return result;
	}
	
	/**
	 * Follows the same steps as setCameraPort.
	 */
	public static boolean setHDCameraPort(Camera camera, int port) {
		boolean result = false;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			CameraHDCGI.CameraPortInfo info = hdCommand.getPortInfo();
			if (info != null) {
				if (hdCommand.setPortInfo(port, port, info.httpsPort)) {
					result = true;
				}
			}
		} else {
			Context ctx = TheApp.getInstance().getApplicationContext();
			CameraSDCGI cgiCommand = new CameraSDCGI(camera);
			result = cgiCommand.setPort(port, ctx);
		}
		return result;
	}
	
	/**
	 * HD rewrites the IP info with the new address, passing false as the first flag and copying
	 * gateway, subnet and both DNS entries from the current info. A failed read returns false
	 * without writing.
	 */
	public static boolean setCameraIP(Camera camera, String ip) {
		boolean result = false;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			CameraHDCGI.IPInfo info = hdCommand.getIPInfo();
			if (info != null) {
				if (hdCommand.setIPInfo(false, ip, info.gateway, info.subnet,
						info.dns1, info.dns2)) {
					result = true;
				}
			}
		} else {
			Context ctx = TheApp.getInstance().getApplicationContext();
			CameraSDCGI cgiCommand = new CameraSDCGI(camera);
			result = cgiCommand.setIp(ip, ctx);
		}
		return result;
	}
	
	public static boolean rebootCamera(Camera camera) {
		boolean result = false;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			result = hdCommand.rebootSystem();
		} else {
			CameraSDCGI sdCommand = new CameraSDCGI(camera);
			result = sdCommand.rebootSystem();
		}
		return result;
	}
	
	/**
	 * Only HD cameras log in, through the house's Remote_IP; SD cameras and any exception give
	 * false.
	 */
	public static boolean login(Camera camera) {
		boolean result = false;
		try {
			if (camera.isHighDef()) {
				CameraHDCGI hdCommand = new CameraHDCGI(camera);
				result = hdCommand.loginIn(camera.username, camera.password,
						camera.house.Remote_IP);
			}
		} catch (Exception ex) {
		}
		return result;
	}
	
	/**
	 * Takes the same arguments as login; SD cameras return false, and exceptions are not caught
	 * here.
	 */
	public static boolean loginout(Camera camera) {
		boolean result = false;
		if (camera.isHighDef()) {
			CameraHDCGI hdCommand = new CameraHDCGI(camera);
			result = hdCommand.loginOut(camera.username, camera.password,
					camera.house.Remote_IP);
		}
		return result;
	}
	
	/**
	 * Route recorded in ConnectionResult once a login succeeds; it stays NR_UNKNOWN when none
	 * does.
	 */
	public enum NETWORK_ROUTE
	{
		NR_UNKNOWN,
		NR_LOCAL,
		NR_REMOTE
	}
	
	/**
	 * Outcome of testCameraLocalOrRemote; the caller passes an instance in and gets the same
	 * instance back, filled.
	 */
	public static class ConnectionResult {
		/**
		 * Failure mapped from the last failed SDK login; it stays None while no login has failed.
		 */
		public ErrorCode error = ErrorCode.None;
		public boolean isConnected = false;
		/**
		 * Native handles, each set to 0 after it is released, so a positive value left on return
		 * is the handle also stored in camera.handleConnection.
		 */
		public int handleLocal;
		public int handleRemote;
		public NETWORK_ROUTE route = NETWORK_ROUTE.NR_UNKNOWN;
	}
	
	/**
	 * Tries up to three logins and stops at the first success: local by camera.ip when the phone
	 * shares its subnet, then P2P by uid when isP2pUsed is 1, then the house's Remote_IP. A null
	 * or non-HD camera returns result untouched. On success the handle goes into
	 * camera.handleConnection and route is set; each handle whose login fails is released.
	 */
	public static ConnectionResult testCameraLocalOrRemote(Camera camera, ConnectionResult result) {
		if (camera == null) {
			return result;
		}
		if(!camera.isHighDef()){
			return result;
		}
		boolean []loginResult = {false, false};
		// camera.ip is derived from the URL only when unset, and the derived value stays on the
		// Camera.
		if (camera.ip == null) {
			camera.ip = camera.url.replace("http://", "");
		}
			
		// Reset on each test; only a successful Remote_IP login sets it true again.
		camera.isRemote = false;
		Log.d("FosSdkJNI call", "calling FosSdkJNI.SetLogLevel(LogLevel.LEVEL_ALL)");
		FosSdkJNI.SetLogLevel(7);
		
		LoginResult login = new LoginResult();
		// first test if the phones WiFi subnet is the same as the camera
		boolean onSubnet = isOnSameSubnet(camera.ip);
		
		boolean isRemote = !onSubnet;
		if (onSubnet) {
			result.handleLocal = FosSdkJNI.Create(camera.ip, camera.uid, camera.username, camera.password, camera.webPort, camera.mediaPort, 0, 1);
			Log.d("FosSdkJNI call", "FosSdkJNI.Create handle: " + result.handleLocal);
			// A non-positive handle means no local session was created, and the method returns
			// without trying any remote route.
			if (result.handleLocal <= 0) {
				return result;
			}
			Integer privilege = new Integer(-1);
			Log.d("FosSdkJNI call", "calling FosSdkJNI.Login");
			login.loginResult = FosSdkJNI.Login(result.handleLocal, privilege, 2000);
			login.privilege = privilege;
			Log.d("FosSdkJNI call", "FosSdkJNI.Login (local) returned: " + login.loginResult);
			loginResult[0] = (login.loginResult ==  0);
			if (loginResult[0]) {
				System.out.println("loginResult[LOCAL_AVAILABLE]" + String.valueOf(loginResult[0]));
				camera.handleConnection = result.handleLocal;
				result.isConnected = true;
				result.route = NETWORK_ROUTE.NR_LOCAL;
				
				return result;
			}
			
			Log.d("FosSdkJNI call", "calling FosSdkJNI.Release");
			FosSdkJNI.Release(result.handleLocal);
			result.handleLocal = 0;
			Log.d("FosSdkJNI call", "FosSdkJNI.Release called on handle: " + result.handleLocal);
			// Code 11 maps to Unauthorized and leaves isRemote false, so wrong credentials are not
			// retried remotely; every other failure code also switches to the remote attempts.
			switch (login.loginResult) {
			case 11:
                 result.error = ErrorCode.Unauthorized;
                 break;
			case 0xFF00000:
				result.error = ErrorCode.Timeout;
				isRemote = true;
				break;
			default:
				result.error = ErrorCode.Unknown ;
				isRemote = true;
                 break;
            }
		}
		if(isRemote) {
            // P2P connects by uid with an empty address and zero ports. Once its handle is created
            // its outcome is final, and a failed login returns here without trying Remote_IP.
            // Control reaches the Remote_IP attempt only when P2P is off or its Create fails.
            if (camera.isP2pUsed == 1) {
                Log.d("FosSdkJNI call", "calling FosSdkJNI.Create");
                result.handleRemote = FosSdkJNI.Create("", camera.uid, camera.username, camera.password, 0, 0, 0, 0);
                Log.d("FosSdkJNI call", "FosSdkJNI.Create handle: " + result.handleRemote);
                if (result.handleRemote > 0) {
                    Integer privilege = new Integer(-1);
                    Log.d("FosSdkJNI call", "calling FosSdkJNI.Login");
                    login.loginResult = FosSdkJNI.Login(result.handleRemote, privilege, 2000);
                    login.privilege = privilege;
                    Log.d("FosSdkJNI call", "FosSdkJNI.Login (p2p) returned: " + login.loginResult);
                    loginResult[1] = (login.loginResult == 0);
                    if (loginResult[1]) {
                        System.out.println("loginResult[REMOTE_AVAILABLE]" + String.valueOf(loginResult[1]));
                        // Unlike the Remote_IP path, this branch leaves camera.isRemote false.
                        camera.handleConnection = result.handleRemote;
                        result.isConnected = true;
                        result.route = NETWORK_ROUTE.NR_REMOTE;

                        return result;
                    }

                    Log.d("FosSdkJNI call", "calling FosSdkJNI.Release");
                    FosSdkJNI.Release(result.handleRemote);
                    result.handleRemote = 0;
                    Log.d("FosSdkJNI call", "FosSdkJNI.Release called on handle: " + result.handleRemote);
                    switch (login.loginResult) {
                        case 11:
                            result.error = ErrorCode.Unauthorized;
                            return result;
                        case 0xFF00000:
                            result.error = ErrorCode.Timeout;
                            return result;
                        default:
                            result.error = ErrorCode.Unknown;
                            return result;
                    }
                }
            }
					
		    // Last attempt: the house's Remote_IP with the camera's web and media ports. Failure
		    // leaves isConnected false, with error set from the same code mapping.
		    result.handleRemote = FosSdkJNI.Create(camera.house.Remote_IP, camera.uid, camera.username, camera.password, camera.webPort, camera.mediaPort, 0, 1);
		    Log.d("FosSdkJNI call", "FosSdkJNI.Create returned: " + result.handleRemote);
		    if (result.handleRemote > 0) {
		    	 Integer privilege = new Integer(-1);
		    	 Log.d("FosSdkJNI call", "calling FosSdkJNI.Login");
		    	 login.loginResult = FosSdkJNI.Login(result.handleRemote, privilege, 2000);
		    	 login.privilege = privilege;
		    	 Log.d("FosSdkJNI call", "FosSdkJNI.Login (remote) returned: " + login.loginResult);
		    	 loginResult[1] = (login.loginResult ==  0);
		    	 if (loginResult[1]) {
		    		 System.out.println("loginResult[REMOTE_AVAILABLE]" + String.valueOf(loginResult[1]));
		    		 camera.handleConnection = result.handleRemote;
		    		 camera.isRemote = true;
		    		 result.isConnected = true;
		    		 result.route = NETWORK_ROUTE.NR_REMOTE;
		    		 return result;
		    	 }
		    	
		    	 Log.d("FosSdkJNI call", "calling FosSdkJNI.Release");
		    	 FosSdkJNI.Release(result.handleRemote);
		    	 result.handleRemote = 0;
		    	 Log.d("FosSdkJNI call", "FosSdkJNI.Release called on handle: " + result.handleRemote);
		    	 switch (login.loginResult) {
		 			case 11:
		                  result.error = ErrorCode.Unauthorized;
		                  break;
		 			case 0xFF00000:
		 				result.error = ErrorCode.Timeout;
		                 break;
		 			default:
		 				result.error = ErrorCode.Unknown ;
		                  break;
		             }
		     }
		}
		return result;
	}
}
