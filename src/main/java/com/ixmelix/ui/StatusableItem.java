package com.ixmelix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelix.DeviceStatus.DeviceStatusItem.DeviceStatus;
import com.ixmelix.ixmelix3.R;

/**
 * One item of a list screen (device, scene, camera or room): its view shows the icon, the name and
 * a status light, or a spinner while the status is being read. A dual outlet shows a second light
 * for its bottom outlet. Items order by name.
 */
public class StatusableItem implements Comparable<StatusableItem> {

	public int itemID;
	public int itemType;		// ItemType code; -1 is a scene
	public String ixmelixID;
	public String mItemName;

	private View view;
	private ImageView statusIcon;
	private ImageView bottomStatusIcon;
	private ProgressBar statusProgress;
	private DeviceStatus status = DeviceStatus.NONE;
	private DeviceStatus bottomStatus = DeviceStatus.NONE;

	public StatusableItem(Context context, int itemType, String ixmelixID, String name, int iconRes) {
		this.itemType = itemType;
		this.ixmelixID = ixmelixID;
		this.mItemName = name;

		// Inflated with no parent; the view is built once per item and getView always returns that
		// same view.
		view = LayoutInflater.from(context).inflate(R.layout.statusable_item, null);
		((ImageView)view.findViewById(R.id.itemIcon)).setImageResource(iconRes);
		((TextView)view.findViewById(R.id.itemName)).setText(name);
		statusIcon = (ImageView)view.findViewById(R.id.itemStatus);
		bottomStatusIcon = (ImageView)view.findViewById(R.id.itemStatusBottom);
		statusProgress = (ProgressBar)view.findViewById(R.id.itemProgress);
	}

	public View getView() {
		return view;
	}

	/**
	 * Shows the spinner in place of the lights until the next setStatus.
	 */
	public void statusing() {
		// Both lights are hidden while the spinner shows, and setStatus redraws them from the kept
		// state.
		statusIcon.setVisibility(View.GONE);
		bottomStatusIcon.setVisibility(View.GONE);
		statusProgress.setVisibility(View.VISIBLE);
	}

	public void setStatus(DeviceStatus status) {
		setStatus(status, DeviceStatus.IGNORE);
	}

	/**
	 * IGNORE keeps the current state of that light.
	 */
	public void setStatus(DeviceStatus status, DeviceStatus bottom) {
		if (status != DeviceStatus.IGNORE) {
			this.status = status;
		}
		if (bottom != DeviceStatus.IGNORE) {
			this.bottomStatus = bottom;
		}
		// Any setStatus ends the spinner, even when both values are IGNORE.
		statusProgress.setVisibility(View.GONE);
		showStatus(statusIcon, this.status);
		// The bottom light starts as NONE, so it stays hidden unless a bottom status is given.
		showStatus(bottomStatusIcon, this.bottomStatus);
	}

	public void clearStatus() {
		setStatus(DeviceStatus.NONE, DeviceStatus.NONE);
	}

	private void showStatus(ImageView light, DeviceStatus status) {
		int icon;
		switch (status) {
			case ON:
			case CLOSED:
			case SUCCESS:
				icon = R.drawable.ic_status_green;
				break;
			case OFF:
				icon = R.drawable.ic_status_grey;
				break;
			case OPEN:
			case FAILURE:
				icon = R.drawable.ic_status_red;
				break;
			case PENDING:
				icon = R.drawable.ic_status_yellow;
				break;
			// NONE, and any value without a colour here, hides the light.
			default:
				light.setVisibility(View.GONE);
				return;
		}
		light.setImageResource(icon);
		// The description is the lower-case status name, for example "pending".
		light.setContentDescription(status.name().toLowerCase());
		light.setVisibility(View.VISIBLE);
	}

	public int compareTo(StatusableItem another) {
		// Case-insensitive, so "kitchen" and "Kitchen" compare equal; mItemName must not be null.
		return mItemName.compareToIgnoreCase(another.mItemName);
	}
}
