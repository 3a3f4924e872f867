/*
 * Shows one scene device as a row: a name or group label with an optional keypad or group icon, a
 * role caption, an on-level caption and a check mark. setSceneDevice stores the device and redraws
 * through updateUI, which calls setRoleCaption, which calls setOnLevelCaption. setSelectable and
 * setEditable switch the row between selection mode and edit mode. Taps on the main layout toggle
 * selection when selectable and are reported to OnSelectListener. Taps on the edit button go to
 * OnEditClickListener.
 */
package com.ixmelix.ui.scene;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmelix.Convert;
import com.ixmelix.GroupUtil;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.RampRate;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.SceneDeviceUtil;

import com.ixmelix.ItemType;
public class SceneDeviceLayout extends LinearLayout {

	private final String TAG = "SceneDeviceLayout";
	
	private ImageView imgKeypad;
	private ImageView imgCheckMark;
	private ImageView btnEdit;
	
	private TextView labelRole;
	private TextView labelOnLevel;
	private TextView labelDeviceName;
	
	private View layoutControlResponder;
	private View layoutParentLayout;
	
	private boolean isSelected;
	private boolean isEdit;
	private boolean isSelectable;
	
	/**
	 * Stays null until setSceneDevice is called; every redraw method does nothing while it is
	 * null.
	 */
	private SceneDevice sceneDevice=null;
	private Scene scene=null;
	private OnEditClickListener clickListener=null;
	private OnSelectListener selectListener=null;
	
	private OnClickListener onLayoutClick = new OnClickListener() {
		
		// The listener is notified even when the row is not selectable, and then gets the
		// unchanged isSelected value.
		@Override
		public void onClick(View view) {
			if (isSelectable){
				isSelected = !isSelected;
				// Goes through setSelected so the check mark is redrawn with the new state.
				setSelected(isSelected);
			}
							
			if (selectListener!=null) {
				selectListener.onSelect(isSelected, sceneDevice);
			}
		}
	};
	
