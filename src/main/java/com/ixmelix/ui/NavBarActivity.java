/*
 * Base activity that puts a bottom tab bar on the screens built on it. onCreate looks up the tab
 * buttons, tab containers and six selector images, stores itself on the application as the active
 * nav bar, and reorders the bar from the six tab slots stored on the current house. Each tab click
 * logs a menu event and opens its screen with reorder-to-front and no-animation flags, passing
 * tabID as "fromTab". onResume refreshes the temperature display, which also sets the app's
 * default-thermostat polling interval, rebuilds the bar and shows only the selector that matches
 * tabID.
 */
package com.ixmelix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

public class NavBarActivity extends ChildActivity {
	
	protected Button tabSettings;
	protected Button tabCheckin;
	protected Button tabDevices;
	protected Button tabFavorites;
	protected Button tabScenes;
	/**
	 * Identifies the tab this screen belongs to; it is sent as "fromTab" by every navigation and
	 * picks the visible selector in selectCurrentTab.
	 */
	protected int tabID;
	/**
	 * Read from the launching intent's "fromTab" extra; 1 when the extra is absent.
	 */
	protected int previousTab;
	protected TextView tabTemperature;
	protected Button tabTemperatureButton;
	protected Button tabRooms;

	public int currentPage = 0;
	public int totalPages;
	public int ITEM_PER_PAGE = 9; // how many items to display on each page in the lists
	
	/**
	 * REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
	 * stacking a new one, and NO_ANIMATION drops the transition, so switching tabs looks like
	 * swapping pages.
	 */
	private int intentFlags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION;
	
	private RelativeLayout checkInTab;
	private RelativeLayout devicesTab;
	private RelativeLayout favoritesTab;
	private RelativeLayout roomsTab;
	private RelativeLayout settingsTab;
	private RelativeLayout scenesTab;
	private RelativeLayout thermostatTab;
	private LinearLayout navBar;
	
	//selector images
	private ImageView selector1;
	private ImageView selector2;
	private ImageView selector3;
	private ImageView selector4;
	private ImageView selector5;
	private ImageView selector6;
	private ImageView[] selectors;
	
