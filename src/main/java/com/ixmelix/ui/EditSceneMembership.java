package com.ixmelix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelix.GroupUtil;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.ixmelix3.R;

/**
 * The scenes that a device's button (group "groupNum" of the device with ID "deviceID" in the house
 * "hubiid") belongs to, with its role in each. Tapping a scene it is in offers to take it out, which
 * EditScene does by unlinking; tapping another scene opens that scene in edit mode to add it.
 */
public class EditSceneMembership extends ChildActivity {

	private House house;
	private Device device;
	private int groupNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_item_list, true);
		findViewById(R.id.navbar).setVisibility(View.GONE);

		house = Account.getInstance().getHouse(getIntent().getStringExtra("hubiid"));
		device = house.getDeviceById(getIntent().getIntExtra("deviceID", 0));
		groupNum = getIntent().getIntExtra("groupNum", 1);
		if (device == null) {
			finish();
			return;
		}
		setTitle(R.string.sceneMembership);
		((TextView)findViewById(R.id.header)).setText(device.deviceName + " - " + GroupUtil.getGroupName(device, groupNum));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (device == null)
			return;

		// rebuilt on return from EditScene, which may have changed the membership
		LinearLayout itemLayout = (LinearLayout)findViewById(R.id.itemLayout);
		itemLayout.removeAllViews();
		for (final Scene scene : house.scenes) {
			final SceneDevice member = scene.findSceneDevice(device.ixmelixID, groupNum);
			final CheckBox check = new CheckBox(this);
			String text = scene.sceneName;
			if (member != null)
				text += " (" + getString(member.isController() ? (member.isResponder() ? R.string.both : R.string.controller) : R.string.responder) + ")";
			check.setText(text);
			check.setChecked(member != null);
			check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					check.setChecked(member != null);
					if (member != null)
						confirmRemove(scene);
					else
						editScene(scene, false);
				}
			});
			itemLayout.addView(check);
		}
	}

	private void confirmRemove(final Scene scene) {
		new AlertDialog.Builder(this).setTitle(R.string.confirm_remove)
			.setMessage(String.format(getString(R.string.remove_scene_message), GroupUtil.getGroupName(device, groupNum), scene.sceneName))
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					editScene(scene, true);
				}
			}).show();
	}

	/**
	 * EditScene unlinks the button and closes when given "deviid" and "group"; with "isEditScene"
	 * it lets the user add members.
	 */
	private void editScene(Scene scene, boolean remove) {
		Intent intent = new Intent(this, EditScene.class);
		intent.putExtra("hubiid", house.ixmelixHubID);
		intent.putExtra("sceneID", scene.ID);
		if (remove) {
			intent.putExtra("deviid", device.ixmelixID);
			intent.putExtra("group", groupNum);
		} else {
			intent.putExtra("isEditScene", true);
			intent.putExtra("iid", device.ixmelixID);
			intent.putExtra("groupNum", groupNum);
		}
		startActivityForResult(intent, 0);
	}
}
