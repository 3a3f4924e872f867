package com.ixmelix.ui.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.SceneBuilder;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.NavBarActivity;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of building a scene: each chosen member gets its role (controller, responder or
 * both) and level, then Done links them through SceneBuilder. A new scene is built whole; an
 * edited one (jsonScene, with jsonRemovedDevices for the members taken out) is linked by its
 * differences from the saved scene. RESULT_OK once the builder has finished.
 */
public class EditSceneDeviceRoles extends NavBarActivity {
	private static final int REQUEST_EDIT_MEMBER = 1;
	/**
	 * Result code of the SceneNotifications prompts. It must match the value EditSceneMember uses.
	 */
	private static final int RESULT_STATIC = 99;

	private House house;
	private Scene houseScene;
	private Scene scene;
	private SceneDeviceList removedDevices = new SceneDeviceList();
	private boolean isNewScene = false;
	private LinearLayout memberList;
	private SceneBuilder sceneBuilder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_scene_device_roles, true);

		super.selectSettings();

		Intent intent = getIntent();
		house = Account.getInstance().getHouse(intent.getStringExtra("hubiid"));
		// houseScene is the saved scene. Without a "sceneID" extra, the id 0 is looked up.
		houseScene = house.getSceneById(intent.getIntExtra("sceneID", 0));
		isNewScene = intent.getBooleanExtra("isNewScene", false);
		// Without jsonScene the rows edit the saved scene itself. With it they edit a separate
		// copy loaded from the JSON.
		scene = houseScene;
		String jsonScene = intent.getStringExtra("jsonScene");
		if (jsonScene != null) {
			try {
				scene = new Scene(house);
				scene.load(new JSONObject(jsonScene));
				String jsonRemoved = intent.getStringExtra("jsonRemovedDevices");
				if (jsonRemoved != null)
					removedDevices.load(new JSONArray(jsonRemoved), house.devices, scene);
			} catch (JSONException e) {
				e.printStackTrace();
				// Unreadable JSON closes the screen with no result. The return keeps rows from
				// being built on a half-loaded scene.
				finish();
				return;
			}
		}
		setTitle(scene.sceneName);

		// Group 0 entries only hold a multi-group device's place; its groups get the rows.
		SceneDeviceList members = new SceneDeviceList();
		for (SceneDevice sceneDevice : scene.devices) {
			if (sceneDevice.groupNum > 0)
				members.add(sceneDevice);
		}
		// Sorted by device name ignoring case, then by group number, so a keypad's buttons stay
		// together in order, e.g. "Den Keypad" 2, 3, 4 before "kitchen Lamp" 1.
		Collections.sort(members, new Comparator<SceneDevice>() {
			@Override
			public int compare(SceneDevice lhs, SceneDevice rhs) {
				int byName = lhs.device.deviceName.compareToIgnoreCase(rhs.device.deviceName);
				return byName != 0 ? byName : lhs.groupNum - rhs.groupNum;
			}
		});
		memberList = (LinearLayout)findViewById(R.id.memberList);
		for (SceneDevice sceneDevice : members) {
			SceneDeviceSetupSelector row = new SceneDeviceSetupSelector(this);
			row.setScene(scene);
			row.setSceneDevice(sceneDevice);
			row.showAdjustControl();
			row.setAdjustOnLevelListener(onAdjustOnLevel);
			memberList.addView(row);
		}

		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				linkScene();
			}
		});
	}

	/**
	 * updateScene false makes EditSceneMember hand the edited member back as "sceneDevice" instead
	 * of relinking it on its own.
	 */
	private SceneDeviceSetupSelector.AdjustOnLevelListener onAdjustOnLevel = new SceneDeviceSetupSelector.AdjustOnLevelListener() {
		@Override
		public void adjustOnLevel(SceneDevice sceneDevice, Scene scene) {
			Intent intent = new Intent(EditSceneDeviceRoles.this, EditSceneMember.class);
			intent.putExtra("hubiid", house.ixmelixHubID);
			intent.putExtra("sceneID", scene.ID);
			intent.putExtra("iid", sceneDevice.device.ixmelixID);
			intent.putExtra("updateScene", false);
			intent.putExtra("groupNum", sceneDevice.groupNum);
			intent.putExtra("sceneDevice", sceneDevice);
			startActivityForResult(intent, REQUEST_EDIT_MEMBER);
		}
	};

	private void linkScene() {
		// Pressing Done again cancels the run still in progress before starting a new one.
		if (sceneBuilder != null)
			sceneBuilder.cancel();
		// The builder gets the saved scene. The edited members reach it only through
		// start(devices) below.
		sceneBuilder = new SceneBuilder(house, houseScene);
		SceneNotifications notifications = new SceneNotifications(this, sceneBuilder);
		notifications.setOnFinishListener(new SceneNotifications.OnFinishListener() {
			@Override
			public void onFinish(SceneNotifications notifications) {
				notifications.hideStatus();
				setResult(RESULT_OK);
				finish();
			}
		});
		if (isNewScene) {
			// A new scene is linked whole, with no list of differences.
			sceneBuilder.start();
			return;
		}
		// The members as they should be, and those taken out with no role left; the builder
		// works out what to link and unlink against the saved scene.
		SceneDeviceList devices = new SceneDeviceList();
		for (SceneDevice sceneDevice : scene.devices) {
			if (sceneDevice.groupNum > 0)
				devices.add(sceneDevice);
		}
		for (SceneDevice sceneDevice : removedDevices) {
			// A removed member goes in with roleMask 0. replaceSceneDevice is used because it may
			// still be in the list built above.
			sceneDevice.roleMask = 0;
			devices.replaceSceneDevice(sceneDevice);
		}
		sceneBuilder.start(devices.toArray(new SceneDevice[devices.size()]));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT_MEMBER) {
			if (resultCode == RESULT_OK) {
				// data is set whenever EditSceneMember returns RESULT_OK. Only level and ramp rate
				// are copied, so roles set on the rows stay.
				SceneDevice edited = data.getParcelableExtra("sceneDevice");
				SceneDevice member = scene.findSceneDevice(edited);
				if (member != null) {
					member.onLevel = edited.onLevel;
					member.rampRate = edited.rampRate;
				}
				// Every row is refreshed because all rows read the same scene.
				for (int i = 0; i < memberList.getChildCount(); i++)
					((SceneDeviceSetupSelector)memberList.getChildAt(i)).refreshStatus();
			}
			return;
		}
		// The prompts SceneNotifications opens answer with 99: continue, or skip the controller.
		// Leaving a prompt without an answer stops the linking.
		if (sceneBuilder != null && !sceneBuilder.isFinished) {
			if (resultCode != RESULT_STATIC)
				sceneBuilder.cancel();
			else if (data.getBooleanExtra("finish", true))
				sceneBuilder.continueLinking();
			else
				sceneBuilder.continueLinking(true, true);
		}
	}
}
