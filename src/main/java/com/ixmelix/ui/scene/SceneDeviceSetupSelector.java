/*
 * A compound Android view that shows one device group of a scene and lets the user edit its role
 * and on level, or, in chooser mode, toggle the selection of a scene. init inflates the layout and
 * wires the role button, the on-level button and the touch area. setSceneDevice picks a default
 * possibleRoleMask and calls updateUI, which fills the labels and keypad image, narrows the mask,
 * then renders both button captions. The button handlers change the shared SceneDevice in place
 * and report through OnChangeListener, handing other on-level edits to AdjustOnLevelListener.
 * setScene, setChooser, setSceneList and setShowButtonMask do not redraw, so they must come before
 * setSceneDevice, setCollapsed or refresh.
 */
package com.ixmelix.ui.scene;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmelix.Convert;
import com.ixmelix.GroupUtil;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.DeviceGroup;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.RampRate;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.SceneDeviceUtil;

import java.util.ArrayList;

import com.ixmelix.ItemType;
public class SceneDeviceSetupSelector extends LinearLayout {
	private View layoutSelector;
	private View layoutMainDevice;
	private View layoutControlResponder;
	private ImageView imgKeypad;
	private ImageView imgCheck;
	private TextView labelMainDeviceName;
	private TextView labelDeviceName;
	private Button buttonRole;
	private Button buttonOnLevel;
	private SceneDevice sceneDevice = null;
	private Scene scene = null;
	private boolean isCollapsed = false;
	private boolean isChooser = false;
	/**
	 * True only while refresh() runs, so that updateUI leaves the check image as it is.
	 */
	private boolean isRefresh;
	private boolean selected = false;
	/**
	 * Bit set of the roles the role button may cycle through. setSceneDevice sets a default,
	 * updateUI narrows it, and the role click handler and setRoleCaption read it.
	 */
	private int possibleRoleMask;
	private boolean showButtonMask = true;
	/**
	 * When non-null, updateUI checks these scenes for another controller of the same device group
	 * before allowing the controller role.
	 */
	private ArrayList<Scene> sceneList = null;
	
	public void setShowButtonMask(boolean showButtonMask) {
		this.showButtonMask = showButtonMask;
	}

	public boolean isShowButtonMask() {
		return showButtonMask;
	}

	public void setSceneList(ArrayList<Scene> sceneList) {
		this.sceneList = sceneList;
	}

	public ArrayList<Scene> getSceneList() {
		return sceneList;
	}

