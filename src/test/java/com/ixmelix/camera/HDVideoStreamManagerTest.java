/*
 * Opens CameraActivity on a high-definition camera served by HdCamera and checks the decoded
 * picture, its size and a contrast change. setUp adds camera 602 to house 101 in the cloud data
 * before logging in, so the app loads it with the account. It then puts the phone on Wi-Fi through
 * Robolectric shadows. phoneOnWifi is public and static so that CameraActivityTest can reuse it.
 */
package com.ixmelix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.StandIns;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.CameraActivity;

import java.net.InetAddress;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.HdCamera;

/** A high-definition camera's live view through the camera SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HDVideoStreamManagerTest {
	private HdCamera hd;
	/**
	 * Kept so tearDown can shut the screen down even when a test fails.
	 */
	private ActivityController<CameraActivity> controller;

	/** The phone is on the Wi-Fi "HomeNet" (WPA2) at 127.0.0.1, with its DHCP settings. */
	public static void phoneOnWifi() throws Exception {
		WifiManager wifi = (WifiManager) TheApp.getInstance().getSystemService(Context.WIFI_SERVICE);
		// The connection info, scan results, DHCP info and connectivity state are all set, so
		// every Wi-Fi query the app makes sees the same connected network.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		ScanResult homeNet = new ScanResult();
		homeNet.SSID = "HomeNet";
		// The scan result for HomeNet must carry WPA2 in its capabilities for the network to read
		// as WPA2.
		homeNet.capabilities = "[WPA2-PSK-CCMP][ESS]";
		shadowOf(wifi).setScanResults(Collections.singletonList(homeNet));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007F;
		dhcp.netmask = 0x000000FF;
		dhcp.dns1 = 0x0100007F;
		shadowOf(wifi).setDhcpInfo(dhcp);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		ConnectivityManager connectivity = (ConnectivityManager) TheApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
		shadowOf(connectivity).setActiveNetworkInfo(connected);
		// NetworkInfo has no public setter for its type name, so reflection gives the Wi-Fi entry
		// "WIFI" and every other entry "MOBILE".
		for (NetworkInfo network : connectivity.getAllNetworkInfo())
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
	}

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		// Port 0 lets the camera server pick a free port, and the same user name and password go
		// into the cloud entry's Creds.
		hd = HdCamera.start(0, "admin", "hd5ecret");
		// The entry must be in the cloud before login so the house's camera list includes camera
		// 602 with its URL on the camera server's port.
		StandIns.cloud.house(101).getJSONArray("CameraList").put(new JSONObject().put("CameraID", 602).put("CameraName", "Garden")
				.put("Creds", "admin:hd5ecret").put("Favorite", true).put("Model", 2864226).put("Icon", 0).put("SerialNumber", "HDCAM00A0B0C")
				.put("Url", "http://127.0.0.1:" + hd.port() + "/").put("ExtPropertyList", new JSONArray()));
		StandIns.login();
		phoneOnWifi();
	}

	@After
	public void tearDown() throws Exception {
		// Pausing, stopping and destroying the screen first stops its streaming before the camera
		// server goes away.
		if (controller != null)
			controller.pause().stop().destroy();
		hd.stop();
		StandIns.stop();
	}

	@Test
	public void hdCameraShowsItsPictureThroughTheSdk() throws Exception {
		controller = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("cameraID", 602)).setup();
		final HDVideoStreamManager manager = controller.get().hdVideoStreamManager;
		// Waits until the manager exists and has decoded its first frame into VideoBit.
		StandIns.waitFor(() -> manager.vv != null && manager.vv.VideoBit != null);
		assertEquals(640, manager.vv.VideoBit.getWidth());
		assertEquals(360, manager.vv.VideoBit.getHeight());
		// Brightness 50 of 100 is about half of 255, so the red channel of a grey pixel must be
		// within 8 of 127.
		int grey = Color.red(manager.vv.VideoBit.getPixel(10, 10));	// brightness 50 of 100
		assertTrue("grey " + grey, Math.abs(grey - 127) < 8);
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.hdcamview).getVisibility());

		// contrast 2 of 6, as the camera screen's picker sets it
		assertTrue(CameraUtil.setCameraContrast(Account.getInstance().getHouse(null).cameras.find(602), 2));
		// The picker's value 2 of 6 reaches the camera as 33, which is 2/6 of 100 with the
		// fraction dropped.
		assertEquals("33", hd.setting("image", "contrast"));
	}

	@Test
	public void theHdPictureComesBackWhenTheScreenResumesAfterTheCameraWasOff() throws Exception {
		int port = hd.port();
		// The port is kept, so the camera can come back at the same address the app already holds.
		hd.stop();
		controller = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("cameraID", 602)).setup();
		controller.pause();
		hd = HdCamera.start(port, "admin", "hd5ecret");
		// The resumed screen must connect again, or waitFor throws after 60 seconds.
		controller.resume();
		final HDVideoStreamManager manager = controller.get().hdVideoStreamManager;
		StandIns.waitFor(() -> manager.vv != null && manager.vv.VideoBit != null);
	}
}
