/*
 * Drives the scene control and edit screens, logged in against the StandIns hub and cloud. Results
 * are checked in the hub model's device links, its own link and entry tables, and house 101's
 * cloud SceneList. Most tests open scene 401 through evening; on the hub this is group 20, with
 * the lamp 1A2B3C and coffee maker 2B3C4D as members. A newly created scene becomes group 7. The
 * helpers find a member row by device name and group, send raw touch events, and search link lists
 * for a controller or responder link.
 */
package com.ixmelix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmelix.StandIns;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.scene.EditSceneDeviceRoles;
import com.ixmelix.ui.scene.EditSceneMember;
import com.ixmelix.ui.scene.SceneDeviceLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import standin.HubModel;

/** Scenes from their control and edit screens, against the hub and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")	// tall enough that every member row of a scene is laid out
public class ScenesTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		Screens.login();
		StandIns.hub.model.waiting.clear();	// no new device joins while scenes link
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop();
	}

	/**
	 * Every action gets the same timestamps at (1, 1); the tests send a lone ACTION_UP to
	 * menu_next.
	 */
	static void touch(View view, int... actions) {
		long now = SystemClock.uptimeMillis();
		for (int action : actions)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	/** A single tap: past the double-tap timeout before anything else happens. */
	static void tap(View button) {
		touch(button, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		// A full second on the main looper, well past the usual double-tap timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Depth-first search for the first row whose member has this device name and group; ordinary
	 * members use group 1 and a keypad button uses its number, e.g. 3.
	 */
	static SceneDeviceLayout row(View view, String name, int group) {
		if (view instanceof SceneDeviceLayout) {
			SceneDeviceLayout row = (SceneDeviceLayout)view;
			// Rows without a member return null from getSceneDevice and are passed over.
			if (row.getSceneDevice() != null && row.getSceneDevice().device.deviceName.equals(name) && row.getSceneDevice().groupNum == group)
				return row;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			SceneDeviceLayout row = row(((ViewGroup)view).getChildAt(i), name, group);
			if (row != null)
				return row;
		}
		return null;
	}

	static SceneDeviceLayout row(Activity screen, String name, int group) {
		return row(screen.getWindow().getDecorView(), name, group);
	}

	/** The member's edit button, then the item chosen in its pop-up menu. */
	static void memberMenu(EditScene edit, String name, int item) throws Exception {
		// Waits until the row is laid out, then calls the popup's listener directly with the item
		// looked up by id.
		StandIns.waitFor(() -> row(edit, name, 1) != null);
		row(edit, name, 1).findViewById(R.id.btnEdit).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	/**
	 * True when dev holds a link on the given side, in this group, with the other device.
	 */
	static boolean linked(HubModel.Device dev, boolean controller, int group, String other) {
		for (HubModel.Link link : dev.links)
			if (link.controller == controller && link.group == group && link.other.equals(other))
				return true;
		return false;
	}

	/**
	 * Searches only the controller links in the hub model's own table.
	 */
	static boolean hubLinked(int group, String other) {
		for (HubModel.Link link : StandIns.hub.model.links)
			if (link.controller && link.group == group && link.other.equals(other))
				return true;
		return false;
	}

	static JSONObject cloudScene(int id) throws Exception {
		return Screens.find(StandIns.cloud.house(101).getJSONArray("SceneList"), "SceneID", id);
	}

	static EditScene evening() {
		return Screens.open(EditScene.class, new Intent().putExtra("sceneID", 401));
	}

	@Test
	public void sceneTurnsItsMembersOnAndOff() throws Exception {
		ControlScene control = Screens.open(ControlScene.class, new Intent().putExtra("sceneID", 401));
		final HubModel.Device lamp = StandIns.hub.device("1A2B3C"), coffee = StandIns.hub.device("2B3C4D");
		// Starting the coffee maker at 0 makes the rise to 255 visible.
		coffee.onLevel = 0;
		tap(control.findViewById(R.id.btnOn));
		StandIns.waitFor(() -> lamp.onLevel == 191 && coffee.onLevel == 255);
		tap(control.findViewById(R.id.btnOff));
		StandIns.waitFor(() -> lamp.onLevel == 0 && coffee.onLevel == 0);
	}

	@Test
	public void newSceneLinksAKeypadButtonToItsResponders() throws Exception {
		// A new scene for hub 0A0B0C, opened without a sceneID.
		final EditScene edit = Screens.open(EditScene.class, new Intent().putExtra("hubiid", "0A0B0C"));
		StandIns.waitFor(() -> row(edit, "Coffee Maker", 1) != null);
		View next = edit.getSupportActionBar().getCustomView().findViewById(R.id.menu_next);
		touch(next, MotionEvent.ACTION_UP);	// nothing chosen yet
		assertEquals("Please select at least one device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The refused Next shows the message and starts no screen.
		assertNull(shadowOf(edit).peekNextStartedActivity());
		row(edit, "Coffee Maker", 1).findViewById(R.id.MainLayout).performClick();
		row(edit, "Living Room Lamp", 1).findViewById(R.id.MainLayout).performClick();
		// the keypad's buttons open under its row
		ExpandableListView list = (ExpandableListView)edit.findViewById(R.id.itemList);
		// Clicks position 0 of each nested list so the keypad's button rows appear.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof ExpandableListView)
				((ExpandableListView)list.getChildAt(i)).performItemClick(null, 0, 0);
		StandIns.waitFor(() -> row(edit, "Hall Keypad", 3) != null);
		row(edit, "Hall Keypad", 3).findViewById(R.id.MainLayout).performClick();
		touch(next, MotionEvent.ACTION_UP);
		StandIns.waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);

		final EditSceneDeviceRoles roles = Screens.next(edit, EditSceneDeviceRoles.class);
		LinearLayout members = (LinearLayout)roles.findViewById(R.id.memberList);
		// Three members: the coffee maker, the lamp and the keypad.
		assertEquals(3, members.getChildCount());
		for (int i = 0; i < members.getChildCount(); i++) {
			View member = members.getChildAt(i);
			if (((TextView)member.findViewById(R.id.mainDeviceName)).getText().toString().equals("Hall Keypad")) {
				member.findViewById(R.id.btnResponder).performClick();	// both
				member.findViewById(R.id.btnResponder).performClick();	// controller
			}
		}
		roles.findViewById(R.id.btnDone).performClick();
		StandIns.waitFor(() -> roles.isFinishing());
		Screens.back(edit, roles);
		// After the roles screen is done and unwound, EditScene holds result code 107.
		assertEquals(107, shadowOf(edit).getResultCode());

		HubModel.Device keypad = StandIns.hub.device("3C4D5E");
		// Each responder is linked both ways with keypad group 3, and the hub controls it in the
		// new scene's group 7.
		for (String id : new String[] { "1A2B3C", "2B3C4D" }) {
			assertTrue(linked(keypad, true, 3, id));
			assertTrue(linked(StandIns.hub.device(id), false, 3, "3C4D5E"));
			assertTrue(hubLinked(7, id));
		}
		JSONArray scenes = StandIns.cloud.house(101).getJSONArray("SceneList");
		JSONObject created = scenes.getJSONObject(scenes.length() - 1);
		assertEquals(7, created.getInt("Group"));
		assertEquals(3, created.getJSONArray("DeviceList").length());
		// The keypad, DeviceID 303, is stored with role mask 1 after being set to controller.
		assertEquals(1, Screens.find(created.getJSONArray("DeviceList"), "DeviceID", 303).getInt("DeviceRoleMask"));
	}

	@Test
	public void memberOnLevelIsRelinked() throws Exception {
		EditScene edit = evening();
		memberMenu(edit, "Living Room Lamp", R.id.mnuEdit);
		final EditSceneMember member = Screens.next(edit, EditSceneMember.class);
		((SeekBar)member.findViewById(R.id.onLevelBar)).setProgress(0);
		// Progress 0 shows the offCap label in place of a level.
		assertEquals(member.getString(R.string.offCap), ((TextView)member.findViewById(R.id.onLevelLabel)).getText().toString());
		Screens.save(member);
		StandIns.waitFor(() -> member.isFinishing());
		assertEquals(0, Screens.find(cloudScene(401).getJSONArray("DeviceList"), "DeviceID", 301).getInt("OnLevel"));
		// After the relink, firing group 20 must take the lamp from 255 down to its new level, 0.
		StandIns.hub.device("1A2B3C").onLevel = 255;
		StandIns.hub.model.group(20, 0x11, 0);	// the scene on turns the member off
		assertEquals(0, StandIns.hub.device("1A2B3C").onLevel);
	}

	@Test
	public void removedMemberIsUnlinked() throws Exception {
		final EditScene view = evening();
		view.findViewById(R.id.btnAdd).performClick();	// add or remove members
		// A second EditScene for choosing members; back later unwinds through both screens.
		final EditScene edit = Screens.next(view, EditScene.class);
		StandIns.waitFor(() -> row(edit, "Coffee Maker", 1) != null);
		// Clicking the Coffee Maker row deselects it, which leaves two members.
		row(edit, "Coffee Maker", 1).findViewById(R.id.MainLayout).performClick();
		touch(edit.getSupportActionBar().getCustomView().findViewById(R.id.menu_next), MotionEvent.ACTION_UP);
		StandIns.waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
		final EditSceneDeviceRoles roles = Screens.next(edit, EditSceneDeviceRoles.class);
		assertEquals(2, ((LinearLayout)roles.findViewById(R.id.memberList)).getChildCount());
		roles.findViewById(R.id.btnDone).performClick();
		StandIns.waitFor(() -> roles.isFinishing());
		Screens.back(edit, roles);
		// Unwinds roles into edit and edit into view, then checks that only the coffee maker left
		// the cloud scene and hub group 20.
		Screens.back(view, edit);
		assertNull(Screens.find(cloudScene(401).getJSONArray("DeviceList"), "DeviceID", 302));
		assertFalse(hubLinked(20, "2B3C4D"));
		assertFalse(linked(StandIns.hub.device("2B3C4D"), false, 20, "0A0B0C"));
		assertTrue(hubLinked(20, "1A2B3C"));
		StandIns.waitFor(() -> row(view, "Living Room Lamp", 1) != null && row(view, "Coffee Maker", 1) == null);
	}

	@Test
	public void sceneGetsASchedule() throws Exception {
		EditScene edit = evening();
		edit.findViewById(R.id.schedulesRow).performClick();
		final EditSchedule schedule = Screens.next(edit, EditSchedule.class);
		schedule.findViewById(R.id.onTimeRow).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);	// sunset
		LinearLayout days = (LinearLayout)schedule.findViewById(R.id.dayLayout);
		((CheckBox)days.getChildAt(0)).setChecked(true);	// Sunday
		Screens.save(schedule);
		StandIns.waitFor(() -> schedule.isFinishing());
		// Entry 20 of the hub model's table holds scene 401's timer.
		HubModel.Entry timer = StandIns.hub.model.table[20];
		assertTrue(timer.timer);
		// Sunday is the last of the seven day characters.
		assertEquals("fffffft", timer.days);
		assertEquals(1, timer.onFlag);
		assertEquals("sunset", cloudScene(401).getString("OnTime"));
		Screens.back(edit, schedule);
		// Back on EditScene, the schedule status shows the enabled text.
		assertEquals(edit.getString(R.string.enabled), ((TextView)edit.findViewById(R.id.scheduleStatus)).getText().toString());
	}

	@Test
	public void deletedSceneIsUnlinkedAndGoneFromTheCloud() throws Exception {
		// the scene's keypad button controls the lamp
		HubModel.Device keypad = StandIns.hub.device("3C4D5E"), lamp = StandIns.hub.device("1A2B3C");
		keypad.links.add(new HubModel.Link(true, 3, "1A2B3C", 0, 0));
		lamp.links.add(new HubModel.Link(false, 3, "3C4D5E", 191, 28));
		final EditScene edit = evening();
		// The edit menu opens a list whose item 1 deletes the scene, and the confirm dialog's
		// positive button goes ahead.
		shadowOf(edit).clickMenuItem(R.id.edit);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// delete scene
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> edit.isFinishing());
		assertEquals("DELETE_SCENE", shadowOf(edit).getResultIntent().getAction());
		assertNull(cloudScene(401));
		for (String id : new String[] { "1A2B3C", "2B3C4D" }) {
			assertFalse(hubLinked(20, id));
			assertFalse(linked(StandIns.hub.device(id), false, 20, "0A0B0C"));
		}
		// The keypad links are gone too, even though they were added only on the hub model.
		assertFalse(linked(keypad, true, 3, "1A2B3C"));
		assertFalse(linked(lamp, false, 3, "3C4D5E"));
	}
}