	private OnClickListener onEditClick = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (clickListener!=null) {
				clickListener.onEditClick(sceneDevice, view);
			}
		}
	};
	
	public SceneDeviceLayout(Context context) {
		super(context);
		init();
	}
		
	public SceneDeviceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SceneDeviceLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setOnEditClickListener (OnEditClickListener listener) {
		clickListener = listener;
	}

	public void setOnSelectListener (OnSelectListener listener) {
		selectListener = listener;
	}

	/**
	 * Runs from every constructor, so the child views exist before any setter is called.
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a root, so the layout params are set by hand below before the view is
		// attached.
		View view = layoutInflater.inflate(R.layout.scene_device_row, null);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT);
	
		view.setLayoutParams(lp);
		// The row must be added before findViewById on this layout, because MainLayout is looked
		// up among this view's children.
		addView(view, 0);

		layoutParentLayout = findViewById(R.id.MainLayout);
		layoutParentLayout.setOnClickListener(onLayoutClick);
		
		imgKeypad = (ImageView)view.findViewById(R.id.imgKeypad);
		labelDeviceName = (TextView)view.findViewById(R.id.deviceName);
		layoutControlResponder = view.findViewById(R.id.crLayout);
		
		imgCheckMark = (ImageView)view.findViewById(R.id.imgSelected);
		
		labelRole = (TextView) view.findViewById(R.id.roleLabel);
		labelOnLevel = (TextView) view.findViewById(R.id.onLevelLabel);
		
		btnEdit = (ImageView) view.findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(onEditClick);
	}
	
	public void setEditable (boolean isEdit) {
		this.isEdit = isEdit;
		if (isEdit) {
			btnEdit.setVisibility(View.VISIBLE);
		}
		else {
			btnEdit.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Selection mode hides the controller/responder block and edit-free mode shows it. updateUI
	 * can hide it again for group-0 keypad and Sonos rows.
	 */
	public void setSelectable (boolean selectable) {
		this.isSelectable = selectable;
		if (isSelectable) {
			layoutControlResponder.setVisibility(View.GONE);
		}
		else {
			layoutControlResponder.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void setSelected (boolean selected) {
		// Only the flag changes when not selectable. The check mark is redrawn only in selection
		// mode.
		this.isSelected = selected;
		if (isSelectable) {
			updateUI();
		}
	}
	
	public void setSceneDevice (SceneDevice sceneDevice, boolean updateUI) {
		this.sceneDevice = sceneDevice;
		updateUI();
	}
	
	public SceneDevice getSceneDevice() {
		return sceneDevice;
	}

	public void setScene (Scene scene) {
		this.scene = scene;
	}
	
	public void refresh() {
		updateUI();
	}
	
	/**
	 * Returns 0 when both hold the same group and an Ixmelix ID equal ignoring case, else 1,
	 * including when either side is null; there is no ordering.
	 */
	public int compareSceneDevice (SceneDevice srcSD) {
		int compare = 1;
		
		if (sceneDevice != null && srcSD != null) {
			// Both device references must be non-null, because ixmelixID is dereferenced on each.
			if (sceneDevice.groupNum == srcSD.groupNum && sceneDevice.device.ixmelixID.compareToIgnoreCase(srcSD.device.ixmelixID) == 0) {
				compare = 0;
			}
		}
		
		return compare;
	}
	
	/**
	 * Redraws only the role and on-level captions, leaving the name and icon as they are.
	 */
	public void refreshStatus() {
		setRoleCaption();
	}
	
	private void updateUI() {
		if (sceneDevice != null) {							
			Log.d(TAG, "updateUI() called for: "+sceneDevice.device.deviceName+", group: "+sceneDevice.groupNum);

			// Resets the padding and the icon before branching, so a reused row does not keep the
			// previous device's indent or image.
			labelDeviceName.setPadding(0, 0, 0, 0);
			imgKeypad.setVisibility(View.GONE);
			imgKeypad.setImageBitmap(null);
			
			// Sonos player groups
			if (sceneDevice.device.deviceType == ItemType.SONOS_PLAYER) {
				if (sceneDevice.groupNum > 0) {
					labelDeviceName.setText(sceneDevice.device.deviceName);
					labelDeviceName.setText(GroupUtil.getSonosGroupName(sceneDevice.groupNum));
					imgKeypad.setImageResource(GroupUtil.getSonosGroupImage(sceneDevice.groupNum));
					imgKeypad.setVisibility(View.VISIBLE);
				}
				else {
					labelDeviceName.setText(sceneDevice.device.deviceName);
					layoutControlResponder.setVisibility(View.GONE);
				}
			}
			else if (sceneDevice.device.deviceType == ItemType.KEYPADLINC ||
					 sceneDevice.device.isKeypadDevice()) {
				if (sceneDevice.groupNum > 0) {
					labelDeviceName.setText(sceneDevice.device.deviceName);
					
					// Group 1 is passed to getGroupName as -1. Other groups are passed as their
					// own number.
					if (sceneDevice.groupNum == 1)
						labelDeviceName.setText(GroupUtil.getGroupName(sceneDevice.device, -1));
					else
						labelDeviceName.setText(GroupUtil.getGroupName(sceneDevice.device, sceneDevice.groupNum));
					imgKeypad.setImageResource(GroupUtil.getKeyPadImage(sceneDevice.device.configuredGroups, sceneDevice.groupNum));
					imgKeypad.setVisibility(View.VISIBLE);
				}
				else {
					labelDeviceName.setText(sceneDevice.device.deviceName);
					layoutControlResponder.setVisibility(View.GONE);
				}
			}
			else if (SceneDeviceUtil.supportsMultipleGroups(sceneDevice) && !sceneDevice.device.isKeypadDevice()) {
				if (sceneDevice.groupNum > 0) {
					// Indents the group label by 40 pixels under its device. The padding reset
					// above clears this for other rows.
					labelDeviceName.setPadding(40, 0, 0, 0);
					labelDeviceName.setText(sceneDevice.device.deviceName);
					labelDeviceName.setText(GroupUtil.getGroupName(sceneDevice.device, sceneDevice.groupNum));
				}
				else {
		    		labelDeviceName.setText(sceneDevice.device.deviceName);
				}
			}
			else {
				labelDeviceName.setText(sceneDevice.device.deviceName);
			}
			
			setRoleCaption();
			
			if (isSelectable) {
				if (isSelected) {
					imgCheckMark.setVisibility(View.VISIBLE);
				}
				else {
					imgCheckMark.setVisibility(View.GONE);
				}
			}
			else {
				imgCheckMark.setVisibility(View.GONE);
			}
		}
	}
	
	private void setRoleCaption () {
		if (sceneDevice != null) {
			// role mask: 1 = controller, 2 = responder, 3 = both
			switch (sceneDevice.roleMask) {
			case SceneDevice.FLAG_CONTROLLER:
				labelRole.setText(R.string.controller);
				break;
			case SceneDevice.FLAG_RESPONDER:
				labelRole.setText(R.string.responder);
				break;
			case SceneDevice.FLAG_BOTH:
				labelRole.setText(R.string.both);
				break;
			default:
				break;
			}
			setOnLevelCaption();
		}
	}
	
	private void setOnLevelCaption () {
		
		if (sceneDevice != null) {
			Device dev = sceneDevice.device;
			
			// Sensors, controller-only entries and Sonos players have no level, so they show "--".
			if(sceneDevice.isSensor() || (sceneDevice.roleMask==SceneDevice.FLAG_CONTROLLER) || sceneDevice.device.isSonosPlayer()) {
				labelOnLevel.setText("--");				
			}
			else if (dev.isRelayDevice()) {
				// Any onLevel of 1 or less shows Off. For example, 1 gives Off and 2 gives On.
				if (sceneDevice.onLevel > 1)
					labelOnLevel.setText(R.string.onCap);
				else
					labelOnLevel.setText(R.string.offCap);									
			}
			// fan speed group: high / medium / low / off
			else if (dev.deviceType == ItemType.FANLINC && sceneDevice.groupNum == 2) {
				// Examples: onLevel 200 gives high, 100 gives medium, 50 gives low and 0 gives
				// off.
				if (sceneDevice.onLevel > 170)
					labelOnLevel.setText(R.string.highCap);
				else if(sceneDevice.onLevel > 85)
					labelOnLevel.setText(R.string.mediumCap);
				else if(sceneDevice.onLevel > 0)
					labelOnLevel.setText(R.string.lowCap);
				else 
					labelOnLevel.setText(R.string.offCap);					
			}
			 else if (dev.deviceType == ItemType.SIREN) {
				// Values not matched here leave the label holding its previous text.
				if(sceneDevice.groupNum == 5){
					if (sceneDevice.rampRate == 0) {
						labelOnLevel.setText(R.string.chime);						
					} else if (sceneDevice.rampRate == 1) {
						labelOnLevel.setText(R.string.siren);
					}
				} else if (sceneDevice.groupNum == 6) {
					if(sceneDevice.onLevel == 0) {
						labelOnLevel.setText(R.string.audible);
					} else if (sceneDevice.onLevel == 128) {
						labelOnLevel.setText(R.string.silent);
					}					
				}
			}
			else {			
				// For group 1 the short ramp-rate string and three spaces come first, followed by
				// the level.
				String tempStr="";				
				if(sceneDevice.groupNum ==1)
					tempStr += RampRate.getShortRampRateString(sceneDevice.rampRate) + "   ";
				
				// 0 shows Off and values above 253 show On. Everything else is the percentage from
				// Convert, zero-padded to two digits, so 5 becomes "05%".
				if (sceneDevice.onLevel == 0) {
					tempStr += getContext().getString(R.string.offCap);
				}
				else if (sceneDevice.onLevel > 253)
					tempStr += (getContext().getString(R.string.onCap));
				else 
					tempStr += String.format("%02d%%",Convert.getOnLevelPercent(sceneDevice.onLevel));

				labelOnLevel.setText(tempStr);
			}
		}
	}

	/**
	 * Receives the row's scene device and the tapped edit button.
	 */
	public interface OnEditClickListener {
		public void onEditClick (SceneDevice sceneDevice, View view);
	}

	/**
	 * Receives the selection state after a tap, together with the row's scene device.
	 */
	public interface OnSelectListener {
		public void onSelect (boolean isSelected, SceneDevice sceneDevice);
	}
}
