package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Room;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.WebDataItemList;
import com.ixmelix.ixmelix3.R;

import java.util.List;

/**
 * The rooms of the house ("hubiid") that a camera ("camera", "cameraID"), a scene ("scene",
 * "sceneID") or a device ("iid") belongs to; checking or clearing a room saves that room in the
 * cloud at once. The item's own rooms list follows, so its screen can count them.
 */
public class AddRoomMembership extends ChildActivity {

	private Camera camera = null;
	private Scene scene = null;
	private Device device = null;
	private WebDataItemList<Room> itemRooms = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_item_list, true);
		findViewById(R.id.navbar).setVisibility(View.GONE);

		Intent intent = getIntent();
		House house = Account.getInstance().getHouse(intent.getStringExtra("hubiid"));
		String name;
		if (intent.getBooleanExtra("camera", false)) {
			// 0 is used when the extra is missing. A lookup that finds nothing leaves itemRooms
			// null.
			camera = house.findCameraByID(intent.getIntExtra("cameraID", 0));
			name = camera == null ? null : camera.cameraName;
			itemRooms = camera == null ? null : camera.rooms;
		} else if (intent.getBooleanExtra("scene", false)) {
			scene = house.getSceneById(intent.getIntExtra("sceneID", 0));
			name = scene == null ? null : scene.sceneName;
			itemRooms = scene == null ? null : scene.rooms;
		} else {
			device = house.getDevice(intent.getStringExtra("iid"));
			name = device == null ? null : device.deviceName;
			itemRooms = device == null ? null : device.rooms;
		}
		// No matching item: close rather than show rooms that could not be saved.
		if (itemRooms == null) {
			finish();
			return;
		}

		setTitle(R.string.roomMembership);
		((TextView)findViewById(R.id.header)).setText(name);
		LinearLayout itemLayout = (LinearLayout)findViewById(R.id.itemLayout);
		if (house.rooms.size() == 0) {
			TextView noRooms = new TextView(this);
			noRooms.setText(R.string.noRooms);
			itemLayout.addView(noRooms);
		}
		for (final Room room : house.rooms) {
			CheckBox check = new CheckBox(this);
			check.setText(room.roomName);
			// Set before the listener is attached, so the initial state does not trigger a save.
			check.setChecked(itemRooms.contains(room));
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					setMember(room, isChecked);
				}
			});
			itemLayout.addView(check);
		}
	}

	private void setMember(Room room, boolean member) {
		// Exactly one of camera, scene and device was set in onCreate; device is the fallback
		// branch.
		if (camera != null)
			setMember(room.cameras, camera, itemRooms, room, member);
		else if (scene != null)
			setMember(room.scenes, scene, itemRooms, room, member);
		else
			setMember(room.devices, device, itemRooms, room, member);
		// Each change saves only the room touched, with one task per click.
		new SaveSettingsTask(this, getString(R.string.updatingRoom)).execute(room);
	}

	/**
	 * Puts item in the room's members list and the room in the item's rooms list, or takes both
	 * out.
	 */
	static <T> void setMember(List<T> members, T item, List<Room> itemRooms, Room room, boolean member) {
		// Removing first, then re-adding, keeps each list free of duplicates when an item already
		// in the room is added again.
		members.remove(item);
		itemRooms.remove(room);
		if (member) {
			members.add(item);
			itemRooms.add(room);
		}
	}
}
