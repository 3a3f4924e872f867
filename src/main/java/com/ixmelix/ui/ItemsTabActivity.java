package com.ixmelix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.Const;
import com.ixmelix.DeviceStatus.DeviceStatusItem;
import com.ixmelix.DeviceStatus.DeviceStatusItem.DeviceStatus;
import com.ixmelix.ItemType;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import java.util.ArrayList;
import java.util.Collections;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Base of the tab screens that list the house's items in pages of a grid (ViewFavorites,
 * ViewRooms, ViewDevices, ViewScenes). A subclass fills the list in loadItems(); tapping a device
 * or scene opens its control pop-up from ControllableDevices, thermostats, sensors and cameras
 * open their own screens. The on/off state of the shown page's devices is read from the hub.
 */
public abstract class ItemsTabActivity extends ControllableDevices {

	private ReadStatusTask readStatus = null;
	private QuickAction quickAction;

	/**
	 * Adds the screen's items to the list with the add methods below.
	 */
	protected abstract void loadItems();

	/**
	 * The settings tab's first choice (0 for none) and what it opens.
	 */
	protected int getEditThisLabel() {
		return 0;
	}

	protected void onEditThis() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState, int layout, boolean useStandardHeaderBar) {
		super.onCreate(savedInstanceState, layout, useStandardHeaderBar);

		quickAction = new QuickAction(this, QuickAction.VERTICAL);
		if (getEditThisLabel() != 0) {
			quickAction.addActionItem(new ActionItem(1, getString(getEditThisLabel())));
		}
		quickAction.addActionItem(new ActionItem(2, getString(R.string.editGeneral)));
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 1) {
					onEditThis();
				} else {
					((TheApp)getApplication()).trackEvent("MENU", "Edit Settings");
					Intent intent = new Intent(ItemsTabActivity.this, EditGeneral.class);
					intent.putExtra("fromTab", tabID);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshItems();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (readStatus != null) {
			readStatus.cancel(false);
		}
	}

	@Override
	protected void onSettingsClick() {
		quickAction.show(tabSettings);
	}

	/**
	 * Rebuilds the list and its pages from the house, then reads the shown page's status.
	 */
	protected void refreshItems() {
		house = Account.getInstance().getHouse(null);
		items.clear();
		if (house != null) {
			loadItems();
		}
		Collections.sort(items);

		totalPages = (items.size() + ITEM_PER_PAGE - 1) / ITEM_PER_PAGE;
		if (currentPage >= totalPages) {
			currentPage = Math.max(totalPages - 1, 0);
		}

		ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
		viewPager.setAdapter(new ItemAdapter());
		viewPager.setCurrentItem(currentPage);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				readPageStatus();
			}
		});

		readPageStatus();
	}

	protected void addDevice(Device device) {
		device.setDeviceType();
		// Nest thermostats and Sonos players are found by serial number
		String id = (device.isNestThermostat() || device.isSonosPlayer()) ? device.serialNumber : device.ixmelixID;
		StatusableItem si = new StatusableItem(this, device.deviceType, id, device.deviceName, getIconRes(device.icon));
		si.itemID = device.ID;
		items.add(si);
	}

	protected void addScene(Scene scene) {
		StatusableItem si = new StatusableItem(this, ItemType.SCENE, "", scene.sceneName, getIconRes(scene.icon));
		si.itemID = scene.ID;
		items.add(si);
	}

	protected void addCamera(Camera camera) {
		StatusableItem si = new StatusableItem(this, ItemType.IP_CAMERA, "", camera.cameraName, getIconRes(camera.icon));
		si.itemID = camera.ID;
		items.add(si);
	}

	/**
	 * The icon drawn for an icon index; indexes outside the icon set (the favorites room's -2)
	 * get the first icon.
	 */
	protected int getIconRes(int icon) {
		return (icon >= 0 && icon <= Const.getIconLastIndex()) ? Const.getIcon(icon) : Const.getIcon(0);
	}

	@Override
	public void onItemSelected(int position) {
		item = items.get(position);
		((TheApp)getApplication()).playTapAudio();

		if (item.itemType == ItemType.SCENE) {
			Scene scene = house.getSceneById(item.itemID);
			if (scene != null) {
				showSceneControlMsg(scene);
			}
			return;
		}

		if (item.itemType == ItemType.IP_CAMERA) {
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("cameraID", item.itemID);
			startActivityForResult(intent, 0);
			return;
		}

		Device device = house.getDevice(item.ixmelixID);
		if (device == null) {
			return;
		}

		if (device.devCat == 5 || device.isNestThermostat()) {
			Intent intent = new Intent(this, ControlThermostat.class);
			intent.putExtra("fromTab", tabID);
			intent.putExtra("iid", item.ixmelixID);
			if (device.isNestThermostat()) {
				intent.putExtra("manufacturer", "Nest");
			}
			startActivityForResult(intent, 0);
		} else if (device.isSensor() || device.deviceType == ItemType.RANGE_EXT || device.deviceType == ItemType.REMOTE) {
			Intent intent = new Intent(this, ControlSensor.class);
			intent.putExtra("iid", item.ixmelixID);
			startActivityForResult(intent, 0);
		} else if (device.deviceType == ItemType.DUAL_OUTLET_LINC) {
			showDualOutletControlMsg(device);
		} else if (device.deviceType == ItemType.SONOS_PLAYER) {
			showSonosControlMsg(device);
		} else if (device.deviceType == ItemType.SIREN) {
			showSirenControlMsg(device);
		} else {
			showDeviceControlMsg(device);
		}
	}

	/**
	 * Devices whose on level shows their state: not sensors, thermostats, X10, Sonos players,
	 * sirens, range extenders or remotes.
	 */
	private boolean hasOnLevel(Device device) {
		if (device == null || device.isSensor()) {
			return false;
		}
		switch (device.deviceType) {
			case ItemType.THERMOSTAT:
			case ItemType.X10_DEVICE:
			case ItemType.SONOS_PLAYER:
			case ItemType.SIREN:
			case ItemType.RANGE_EXT:
			case ItemType.REMOTE:
				return false;
			default:
				return true;
		}
	}

	private void readPageStatus() {
		if (readStatus != null) {
			readStatus.cancel(false);
		}

		ArrayList<StatusableItem> pageItems = new ArrayList<StatusableItem>();
		int end = Math.min((currentPage + 1) * ITEM_PER_PAGE, items.size());
		for (int i = currentPage * ITEM_PER_PAGE; i < end; i++) {
			StatusableItem si = items.get(i);
			if (si.itemType >= 0 && si.itemType != ItemType.IP_CAMERA && hasOnLevel(house.getDevice(si.ixmelixID))) {
				si.statusing();
				pageItems.add(si);
			}
		}

		if (!pageItems.isEmpty()) {
			readStatus = new ReadStatusTask();
			readStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageItems.toArray(new StatusableItem[pageItems.size()]));
		}
	}

	/**
	 * Reads each device's on level; a dual outlet's level holds one bit per outlet (bit 0 top,
	 * bit 1 bottom). A device that does not answer shows as pending.
	 */
	private class ReadStatusTask extends AsyncTask<StatusableItem, Object, Void> {

		@Override
		protected Void doInBackground(StatusableItem... pageItems) {
			SmartLincManager mgr = SmartLincManager.getInstance();

			for (StatusableItem si : pageItems) {
				if (isCancelled()) {
					break;
				}
				Device device = house.getDevice(si.ixmelixID);
				boolean dualOutlet = device.deviceType == ItemType.DUAL_OUTLET_LINC;

				CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.GetOnLevel, device.ixmelixID, dualOutlet ? "01" : "02");
				try {
					mgr.sendCommand(house, cmdInfo, true, false);
				} catch (CommException e) {
					e.printStackTrace();
				}

				DeviceStatus top = DeviceStatus.PENDING;
				DeviceStatus bottom = dualOutlet ? DeviceStatus.PENDING : DeviceStatus.IGNORE;
				if (cmdInfo.succeeded) {
					if (dualOutlet) {
						top = ((cmdInfo.result1 & 1) != 0) ? DeviceStatus.ON : DeviceStatus.OFF;
						bottom = ((cmdInfo.result1 & 2) != 0) ? DeviceStatus.ON : DeviceStatus.OFF;
					} else {
						top = (cmdInfo.result1 == 0) ? DeviceStatus.OFF : DeviceStatus.ON;
					}
				}
				publishProgress(si, device, top, bottom);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			StatusableItem si = (StatusableItem)values[0];
			Device device = (Device)values[1];
			DeviceStatus top = (DeviceStatus)values[2];
			DeviceStatus bottom = (DeviceStatus)values[3];

			if (device.deviceStatusItem == null) {
				device.deviceStatusItem = new DeviceStatusItem(Integer.parseInt(device.ixmelixID, 16));
			}
			device.deviceStatusItem.status = top;
			if (bottom != DeviceStatus.IGNORE) {
				device.deviceStatusItem.status2 = bottom;
			}
			si.setStatus(top, bottom);
		}
	}

	/**
	 * One ItemsGrid per page, built once since each item's view sits in one grid only.
	 */
	private class ItemAdapter extends PagerAdapter {
		private ArrayList<View> pages = new ArrayList<View>();

		public ItemAdapter() {
			for (int i = 0; i < totalPages; i++) {
				pages.add(new ItemsGrid(ItemsTabActivity.this, i, items));
			}
		}

		@Override
		public int getCount() {
			return totalPages;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View page = pages.get(position);
			((ViewPager)collection).addView(page);
			return page;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((RelativeLayout)object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
