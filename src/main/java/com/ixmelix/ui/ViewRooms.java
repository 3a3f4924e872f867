/*
 * One screen serves two levels through roomID: when it names no room, loadItems lists one ROOM
 * item per room, and when a room item is tapped, showRoom stores that room's ID and reloads the
 * list with its devices, scenes and cameras. Back first returns to the room list and only then
 * leaves the screen.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixmelix.ItemType;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.Room;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * The rooms tab: the house's rooms (the favorites room has its own tab); tapping a room lists its
 * members, and Back returns to the rooms.
 */
public class ViewRooms extends ItemsTabActivity {

	/**
	 * 0 means the room list is showing; onBackPressed tests it to choose between returning to the
	 * rooms and leaving.
	 */
	private int roomID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.view_checkin, true);

		tabID = 7;
		tabRooms.setSelected(true);
		setTitle(R.string.rooms);
	}

	@Override
	protected void loadItems() {
		Room room = house.getRoomById(roomID);
		if (room == null) {
			for (Room r : house.rooms) {
				// Rooms whose icon is -2 get no item.
				if (r.icon != -2) {
					StatusableItem si = new StatusableItem(this, ItemType.ROOM, "", r.roomName, getIconRes(r.icon));
					// The room's ID rides in itemID so that onItemSelected can hand it to
					// showRoom.
					si.itemID = r.ID;
					items.add(si);
				}
			}
		} else {
			for (Device device : room.devices) {
				addDevice(device);
			}
			for (Scene scene : room.scenes) {
				addScene(scene);
			}
			for (Camera camera : room.cameras) {
				addCamera(camera);
			}
		}
	}

	@Override
	public void onItemSelected(int position) {
		StatusableItem si = items.get(position);
		// Only room items are handled here; devices, scenes and cameras keep the shared tab
		// behaviour.
		if (si.itemType == ItemType.ROOM) {
			((TheApp)getApplication()).playTapAudio();
			showRoom(si.itemID, si.mItemName);
		} else {
			super.onItemSelected(position);
		}
	}

	@Override
	public void onBackPressed() {
		if (roomID != 0) {
			showRoom(0, getString(R.string.rooms));
		} else {
			super.onBackPressed();
		}
	}

	private void showRoom(int id, String title) {
		roomID = id;
		// Paging restarts at the first page of the newly loaded list.
		currentPage = 0;
		setTitle(title);
		refreshItems();
	}

	@Override
	protected int getEditThisLabel() {
		return R.string.editRooms;
	}

	@Override
	protected void onEditThis() {
		((TheApp)getApplication()).trackEvent("MENU", "Edit This - Rooms");
		Intent intent = new Intent(this, EditRoom.class);
		intent.putExtra("fromTab", tabID);
		startActivity(intent);
	}
}