	/**
	 * Does nothing until a list has been set. contains uses Scene.equals, so an entry equal to one
	 * already in the list is skipped.
	 */
	public void addScene(Scene scene) {
		if ( sceneList != null && !sceneList.contains(scene) ) {
			sceneList.add(scene);
		}
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Used by the on-level button for devices that this view does not adjust inline. The receiver
	 * gets the current scene as well.
	 */
	public interface AdjustOnLevelListener {
		public void adjustOnLevel(SceneDevice sceneDevice, Scene scene);
	}

	/**
	 * Fired after the role or on level has been changed in place on the shared SceneDevice.
	 */
	public interface OnChangeListener {
		public void onSettingsChanged(SceneDevice sceneDevice);
	}

	public interface OnSelectListener {
		public void onSelection(SceneDeviceSetupSelector thisDevice);
	}
	
	public void setAdjustOnLevelListener(AdjustOnLevelListener listener) {
		this.listener = listener;
	}
	
	public void setOnChangeListener(OnChangeListener listener) {
		changeListener = listener;
	}
	
	public void setOnSelectListener(OnSelectListener listener) {
		selectListener = listener;
	}
	
	private AdjustOnLevelListener listener = null;
	private OnChangeListener changeListener = null;
	private OnSelectListener selectListener = null;

	public SceneDeviceSetupSelector(Context context) {
		super(context);
		init();
	}

	public SceneDeviceSetupSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SceneDeviceSetupSelector(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public Scene getScene() {
		return scene;
	}

	public SceneDevice getSceneDevice() {
		return sceneDevice;
	}

	/**
	 * Shared by all three constructors. The layout is inflated without a root, so its top-level
	 * layout params are not applied and fill-parent params are set by hand before the view is
	 * added at index 0.
	 */
	private void init() {
		setOrientation(VERTICAL);
		LayoutInflater factory = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.scene_device_selector, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		view.setLayoutParams(lp);
		addView(view, 0);

		imgKeypad = (ImageView) view.findViewById(R.id.imgKeypad);
		labelMainDeviceName = (TextView) view.findViewById(R.id.mainDeviceName);
		labelDeviceName = (TextView) view.findViewById(R.id.deviceName);
		buttonRole = (Button) view.findViewById(R.id.btnResponder);
		buttonOnLevel = (Button) view.findViewById(R.id.btnOnlevel);
		layoutMainDevice = view.findViewById(R.id.mainDeviceLayout);
		layoutControlResponder = view.findViewById(R.id.crLayout);
		imgCheck = (ImageView) view.findViewById(R.id.imgCheck);
		layoutSelector = view.findViewById(R.id.layoutselector);

		// Set Listeners
		buttonRole.setOnClickListener(roleSelectorClick);
		buttonOnLevel.setOnClickListener(onLevelClick);
		layoutSelector.setOnTouchListener(onSelectClick);

	}

	public void showAdjustControl() {
		layoutControlResponder.setVisibility(View.VISIBLE);
	}

	public void hideAdjustControl() {
		layoutControlResponder.setVisibility(View.GONE);
	}

	/**
	 * Matches on group number and a case-insensitive comparison of Ixmelix ID. The sceneDevice
	 * field must already be set.
	 */
	public boolean compareSceneDevice(SceneDevice sceneDevice) {
		return this.sceneDevice.groupNum == sceneDevice.groupNum
				&& this.sceneDevice.device.ixmelixID
						.compareToIgnoreCase(sceneDevice.device.ixmelixID) == 0;

	}

	/**
	 * The chooser settings and the keypad visibility always apply. The device-specific part runs
	 * only when both sceneDevice and scene are set, so calling setSceneDevice before setScene
	 * leaves the labels unchanged.
	 */
	private void updateUI() {
		if (isChooser) {
			if (isCollapsed) {
				layoutControlResponder.setVisibility(View.GONE);
			} else {
				layoutControlResponder.setVisibility(View.VISIBLE);
			}
			// A refresh keeps whatever check mark is showing. Only a normal update syncs it to
			// selected.
			if (!isRefresh) {
				if (selected) {
					imgCheck.setVisibility(View.VISIBLE);
				} else {
					imgCheck.setVisibility(View.GONE);
				}
			}
			labelDeviceName.setPadding(0, 0, 0, 0);

			if (scene != null) {
				labelMainDeviceName.setText(scene.sceneName);
				labelDeviceName.setText(scene.sceneName);
			}
		} else {
			imgCheck.setVisibility(View.GONE);
		}
		if ( showButtonMask ) {
			imgKeypad.setVisibility(View.VISIBLE);
		} else {
			imgKeypad.setVisibility(View.GONE);
		}

		if (sceneDevice != null && scene != null) {
			labelDeviceName.setPadding(0, 0, 0, 0);
			labelMainDeviceName.setText(sceneDevice.device.deviceName);
			
			// The image is cleared so that a reused view does not keep the previous device's
			// keypad picture. Its final visibility is decided at the end of this block.
			imgKeypad.setVisibility(View.GONE);
			imgKeypad.setImageBitmap(null);

			if (sceneDevice.device.deviceType == ItemType.KEYPADLINC
					|| sceneDevice.device.isKeypadDevice()) {
				if (sceneDevice.groupNum > 0) {
					labelDeviceName.setText(sceneDevice.device.deviceName);
					// Group 1 is named by passing -1 rather than its group number.
					if ( sceneDevice.groupNum == 1 ) {
						labelDeviceName.setText(GroupUtil.getGroupName(sceneDevice.device, -1));
					} else {
						labelDeviceName.setText(GroupUtil.getGroupName(sceneDevice.device, sceneDevice.groupNum));
					}

					DeviceGroup dg = sceneDevice.device
							.getDeviceGroup(sceneDevice.groupNum);
					// With a scene list, the controller role is allowed only if no other scene
					// lists this device group as a controller. Example: if scene B lists keypad
					// group 3 as a controller, this entry becomes responder only.
					if (sceneList != null) {
						possibleRoleMask = SceneDevice.FLAG_BOTH; // Allow Controller & Responder
						for (Scene _scene : sceneList) {
							SceneDevice _sceneDevice = _scene.findSceneDevice(sceneDevice, sceneDevice.groupNum);
							if (_sceneDevice != null
									&& _sceneDevice.isController() && !_scene.equals(getScene())) {
								possibleRoleMask = SceneDevice.FLAG_RESPONDER;
								break;
							}
						}
					} else if (dg != null
							&& dg.sceneID > 0
							&& sceneDevice.device.house.scenes
									.find(dg.sceneID) != null) {
						// Without a list, the group's stored sceneID decides. If it names an
						// existing scene the group may only respond, unless that scene is this
						// one; then the mask is responder plus controller, which is both.
						possibleRoleMask = SceneDevice.FLAG_RESPONDER;

						if (dg.sceneID == scene.ID) {
							possibleRoleMask |= SceneDevice.FLAG_CONTROLLER;
						}
					} else {
						possibleRoleMask = SceneDevice.FLAG_BOTH;
					}
					imgKeypad
							.setImageResource(GroupUtil.getKeyPadImage(sceneDevice.device.configuredGroups, sceneDevice.groupNum));
					imgKeypad.setVisibility(View.VISIBLE);
				} else {
					labelDeviceName.setText(sceneDevice.device.deviceName);
					layoutControlResponder.setVisibility(View.GONE);
					// Group 0 of a keypad gets no role. With a mask of 0, setRoleCaption disables
					// the role button because 0 & both is not both.
					possibleRoleMask = 0;
				}
			} else if (SceneDeviceUtil.supportsMultipleGroups(sceneDevice) || sceneDevice.device.deviceType == ItemType.SONOS_PLAYER ) {
				// Group 0 keeps the label and the default mask from setSceneDevice. Sub-groups are
				// indented by 40 pixels.
				if (sceneDevice.groupNum > 0) {
					labelDeviceName.setPadding(40, 0, 0, 0);
					
					if ( sceneDevice.device.isSonosPlayer()) {
						labelDeviceName.setText(GroupUtil.getSonosGroupName(sceneDevice.groupNum));
						possibleRoleMask = SceneDevice.FLAG_RESPONDER;
					} else if ( sceneDevice.device.deviceType == ItemType.SIREN) {
						labelDeviceName.setText(GroupUtil.getSirenDefaultGroupName(sceneDevice.groupNum));
						possibleRoleMask = SceneDevice.FLAG_RESPONDER;
					} else {
						labelDeviceName.setText(GroupUtil.getGroupName(sceneDevice.device, sceneDevice.groupNum));
					}
				}
			} else {
				labelDeviceName.setText(sceneDevice.device.deviceName);
			}
			// In chooser mode the scene name replaces the device labels and the keypad image is
			// always hidden.
			if (isChooser) {
				labelMainDeviceName.setText(scene.sceneName);
				labelDeviceName.setText(scene.sceneName);
				imgKeypad.setVisibility(View.GONE);
			} else if ( showButtonMask ) {
				imgKeypad.setVisibility(View.VISIBLE);
			} else {
				imgKeypad.setVisibility(View.GONE);
			}
			// Also refreshes the on-level caption.
			setRoleCaption();
		}
	}

	public void setCollapsed(boolean isCollapsed) {
		this.isCollapsed = isCollapsed;
		updateUI();
	}

	public boolean isCollapsed() {
		return isCollapsed;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	public void setChooser(boolean isChooser) {
		this.isChooser = isChooser;
	}

	public boolean isChooser() {
		return isChooser;
	}

	/**
	 * Passing null stores null but leaves the mask and the UI as they were. Devices with devCat 16
	 * may only control; LED bulbs and non-controllers may only respond; the rest get both.
	 * updateUI may narrow this default further.
	 */
	public void setSceneDevice(SceneDevice sceneDevice) {
		this.sceneDevice = sceneDevice;
		// Setup Possible Roles
		if (sceneDevice != null) {
			// Default Possible roles
			if (sceneDevice.device.devCat == 16) {
				possibleRoleMask = SceneDevice.FLAG_CONTROLLER;
			} else if (sceneDevice.device.deviceType == ItemType.LED_BULB
					|| !sceneDevice.device.isController()) {
				possibleRoleMask = SceneDevice.FLAG_RESPONDER;
			} else {
				possibleRoleMask = SceneDevice.FLAG_BOTH;
			}
			updateUI();
		}
	}

	public void showHeader() {
		layoutMainDevice.setVisibility(View.VISIBLE);
	}

	public void hideHeader() {
		layoutMainDevice.setVisibility(View.GONE);
	}

	public void refresh() {
		isRefresh = true;
		updateUI();
		isRefresh = false;
	}

	/**
	 * Re-renders the captions only; the possible roles are not recomputed.
	 */
	public void refreshStatus() {
		setRoleCaption();
	}

	// Role masks: 1 = controller, 2 = responder, 3 = both.
	// Cycles both -> controller -> responder -> both, skipping roles that are not possible.
	private OnClickListener roleSelectorClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (sceneDevice != null) {
				Button button = (Button) v;
				switch (sceneDevice.roleMask) {
				case SceneDevice.FLAG_BOTH:
					if ((possibleRoleMask & SceneDevice.FLAG_CONTROLLER) == SceneDevice.FLAG_CONTROLLER) {
						sceneDevice.roleMask = SceneDevice.FLAG_CONTROLLER;
						button.setText(R.string.controller);
						break;
					}
					// fall through
				case SceneDevice.FLAG_CONTROLLER:
					if ((possibleRoleMask & SceneDevice.FLAG_RESPONDER) == SceneDevice.FLAG_RESPONDER) {
						sceneDevice.roleMask = SceneDevice.FLAG_RESPONDER;
						button.setText(R.string.responder);
						break;
					}
					// fall through
				case SceneDevice.FLAG_RESPONDER:
					// When both is not possible, the role stays responder. Example: with mask 2
					// and role 3, the controller test fails and the case falls to responder. The
					// next click lands here and keeps 2, but listeners are still notified.
					if ((possibleRoleMask & SceneDevice.FLAG_BOTH) == SceneDevice.FLAG_BOTH) {
						sceneDevice.roleMask = SceneDevice.FLAG_BOTH;
						button.setText(R.string.both);
					}
					break;
				// Any role value outside the three flags, such as 0, becomes controller for a
				// sensor that cannot respond, and responder otherwise.
				default:
					if ((possibleRoleMask & SceneDevice.FLAG_RESPONDER) != SceneDevice.FLAG_RESPONDER
							&& sceneDevice.device.isSensor()) {
						sceneDevice.roleMask = SceneDevice.FLAG_CONTROLLER;
						button.setText(R.string.controller);
					} else {
						sceneDevice.roleMask = SceneDevice.FLAG_RESPONDER;
						button.setText(R.string.responder);
					}
					break;
				}
				if (changeListener != null) {
					changeListener.onSettingsChanged(sceneDevice);
				}
				// Switching to controller disables the on-level button, so its caption must follow
				// the new role.
				setOnLevelCaption();
			}
		}
	};

	/**
	 * The checks are tried in order. Sensors and controllers only re-caption, fan group 2 steps
	 * through speeds, relays and keypad groups above 1 toggle off/full, and sirens have per-group
	 * toggles. Everything else goes to the AdjustOnLevelListener, and this handler does not fire
	 * onSettingsChanged for it.
	 */
	private Button.OnClickListener onLevelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (sceneDevice != null) {

				Device device = sceneDevice.device;
				if (sceneDevice.isSensor()
						|| sceneDevice.roleMask == SceneDevice.FLAG_CONTROLLER) {
					setOnLevelCaption();
				} else if (isFanGroup(sceneDevice)) {
					// Any level snaps to the next step. Example: 100 is above 85 but at most 170,
					// so it becomes 255. Values above 255 are left unchanged.
					if (sceneDevice.onLevel == 0) {
						sceneDevice.onLevel = 85; // LOW
					} else if (sceneDevice.onLevel <= 85) {
						sceneDevice.onLevel = 170; // MEDIUM;
					} else if (sceneDevice.onLevel <= 170) {
						sceneDevice.onLevel = 255; // High
					} else if (sceneDevice.onLevel <= 255) {
						sceneDevice.onLevel = 0; // OFF
					}
					setOnLevelCaption();
					if (changeListener != null) {
						changeListener.onSettingsChanged(sceneDevice);
					}
				} else if (device.isRelayDevice()
						|| (device.isKeypadDevice() && sceneDevice.groupNum > 1)) {
					if (sceneDevice.onLevel > 0) {
						sceneDevice.onLevel = 0;
					} else {
						sceneDevice.onLevel = 255;
					}
					setOnLevelCaption();
					if (changeListener != null) {
						changeListener.onSettingsChanged(sceneDevice);
					}
				} else if (device.deviceType == ItemType.SIREN) {
					// Group 5 toggles rampRate between 0 and 1 with a paired onLevel, and group 6
					// toggles onLevel between 0 and 128. Other values and other groups are left as
					// they are, but listeners are still notified.
					if ( sceneDevice.groupNum == 5) {
						if ( sceneDevice.rampRate == 0 ) {
							sceneDevice.rampRate = 1;
							sceneDevice.onLevel = 120;
						} else if ( sceneDevice.rampRate == 1 ) {
							sceneDevice.rampRate = 0;
							sceneDevice.onLevel = 3;
						}
					} else if ( sceneDevice.groupNum == 6 ) {
						if ( sceneDevice.onLevel == 0 ) {
							sceneDevice.onLevel = 128;
						} else if ( sceneDevice.onLevel == 128 ) {
							sceneDevice.onLevel = 0;
						} 
					}
					setOnLevelCaption();
					if (changeListener != null) {
						changeListener.onSettingsChanged(sceneDevice);
					}
				} else {
					if (listener != null) {
						listener.adjustOnLevel(sceneDevice, scene);
					}
				}
			}
		}
	};

	/**
	 * Consumes every touch event. Only ACTION_UP in chooser mode acts on it.
	 */
	private View.OnTouchListener onSelectClick = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if (isChooser) {
					// selected is flipped before setCollapsed, because setCollapsed runs updateUI,
					// which shows the check image from selected. Selecting expands the view and
					// deselecting collapses it.
					selected = !selected;
					setCollapsed(!selected);
					setSelected(selected);
					if (selectListener != null) {
						selectListener.onSelection(SceneDeviceSetupSelector.this);
					}
				}
				break;
			}
			return true;
		}
	};

	/**
	 * An unknown role value keeps the previous button text. Keypad devices enable the role button
	 * only when both roles are possible. Other devices disable it only when exactly one role is
	 * possible, so a mask of 0 leaves it enabled there.
	 */
	private void setRoleCaption() {
		if (sceneDevice != null) {
			switch (sceneDevice.roleMask) {
			case SceneDevice.FLAG_CONTROLLER:
				buttonRole.setText(R.string.controller);
				break;
			case SceneDevice.FLAG_RESPONDER:
				buttonRole.setText(R.string.responder);
				break;
			case SceneDevice.FLAG_BOTH:
				buttonRole.setText(R.string.both);
				break;
			default:
				break;
			}
			
			if ( sceneDevice.device.isKeypadDevice() ) {
				if ((possibleRoleMask & SceneDevice.FLAG_BOTH) == SceneDevice.FLAG_BOTH) {
					buttonRole.setEnabled(true);
				} else {
					buttonRole.setEnabled(false);
				}
			} else {
				if (possibleRoleMask != SceneDevice.FLAG_CONTROLLER
						&& possibleRoleMask != SceneDevice.FLAG_RESPONDER) {
					buttonRole.setEnabled(true);
				} else {
					buttonRole.setEnabled(false);
				}
			}
			setOnLevelCaption();
		}
	}

	/**
	 * Sensors, controllers and Sonos players show a disabled "--". Otherwise the text depends on
	 * the device type, and isOn chooses the button's background and text colour at the end.
	 */
	private void setOnLevelCaption() {
		if (sceneDevice != null) {
			Device device = sceneDevice.device;
			boolean isOn = false;
			
			if (sceneDevice.isSensor()
					|| sceneDevice.roleMask == SceneDevice.FLAG_CONTROLLER
					|| sceneDevice.device.isSonosPlayer()) {
				buttonOnLevel
						.setTextColor(getResources().getColor(R.color.dark_grey));
				buttonOnLevel
						.setBackgroundResource(R.drawable.btn_onlevel_selector);
				buttonOnLevel.setText("--");
				buttonOnLevel.setEnabled(false);
			} else {
				buttonOnLevel.setEnabled(true);
				
				if ( isFanGroup(sceneDevice)) {
						isOn = true;
						// Example: onLevel 100 is above 85 but not above 170, so it shows Medium.
						if (sceneDevice.onLevel > 170) {
							buttonOnLevel.setText(R.string.highCap);
						} else if (sceneDevice.onLevel > 85) {
							buttonOnLevel.setText(R.string.mediumCap);
						} else if (sceneDevice.onLevel > 0) {
							buttonOnLevel.setText(R.string.lowCap);
						} else {
							buttonOnLevel.setText(R.string.offCap);
							isOn = false;
						}
				} else if (device.isRelayDevice()) {
					// Relay levels of 0 and 1 both show Off.
					if (sceneDevice.onLevel > 1) {
						buttonOnLevel.setText(R.string.onCap);
						isOn = true;
					} else {
						buttonOnLevel.setText(R.string.offCap);
					}
				} else if (device.deviceType == ItemType.SIREN) {
					// Siren values that match no case keep the previous text and get the off
					// styling, since isOn stays false.
					if ( sceneDevice.groupNum == 5) {
						if ( sceneDevice.rampRate == 0 ) {
							buttonOnLevel.setText(R.string.chime);
							isOn = true;
						} else if ( sceneDevice.rampRate == 1 ) {
							buttonOnLevel.setText(R.string.siren);
							isOn = true;
						} 
					} else if ( sceneDevice.groupNum == 6 ) {
						if ( sceneDevice.onLevel == 0 ) {
							buttonOnLevel.setText(R.string.audible);
							isOn = true;
						} else if ( sceneDevice.onLevel == 128 ) {
							buttonOnLevel.setText(R.string.silent);
							isOn = true;
						} 
					}
				} else {
					String onLevelStr = "";
					// The ramp rate appears only for group 1. Levels above 253 show On, and other
					// non-zero levels show a two-digit percent such as "05%".
					if (sceneDevice.groupNum == 1) { // Button A
						onLevelStr = RampRate
								.getShortRampRateString(sceneDevice.rampRate)
								+ "   ";
					}

					if (sceneDevice.onLevel == 0) {
						onLevelStr += getContext().getString(R.string.offCap);
					} else if ( sceneDevice.onLevel > 253 ) {
						
						onLevelStr += getContext().getString(R.string.onCap);
						isOn = true;
					} else {
						onLevelStr += String.format("%02d%%", Convert
								.getOnLevelPercent(sceneDevice.onLevel));
						isOn = true;
					}
					buttonOnLevel.setText(onLevelStr);
				}
				
				if ( isOn ) {
					buttonOnLevel
					.setBackgroundResource(R.drawable.btn_onlevel_selector);
					buttonOnLevel.setTextColor(getResources().getColor(
							R.color.button_onlevel_text));
				} else {
					buttonOnLevel
					.setBackgroundResource(R.drawable.btn_onlevel_off);
					buttonOnLevel
					.setTextColor(getResources().getColor(
							R.color.dark_grey));
				}
			}
		}
	}
	
	/**
	 * Only group 2 of a FANLINC counts as the fan. Other FANLINC groups use the dimmer-style
	 * handling.
	 */
	private boolean isFanGroup( SceneDevice sceneDevice ) {
		return sceneDevice.device.deviceType == ItemType.FANLINC && sceneDevice.groupNum == 2;
	}
}