	protected void onCreate(Bundle savedInstanceState, int contentView, boolean useStandardHeaderBar) {
		super.onCreate(savedInstanceState, contentView, useStandardHeaderBar);

		TheApp app = (TheApp)this.getApplication();
		// Each nav-bar screen that is created replaces the previous one in this application field.
		app.activeNavBar = this;
		
		this.previousTab = this.getIntent().getIntExtra("fromTab", 1);

		tabSettings = (Button)this.findViewById(R.id.btnSettings);
		tabCheckin = (Button)this.findViewById(R.id.btnCheckin);
		tabDevices = (Button)this.findViewById(R.id.btnDevices);
		tabScenes = (Button)this.findViewById(R.id.btnScenes);
		tabFavorites = (Button)this.findViewById(R.id.btnFavorites);
		tabTemperature = (TextView)this.findViewById(R.id.temperature);
		tabTemperatureButton = (Button)this.findViewById(R.id.btnTemp);
		tabRooms = (Button)this.findViewById(R.id.btnRooms);
		
		settingsTab = (RelativeLayout)this.findViewById(R.id.settingsTab);
		checkInTab = (RelativeLayout)this.findViewById(R.id.checkinTab);
		devicesTab = (RelativeLayout)this.findViewById(R.id.devicesTab);
		scenesTab = (RelativeLayout)this.findViewById(R.id.scenesTab);
		favoritesTab = (RelativeLayout)this.findViewById(R.id.favoritiesTab);
		thermostatTab = (RelativeLayout)this.findViewById(R.id.temperatureTab);
		roomsTab = (RelativeLayout)this.findViewById(R.id.roomsTab);
		
		this.selector1 = (ImageView)this.findViewById(R.id.select1);
		this.selector2 = (ImageView)this.findViewById(R.id.select2);
		this.selector3 = (ImageView)this.findViewById(R.id.select3);
		this.selector4 = (ImageView)this.findViewById(R.id.select4);
		this.selector5 = (ImageView)this.findViewById(R.id.select5);
		this.selector6 = (ImageView)this.findViewById(R.id.select7);
		
		// Order matters: selectCurrentTab turns tabID into an index into this array, and index 5
		// holds the view with id select7.
		this.selectors = new ImageView[]{ this.selector1, this.selector2, this.selector3, this.selector4, this.selector5, this.selector6 };
		
		// With no house the bar keeps its layout order and navBar stays null, which onResume
		// checks before rebuilding.
		House h = Account.getInstance().getHouse(null);
		
		if (null != h) {
			this.navBar = (LinearLayout)this.findViewById(R.id.navbar);
			// Clearing first detaches any tab containers already in the bar, since addView rejects
			// a view that still has a parent; they are then re-added in the order of the house's
			// six slots.
			this.navBar.removeAllViews();
			this.navBar.addView(getTabItem(h.tabIndex1));
			this.navBar.addView(getTabItem(h.tabIndex2));
			this.navBar.addView(getTabItem(h.tabIndex3));
			this.navBar.addView(getTabItem(h.tabIndex4));
			this.navBar.addView(getTabItem(h.tabIndex5));
			this.navBar.addView(getTabItem(h.tabIndex6));
		}

		tabSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onSettingsClick();
			}
		});

		tabCheckin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onCheckinClick();
			}
		});


		tabDevices.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onDevicesClick();
			}
		});

		tabScenes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onScenesClick();
			}
		});


		tabFavorites.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onFavoritesClick();
			}
		});

		// The text and the button share one action because onUpdateTemperature shows only one of
		// them at a time.
		tabTemperature.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onTemperatureClick();
			}
		});

		tabTemperatureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onTemperatureClick();
			}
		});
		
		tabRooms.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onRoomsClick();
			}
		});
	}
	

	
	@Override
	protected void onResume() {
	
		super.onResume();
		
		House h = Account.getInstance().getHouse(null);
		
		// A stored temperature of 0 counts as "no reading", the same as having no house or no
		// default thermostat.
		if (null != h && null != h.getDefaultThermostat() && h.defaultThermostatTemperature != 0) {
			onUpdateTemperature(h.defaultThermostatTemperature);
		}
		else {
			onUpdateTemperature(0);
		}
		
		// Runs after onUpdateTemperature, so the timer uses the interval that call just chose.
		TheApp.getInstance().startDefaultThermostatUpdateTimerIfNeccessary();
		
		// Rebuilt on each resume so that tab-order changes saved on the house while another screen
		// was in front are shown here.
		if (null != h && null != navBar) {
			navBar.removeAllViews();
			this.navBar.addView(getTabItem(h.tabIndex1));
			this.navBar.addView(getTabItem(h.tabIndex2));
			this.navBar.addView(getTabItem(h.tabIndex3));
			this.navBar.addView(getTabItem(h.tabIndex4));
			this.navBar.addView(getTabItem(h.tabIndex5));
			this.navBar.addView(getTabItem(h.tabIndex6));
		}
		
		this.selectCurrentTab();
		
	}
	
	/**
	 * Shows one selector and hides the rest with GONE. Example: tabID 2 maps to index 3, so only
	 * select4 is visible; a tabID with no case (4 or 6, say) leaves index at -1 and hides all six.
	 */
	private void selectCurrentTab() {
		
		if (null != this.selectors) {
			int index = -1;
			
			// map the current tab ID to the index of its selector image
			switch(this.tabID) {
				case 1:
					index = 5;
					break;
					
				case 2:
					index = 3;
					break;
					
				case 3:
					index = 2;
					break;
					
				case 5:
					index = 0;
					break;
					
				case 7:
					index = 1;
					break;
					
					default:
						break;
			}
			
			for(int i = 0; i < this.selectors.length; i++) {
				
				if (i == index) {
					this.selectors[i].setVisibility(View.VISIBLE);
				}
				else {
					this.selectors[i].setVisibility(View.GONE);
				}
			}
		}
	}

	protected void onSettingsClick() {

	}

	/**
	 * Same pattern as the other tab handlers: log the menu event, then start the target with the
	 * current tabID and the shared flags, using request code 0.
	 */
	private void onRoomsClick() {
		
		TheApp app = (TheApp)this.getApplication();
		app.trackEvent("MENU", "Selected Tab - Rooms");
		Intent intent = new Intent(this, ViewRooms.class);
		intent.putExtra("fromTab", tabID);
		intent.addFlags(intentFlags);
		this.startActivityForResult(intent, 0);
	}
	protected void onCheckinClick() {
		TheApp app = (TheApp)this.getApplication();
		app.trackEvent("MENU", "Selected Tab - Check-In");
		Intent intent = new Intent(this, ViewCheckin.class);
		intent.putExtra("fromTab", tabID);
		intent.addFlags(intentFlags);
		this.startActivityForResult(intent, 0);
	}

	protected void onDevicesClick() {
		TheApp app = (TheApp)this.getApplication();
		app.trackEvent("MENU", "Selected Tab - Devices");
		Intent intent = new Intent(this, ViewDevices.class);
		intent.putExtra("fromTab", tabID);
		intent.addFlags(intentFlags);
		this.startActivityForResult(intent, 0);
	}
	
	protected void onScenesClick() {
		TheApp app = (TheApp)this.getApplication();
		app.trackEvent("MENU", "Selected Tab - Scenes");
		Intent intent = new Intent(this, ViewScenes.class);
		intent.putExtra("fromTab", tabID);
		intent.addFlags(intentFlags);
		this.startActivityForResult(intent, 0);
	}

	protected void onFavoritesClick() {
		TheApp app = (TheApp)this.getApplication();
		app.trackEvent("MENU", "Selected Tab - Favorites");
		Intent intent = new Intent(this, ViewFavorites.class);
		intent.putExtra("fromTab", tabID);
		intent.addFlags(intentFlags);
		this.startActivityForResult(intent, 0);
	}
	
	/**
	 * Does nothing when there is no house. With no default thermostat it offers the add-thermostat
	 * wizard; otherwise it opens the thermostat control screen.
	 */
	protected void onTemperatureClick() {
		
		TheApp app = (TheApp)this.getApplication();
		app.trackEvent("MENU", "Selected Tab - Thermostat");
		
		House h = Account.getInstance().getHouse(null);
		
		if (null != h) {
			
			Device d = h.getDefaultThermostat();
			
			if (null == d) {
				
				AlertDialog msgBox = new AlertDialog.Builder(this).create();

				msgBox.setTitle(getString(R.string.app_name));
				msgBox.setMessage("There is currently no thermostat configured.  Select OK to add a thermostat?");
				// Any exception from dismiss is ignored so the wizard still opens; unlike tab
				// navigation, this intent carries no flags and no "fromTab".
				msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								if (null != dialog) {
									try {
										dialog.dismiss();
									}
									catch(Exception e) {
										
									}
								}
								
								Intent i = new Intent(NavBarActivity.this, WizardAddSelectThermostat.class);
								NavBarActivity.this.startActivityForResult(i, 0);
							}
						});
				
				msgBox.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								if (null != dialog) {
									try {
										dialog.dismiss();
									}
									catch(Exception e) {
										
									}
								}
							}
				});
				
				msgBox.show();
				
			}
			else {
				Intent intent = new Intent(this, ControlThermostat.class);
				intent.putExtra("fromTab", tabID);
				
				// Nest thermostats are looked up by serial number; all others by their Ixmelix ID,
				// both under the same "iid" key.
				if (d.isNestThermostat()) {
					intent.putExtra("iid", d.serialNumber); // Nest thermostats have SN#
					intent.putExtra("manufacturer", "Nest");
				}
				else {
					intent.putExtra("iid", d.ixmelixID);
				}
				
				intent.addFlags(intentFlags);
				this.startActivityForResult(intent, 0);
			}
		}
	}

	protected void showFutureMsg() {
		showMessage("Feature Coming Soon!");
	}

	public void onItemSelected(int which) {

	}
	
	/**
	 * Zero means no reading: polling drops to every 60000 ms and the button replaces the text. Any
	 * other value polls every 600000 ms and shows the text. The timer restarts only when the
	 * interval actually changes, so repeated readings don't reset it. Example: 72 arriving after 0
	 * changes 60000 to 600000, restarts the timer and shows "72°".
	 */
	public void onUpdateTemperature(int t) {
		
		if (t == 0) {
			if (TheApp.getInstance().thermostatUpdateInterval != 60000) {
					TheApp.getInstance().thermostatUpdateInterval = 60000;
					TheApp.getInstance().stopDefaultThermostatUpdateTimer();
					TheApp.getInstance().startDefaultThermostatUpdateTimer();
			}
			
			tabTemperatureButton.setVisibility(View.VISIBLE);
			tabTemperature.setVisibility(View.GONE);
		}
		else {
			if (TheApp.getInstance().thermostatUpdateInterval != 600000) {
				TheApp.getInstance().thermostatUpdateInterval = 600000;
				TheApp.getInstance().stopDefaultThermostatUpdateTimer();
				TheApp.getInstance().startDefaultThermostatUpdateTimer();
			}
			
			tabTemperatureButton.setVisibility(View.GONE);
			tabTemperature.setVisibility(View.VISIBLE);
		}
		
		// Appends the degree sign to the integer; this runs even when the text is hidden, giving
		// "0°".
		tabTemperature.setText(String.format("%d" + ((char) 0x00B0), t));
		// Forces a redraw of the view after the text changes.
		tabTemperature.invalidate();
		tabTemperature.refreshDrawableState();
	}
	
	/**
	 * The house's tab slots hold single-bit values from 1 to 64; for example 32 gives the
	 * thermostat container, and any other value gives null.
	 */
	private View getTabItem(int id) {
		
		RelativeLayout item;
		
		// tab indexes stored with the house are bit values
		switch(id) {
			case 64:
				item = this.roomsTab;
				break;
				
			case 2:
				item = this.checkInTab;
				break;
			
			case 4:
				item = this.devicesTab;
				break;
				
			case 16:
				item = this.favoritesTab;
				break;
				
			case 8:
				item = this.scenesTab;
				break;
			
			case 1:
				item = this.settingsTab;
				break;
				
			case 32:
				item = this.thermostatTab;
				break;
				
				default:
					item = null;
					break;
		}
		
		return item;
	}
	
	/**
	 * tabID 1 is the case that selectCurrentTab maps to selector index 5.
	 */
	protected void selectSettings() {
		this.tabID = 1;
		this.tabSettings.setSelected(true);
	}
	
	/**
	 * Does nothing when no view has this id; a view with this id that is not a ToggleButton makes
	 * the cast throw ClassCastException.
	 */
	public void setToggleButton(int id, boolean checked) {
		
		ToggleButton btn = (ToggleButton)this.findViewById(id);
		
		if (null != btn) {
			btn.setChecked(checked);
		}
		
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Starts teardown from the first child of the activity's content frame.
		removeViews(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));

		System.gc();
	}

	/**
	 * Depth-first: each child is cleared before its parent empties itself. Clearing a background's
	 * callback drops the drawable's reference back to its view. Any exception ends the walk
	 * quietly, leaving the rest of that subtree as it was.
	 */
	private void removeViews(View v) {
		try {
			if(v.getBackground() != null)
				v.getBackground().setCallback(null);

			if(v instanceof ViewGroup) {
				int i=0;
				for(i=0; i<((ViewGroup)v).getChildCount(); i++)
					removeViews(((ViewGroup)v).getChildAt(i));

				((ViewGroup)v).removeAllViews();
			}
		}
		catch(Exception e) {

		}
	}


}
