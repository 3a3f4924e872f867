// Stands in for the phone that hosts the app (the start command): starts the hub and cloud
// stand-ins on 127.0.0.1, runs the app in Robolectric with the seeded account's login saved as the
// app saves a login it keeps, launches LandingActivity, follows each screen the app opens and
// prints what each one shows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.TheApp;
import com.ixmelix.ui.LandingActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) throws Exception {
		HubServer hub = HubServer.start(0);
		CloudServer cloud = CloudServer.start(0, hub.port());
		System.setProperty("ixmelix.webServiceURL", cloud.url());
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// an earlier run logged in to the seeded account with "stay logged in", past the login
		// screen's once-only notice
		JSONObject user = new JSONObject(new String(Files.readAllBytes(Paths.get(HubServer.SEED)), "UTF-8"))
				.getJSONArray("accounts").getJSONObject(0);
		TheApp app = TheApp.getInstance();
		app.loadSettingsFromCloud(user.getString("UserName"), user.getString("Password"), true);
		Account.getInstance().keepLoggedIn = true;
		app.saveSettingsToLocal();
		app.upgraded(true);

		// this start: the app has only what it saved
		Account.getInstance().houses.clear();
		Account.getInstance().credentials = null;
		app.loadSettingsFromLocal();

		Activity screen = Robolectric.buildActivity(LandingActivity.class).setup().get();
		Dialog printed = null;
		while (screen != null) {
			Intent next = null;
			// a screen is left once it opens another, or after five quiet seconds without a dialog
			for (long quiet = now(), end = now() + 60000; next == null && now() < end && now() - quiet < 5000;) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
				next = shadowOf(app).getNextStartedActivity();
				if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
					quiet = now();
				}
			}
			System.out.println("== " + screen.getClass().getSimpleName() + texts(screen.getWindow().getDecorView(), new StringBuilder()));
			if (ShadowDialog.getLatestDialog() != printed) {
				printed = ShadowDialog.getLatestDialog();
				System.out.println("  -- its dialog" + texts(printed.getWindow().getDecorView(), new StringBuilder()));
			}
			screen = next == null ? null : (Activity)Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	/** The visible texts, one a line, a status light's description before the text it marks. */
	private static StringBuilder texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof ImageView && v.getContentDescription() != null) {
			out.append("\n  [").append(v.getContentDescription()).append("]");
		}
		if (v instanceof TextView && ((TextView)v).getText().length() > 0) {
			out.append(out.length() > 0 && out.charAt(out.length() - 1) == ']' ? " " : "\n  ").append(((TextView)v).getText());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			texts(((ViewGroup)v).getChildAt(i), out);
		}
		return out;
	}
}
