/*
 * Runs the hub setup wizard for an account with no hub, against the hub and cloud servers from
 * StandIns and a RouterServer that answers discovery and keeps port mappings. setUp points the
 * app's discovery host and port and its online-check URL at these servers through system
 * properties, loads the new account from the cloud and marks Wi-Fi connected. Each test then goes
 * from the intro or search screen through the hub login, house creation and port forwarding,
 * checking the house created in the cloud and the router's mappings. next() follows the screens as
 * each starts the next.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.StandIns;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.qrcode.twocode.camera.MipcaActivityCapture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.RouterServer;

/** The hub setup wizard of an account that has no hub yet, from its intro screen on. */
@RunWith(RobolectricTestRunner.class)
public class HubSetupWizardTest {
	private RouterServer router;
	/**
	 * Port the hub server listens on; the router mapping and the wizard's texts must name it.
	 */
	private int hubPort;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		router = RouterServer.start();
		hubPort = StandIns.hub.port();
		// Discovery and the online check are pointed at the local servers through these
		// properties; one test swaps the URL to make the check fail.
		System.setProperty("ixmelix.ssdpHost", "127.0.0.1");
		System.setProperty("ixmelix.ssdpPort", "" + router.ssdpPort());
		System.setProperty("ixmelix.onlineCheckURL", StandIns.cloud.url() + "houseadmin");
		assertEquals(ErrorCode.None, TheApp.getInstance().loadSettingsFromCloud("newowner@example.com", "newowner5ecret", true));
		// The account exists in the cloud but has no house yet.
		assertNull(Account.getInstance().getHouse(null));
		setWifi(true);
	}

	@After
	public void tearDown() throws Exception {
		router.stop();
		StandIns.stop();
	}

	/** The phone's networks as Android names them: mobile data up, Wi-Fi connected or not. */
	private static void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both networks are set on each call, so mobile data stays up and only Wi-Fi changes.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", connected));
	}

	private static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected);
		// newInstance takes no type name, so mTypeName is set by reflection to the name Android
		// gives that network type.
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Waits for the screen that one started and runs it from the intent it was started with. */
	private static <T extends Activity> T next(final Activity from, Class<T> screen) throws Exception {
		final Intent[] started = new Intent[1];
		// The array lets the lambda hand out the intent it found.
		StandIns.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, started[0]).setup().get();
	}

	/** Intro → Search (the user's click), as LoginActivity opens the intro for an account without a hub. */
	private static WizardHubSearch search() throws Exception {
		WizardHubSetupIntro intro = Robolectric.buildActivity(WizardHubSetupIntro.class).setup().get();
		intro.findViewById(R.id.btnSearch).performClick();
		return next(intro, WizardHubSearch.class);
	}

	/** The hub asks for its user and password (on its label); the user types them into the wizard's dialog. */
	private static void typeHubLogin() throws Exception {
		// Requiring the user name field picks the login dialog out of any other alert shown first.
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.usernameText) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.usernameText)).setText(StandIns.hub.user);
		((EditText) dialog.findViewById(R.id.passwordText)).setText(StandIns.hub.password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private JSONObject createdHouse() throws Exception {
		// optJSONObject(0) gives null while the account has no house, which the search test
		// checks.
		return StandIns.cloud.accounts.get("newowner@example.com").getJSONArray("Houses").optJSONObject(0);
	}

	@Test
	public void oneHubIsFoundCreatedForwardedAndSetUp() throws Exception {
		WizardHubSearch search = search();
		typeHubLogin();
		WizardAccessMethod access = next(search, WizardAccessMethod.class);
		JSONObject house = createdHouse();
		// The house created in the cloud carries the found hub's id and MAC.
		assertEquals("0A0B0C", house.getString("IxmelixHubID"));
		assertEquals("000EF30A0B0C", house.getString("Mac"));

		access.findViewById(R.id.btnRemote).performClick();
		WizardHubConfigured configured = next(access, WizardHubConfigured.class);
		// Remote access has the router map the hub's port to the hub's local address.
		assertEquals("TCP 127.0.0.1:" + hubPort, router.mappings.get(hubPort));

		WizardHubSetupComplete complete = next(configured, WizardHubSetupComplete.class);
		// the wizard gave the hub a login of its own and saved it
		assertEquals(StandIns.hub.user, createdHouse().getString("HubUserName"));
		assertEquals(StandIns.hub.password, createdHouse().getString("HubPassword"));
		complete.findViewById(R.id.btnDone).performClick();
		// Done records HUB_ADDED and goes on to ViewFavorites.
		assertEquals(WizardStatus.HUB_ADDED, TheApp.getInstance().getWizardStatus());
		assertEquals(ViewFavorites.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aHub2LoginScannedFromItsLabelStaysInTheOpenLoginDialog() throws Exception {
		// Marking the visible hub HUB2 makes the login dialog offer the scan button.
		StandIns.cloud.visibleHubs.getJSONObject(0).put("UnitType", "HUB2");
		ActivityController<WizardHubSearch> controller = Robolectric.buildActivity(WizardHubSearch.class).setup();
		WizardHubSearch search = controller.get();
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scan_qrd) != null);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		login.findViewById(R.id.scan_qrd).performClick();
		Intent scan = shadowOf(search).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		// the scanner covers the wizard, then hands back the label's text
		controller.pause();
		shadowOf(search).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "0A0B0C;scanned;Scann3d"));
		controller.resume();
		// The wait lasts three seconds, giving any replacement dialog time to appear; assertSame
		// shows none did.
		final long settled = System.currentTimeMillis() + 3000;
		StandIns.waitFor(() -> System.currentTimeMillis() > settled);
		assertSame(login, ShadowAlertDialog.getLatestAlertDialog());
		// The label's text holds fields split by semicolons; the second lands in the user name
		// field.
		assertEquals("scanned", ((EditText) login.findViewById(R.id.usernameText)).getText().toString());
	}

	@Test
	public void withTwoHubsTheUserPicksOne() throws Exception {
		JSONObject other = new JSONObject(StandIns.cloud.visibleHubs.getJSONObject(0).toString());
		// A copy of the first hub with another id, port and MAC makes two hubs visible.
		other.put("IxmelixID", "0D0E0F").put("local_port", 25105).put("MacAddress", "000EF30D0E0F");
		StandIns.cloud.visibleHubs.put(other);

		WizardHubFoundMultiple found = next(search(), WizardHubFoundMultiple.class);
		TableLayout hubs = (TableLayout) found.findViewById(R.id.hubsTable);
		assertEquals(3, hubs.getChildCount());	// two hubs and the divider between them
		// Row 2 is the added hub and row 0 the first; ids are shown with dots between byte pairs.
		assertEquals("0D.0E.0F", ((TextView) hubs.getChildAt(2).findViewById(R.id.iidField)).getText().toString());
		assertEquals("127.0.0.1:" + hubPort, ((TextView) hubs.getChildAt(0).findViewById(R.id.ipField)).getText().toString());
		hubs.getChildAt(0).performClick();
		typeHubLogin();
		WizardAccessMethod access = next(found, WizardAccessMethod.class);
		// The picked hub's id travels to the access screen in the hubiid extra.
		assertEquals("0A0B0C", access.getIntent().getStringExtra("hubiid"));
		assertEquals("0A0B0C", createdHouse().getString("IxmelixHubID"));
	}

	@Test
	public void searchStopsAtNoWifiNoInternetOrNoHub() throws Exception {
		setWifi(false);
		WizardHubSearchNoConnection noConnection = next(search(), WizardHubSearchNoConnection.class);
		// Without Wi-Fi the search stops with status 3; with Wi-Fi but a failing online check,
		// status 4.
		assertEquals(3, noConnection.getIntent().getIntExtra("status", 0));

		setWifi(true);
		// A page that doesn't exist makes the online check fail while Wi-Fi is up.
		System.setProperty("ixmelix.onlineCheckURL", StandIns.cloud.url() + "no-such-page");
		noConnection = next(search(), WizardHubSearchNoConnection.class);
		assertEquals(4, noConnection.getIntent().getIntExtra("status", 0));

		System.setProperty("ixmelix.onlineCheckURL", StandIns.cloud.url() + "houseadmin");
		StandIns.cloud.visibleHubs.remove(0);
		next(search(), WizardHubNotFound.class);
		// With no visible hub the search ends on WizardHubNotFound and no house is created.
		assertNull(createdHouse());
	}

	@Test
	public void routerRefusingOffersRetryManualAndLater() throws Exception {
		// The router refuses mappings, so remote access lands on the port forward error screen
		// with nothing mapped.
		router.refusing = true;
		WizardHubSearch search = search();
		typeHubLogin();
		WizardAccessMethod access = next(search, WizardAccessMethod.class);
		access.findViewById(R.id.btnRemote).performClick();
		WizardHubPortForwardError2 error = next(access, WizardHubPortForwardError2.class);
		assertTrue(router.mappings.isEmpty());

		error.findViewById(R.id.btnManualSetup).performClick();
		WizardManualPortForward manual = next(error, WizardManualPortForward.class);
		// The manual steps name the hub's port and its address.
		assertTrue(((TextView) manual.findViewById(R.id.stepsText)).getText().toString().contains("TCP port " + hubPort + " to 127.0.0.1"));
		error.findViewById(R.id.btnLater).performClick();
		// Later moves on to WizardHubConfigured without a mapping.
		assertEquals(WizardHubConfigured.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());

		// Retry, once the router lets UPnP change its mappings
		router.refusing = false;
		error.findViewById(R.id.btnRetry).performClick();
		// Retry finishes the error screen with a result; access opened it for a result, so handing
		// that result code back makes access try mapping again.
		shadowOf(access).receiveResult(error.getIntent(), shadowOf(error).getResultCode(), null);
		WizardHubConfigured configured = next(access, WizardHubConfigured.class);
		assertEquals("TCP 127.0.0.1:" + hubPort, router.mappings.get(hubPort));
		next(configured, WizardHubSetupComplete.class);
	}
}
