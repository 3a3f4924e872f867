/*
 * Shows the check-in tab: it builds a name-sorted, paged list of sensor items from the current
 * house's devices, shows them in a ViewPager grid, and fills in each item's status. onResume
 * rebuilds the items list and totalPages, creates the pager through initializer, and starts a
 * ReadStatusTask for currentPage. Selecting another page cancels the running task and starts a new
 * one. The task marks items as statusing on the UI thread, queries devices in the background, and
 * hands each result back through publishProgress to the item whose ixmelixID matches. Hub2 push
 * responses update matching items directly, using the same shared items list.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.Const;
import com.ixmelix.DeviceStatus.DeviceStatusItem;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.bean.response.Hub2AlertCommandResponse;
import com.ixmelix.hub2.bean.response.Hub2StandCommandResponse;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.status.IDeviceStatusReader;
import com.ixmelix.ixmelix3.R;
import com.jallevan.sdk.UtilLog;
import com.pubnub.api.PubnubError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.ParserConfigurationException;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.xml.sax.SAXException;

import com.ixmelix.ItemType;
public class ViewCheckin extends NavBarActivity
{
    /**
     * Status task for the visible page; it is replaced whenever the page is refreshed or the
     * activity resumes, and cancelled when the activity pauses.
     */
    private ReadStatusTask readStatus = null;
    private final Activity context = this;
    /**
     * Items kept in sorted order; page p shows indexes p*ITEM_PER_PAGE up to, but not including,
     * (p+1)*ITEM_PER_PAGE.
     */
    private ArrayList<StatusableItem> items = new ArrayList<StatusableItem>();
    private House house;
    private QuickAction quickAction;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.view_checkin, true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Tab index 2 matches the "fromTab" value of 2 that every navigation intent in this
		// activity sends.
		tabID = 2;
		house = Account.getInstance().getHouse(null);
        // Nine items fill a page, so 20 items need 3 pages.
        ITEM_PER_PAGE = 9;
		
		// Action ids 1 and 2 are what the click listener branches on; any id other than 1 opens
		// EditGeneral.
		ActionItem editThis = new ActionItem(1,getString(R.string.editThis));
		ActionItem editGeneral = new ActionItem(2,getString(R.string.editGeneral));
			
		quickAction = new QuickAction(this,QuickAction.VERTICAL);
	    quickAction.addActionItem(editThis);
	    quickAction.addActionItem(editGeneral);
	    quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
				if(actionId == 1){
                    ((TheApp) getApplication()).trackEvent("MENU", "Edit This - Check-In");
			    	Intent intent = new Intent(ViewCheckin.this,
							EditRoom.class);
			        intent.putExtra("fromTab", 2);
					startActivity(intent);
		        }
		        else{
                    ((TheApp) getApplication()).trackEvent("MENU", "Edit Settings");
					Intent intent = new Intent(ViewCheckin.this,
						EditGeneral.class);
                    intent.putExtra("fromTab", 2);
                    startActivity(intent);   
		        }	
			}
	    });
		tabCheckin.setSelected(true);
    }
   

    /**
     * Refresh current displayed page.
     */
    @SuppressLint("NewApi")
	private void refreshCurrentPage(){
    	// cancel(false) does not interrupt the thread; the old task stops at its next
    	// isCancelled() check in the loops.
    	if(null != readStatus){
			readStatus.cancel(false);
			readStatus = null;
    	}
    	readStatus = new ReadStatusTask();
		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets the
		// new task start without waiting behind a cancelled one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			readStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
		} else {
			readStatus.execute(new Void[]{null});
		}
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Passing zero for both animations shows this activity without a transition when it is
        // brought to the front again.
        overridePendingTransition(0, 0);
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onResume()
    {
        super.onResume();
        
    	// Only a task that is still pending or running needs cancelling; a finished one is simply
    	// replaced below.
    	if(null != readStatus && readStatus.getStatus() != AsyncTask.Status.FINISHED){
			readStatus.cancel(false);
			readStatus = null;
    	}
        
        // The list is rebuilt from scratch on every resume so that added or removed devices show
        // up.
        items.clear();
        items = new ArrayList<StatusableItem>();
        ((TheApp)getApplication()).tackPage("/Check-In");

        house = Account.getInstance().getHouse(null);
        if (house != null)
        {
            // setDeviceType must run before deviceType is read in the branches below.
            for (Device dev : house.devices)
            {
                dev.setDeviceType();
                StatusableItem si = null;
                // Item type codes used across this class: 1 leak, 2 door, 3 smoke, 5 open/close, 6
                // motion.
                if (dev.deviceType == ItemType.LEAK_SENSOR){
                    si = new StatusableItem(this,
                            1, dev.ixmelixID,
                            dev.deviceName, Const.getIcon(dev.icon));
                }
                else if (dev.deviceType == ItemType.DOOR_SENSOR){
                    si = new StatusableItem(this,
                            2, dev.ixmelixID,
                            dev.deviceName, Const.getIcon(dev.icon));
                }
                else if (dev.deviceType == ItemType.SMOKE_SENSOR){
                    si = new StatusableItem(this,
                            3, dev.ixmelixID,
                            dev.deviceName, Const.getIcon(dev.icon));
                }else if (dev.isMotionSensor()){
                    si = new StatusableItem(this,
                            6, dev.ixmelixID,
                            dev.deviceName, Const.getIcon(dev.icon));
                }else if (dev.deviceType == ItemType.OPEN_CLOSE_SENSOR){
                    si = new StatusableItem(this,
                            5, dev.ixmelixID,
                            dev.deviceName, Const.getIcon(dev.icon));
                }
                else{
                    // Devices that are not one of these sensors never enter the list.
                    continue;
                }
                // itemID keeps the device ID, while status lookups and matching use ixmelixID.
                si.itemID = dev.ID;
                items.add(si);
            }

            // Rounds up: 19 items give 19/9 = 2, and the remainder 1 adds a third page; no items
            // give 0 pages.
            totalPages = items.size() / ITEM_PER_PAGE;
            if ((items.size() % ITEM_PER_PAGE) > 0)
                totalPages++;

            // sort by item name
            Collections.sort(items, new Comparator<StatusableItem>() {
                public int compare(StatusableItem s1, StatusableItem s2) {
                	// Null entries compare as equal, so they keep no defined position.
                	if (s1 == null || s2 == null) {
            			return 0;
            		}
                	
                	return s1.mItemName.compareToIgnoreCase(s2.mItemName);
                }
            });

            // Must follow the sort and the page count, because the adapter builds one grid per
            // page from items and totalPages.
            initializer();
            
			readStatus = new ReadStatusTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				readStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			} else {
				readStatus.execute((Void[])null);
			}
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // The reference is kept, so onResume can check its status before replacing it.
        if(null != readStatus && readStatus.getStatus() != AsyncTask.Status.FINISHED){
	        readStatus.cancel(false);
        }
    }
    
    protected void onSettingsClick(){
		// Opens the edit popup anchored on the settings tab.
		quickAction.show(tabSettings);
	}
	
	protected void onDevicesClick(){
		Intent intent = new Intent(ViewCheckin.this, ViewDevices.class); 
		// REORDER_TO_FRONT reuses an existing instance of the target, which then receives
		// onNewIntent instead of onCreate.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("fromTab", 2);
				startActivityForResult(intent, 0); 
	}
	
	protected void onScenesClick(){
		Intent intent = new Intent(ViewCheckin.this, ViewScenes.class); 
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("fromTab", 2);
				startActivityForResult(intent, 0); 
	}
	
	protected void onFavoritesClick(){
        ((TheApp) getApplication()).trackEvent("MENU", "Selected Tab - Favorites");
        Intent intent = new Intent(ViewCheckin.this, ViewFavorites.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("fromTab", 2);
				startActivityForResult(intent, 0);
	}

    /**
     * Reads statuses for the items of one page; its progress values are DeviceStatusItem results
     * applied on the UI thread.
     */
    private class ReadStatusTask extends AsyncTask<Void, DeviceStatusItem, Void>
    {
    	/**
    	 * Filled on the UI thread in onPreExecute and then read in doInBackground.
    	 */
    	ArrayList<DeviceStatusItem> statusItems = new ArrayList<DeviceStatusItem>();
    	int indexStart;
    	int indexEnd;

        @Override
        protected void onPreExecute()
        {
        	// The page range is fixed here; for example, currentPage 1 gives indexes 9 to 17.
        	indexStart = currentPage * ITEM_PER_PAGE;
        	indexEnd = indexStart + ITEM_PER_PAGE;
        	
        	for (int i = indexStart; !isCancelled() && i < indexEnd && i < items.size()
                    && i <= items.size() - 1 && !isCancelled(); i++)
	        {
	            StatusableItem item = null;
	            try{
	            	item = items.get(i);
	            	
	            	if (item == null) {
            			return;
            		}
	            }catch(IndexOutOfBoundsException e){
	            	e.printStackTrace();
	            	return;
	            }
	            // Types -1 and 4 get no status query and keep whatever status they show.
	            if (item.itemType == -1){
	                continue;
	            }
	            else if (item.itemType == 4){
	                continue;
	            }
	            else{
	                // Switches the item to its statusing display before any query starts.
	                item.statusing();
	                // An ixmelixID that is not valid hex leaves the item out of the batch, while
	                // it stays in the statusing state.
	                try{
	                	if (item.itemType == 2){
	                		// The hex ixmelixID "1A2B3C" parses to 1715004; onProgressUpdate
	                		// formats it back with %06X to match the item.
	                		statusItems.add(new DeviceStatusItem(Integer.parseInt(item.ixmelixID, 16),
	                                DeviceStatusItem.DeviceType.DOOR));
	                	}
	                	else if(item.itemType == 1){
	                        statusItems.add(new DeviceStatusItem(Integer.parseInt(item.ixmelixID, 16),
	                                DeviceStatusItem.DeviceType.LEAK));
	                	}
	                	else if (item.itemType == 3){
	                        statusItems.add(new DeviceStatusItem(Integer.parseInt(item.ixmelixID, 16),
	                                DeviceStatusItem.DeviceType.SMOKE));
	                	}else if (item.itemType == 5){
	                        statusItems.add(new DeviceStatusItem(Integer.parseInt(item.ixmelixID, 16),
	                                DeviceStatusItem.DeviceType.OPEN_CLOSE));
	                	}else if (item.itemType == 6){
	                        statusItems.add(new DeviceStatusItem(Integer.parseInt(item.ixmelixID, 16),
	                                DeviceStatusItem.DeviceType.MOTION));
	                	}
	                }catch(NumberFormatException e){
	                }
	            }
	        }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Device & Status
            if (statusItems.size() > 0){
                IDeviceStatusReader deviceStatus = SmartLincCommandFactory.getDeviceStatusReader(house);
                deviceStatus.setBaseUri(String.format("http://%s:%d", house.IP, house.port));
                deviceStatus.setAutho(house.authentication);
                // Failures are only logged, and the batch is still published below with whatever
                // status each entry holds.
                try{
                    deviceStatus.readStatus(statusItems);
                }catch(ParserConfigurationException e){
                    Log.e("ParserConfigurationException", e.getMessage());
                }catch(SAXException e){
                    Log.e("SAXException", e.getMessage());
                }catch(IOException e){
                    Log.e("IOException", e.getMessage());
                } catch (CommException e) {
                    e.printStackTrace();
                }
                // One progress call per queried item lets onProgressUpdate update the items one by
                // one.
                for(DeviceStatusItem i : statusItems){
                    publishProgress(i);
                }
            }
            
	        SmartLincManager mgr = SmartLincManager.getInstance();
	        for (int i = indexStart; !isCancelled() && i < indexEnd && i < items.size()
	                && i <= items.size() - 1 && !isCancelled(); i++)
	        {
	            StatusableItem si = null;
	            try{
	            	si = items.get(i);
	            	
	            	if (si == null) {
            			return null;
            		}
	            }catch(IndexOutOfBoundsException e){
	            	e.printStackTrace();
	            	return null;
	            }
	            // Per-device level queries are sent only for items of type 0; sensor types were
	            // handled in the batch above.
	            if (si.itemType != 0){
	                continue;
	            }
	            // The house is fetched again on each pass, and this local house hides the field.
	            House house = Account.getInstance().getHouse(null);
	            Device device = house.getDevice(si.ixmelixID);
	            if (device == null){
	                continue;
	            }
	            
	            IxmelixCommand command = null;
	            
	            // Humidity devices are read with the sensor on-level command, and 0 maps to OPEN,
	            // anything else to CLOSED; other devices map 0 to OFF, anything else to ON.
	            if (device.humidity){
	                command = IxmelixCommand.GetSensorOnLevel;
	            }else{
	                command = IxmelixCommand.GetOnLevel;
	            }

	            CommandInfo cmdInfo = new CommandInfo(command, si.ixmelixID, "");
	            cmdInfo.param = "02";
                try {
                    // A CommException is only printed; the item then shows PENDING because
                    // succeeded is not set.
                    mgr.sendCommand(house, cmdInfo, true, false);
                } catch (CommException e) {
                    e.printStackTrace();
                }
	            DeviceStatusItem deviceStatus = new DeviceStatusItem(Integer.parseInt(si.ixmelixID, 16));

	            if (cmdInfo.succeeded){
	                if (device.humidity)
	                    deviceStatus.status = (cmdInfo.result1 == 0) ? DeviceStatusItem.DeviceStatus.OPEN : DeviceStatusItem.DeviceStatus.CLOSED;
	                else
	                    deviceStatus.status = (cmdInfo.result1 == 0) ? DeviceStatusItem.DeviceStatus.OFF : DeviceStatusItem.DeviceStatus.ON;
	            }
	            else{
	                deviceStatus.status = DeviceStatusItem.DeviceStatus.PENDING;
	            }
	            
	            publishProgress(deviceStatus);
	            
	            // Checks after each device so that a page change stops the loop quickly.
	            if (isCancelled()){
	                return null;
	            }
	        
	        }
            return null;
        }

        @Override
        protected void onProgressUpdate(DeviceStatusItem... values)
        {
            for (StatusableItem item : items)
            {
			    // Runs on the UI thread; only the first item whose ID matches, ignoring case, is
			    // updated.
			    String ixmelixID = String.format("%06X", values[0].device);
                if (item.ixmelixID.equalsIgnoreCase(ixmelixID)){
                    item.setStatus(values[0].status);
                    break;
                }
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
        }
    };

    /**
     * Builds one ItemsGrid per page up front; instantiateItem attaches the prebuilt grid instead
     * of creating a new one.
     */
    private class ItemAdapter extends PagerAdapter
    {
        ArrayList<RelativeLayout> views = new ArrayList<RelativeLayout>();

        public ItemAdapter(NavBarActivity context)
        {
            for (int i = 0; i < totalPages; i++){
                views.add(new ItemsGrid(context, i, items));
            }
        }

        @Override
        public int getCount()
        {
            // Page count comes from totalPages as computed in onResume.
            return (items == null) ? 0 : totalPages;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void startUpdate(View container){
        }

        @Override
        public Object instantiateItem(View collection, int position){
            // position indexes the prebuilt grids, so it must be lower than totalPages.
            View myView = views.get(position);
            ((ViewPager) collection).addView(myView);
            return myView;
        }

        @Override
        public void destroyItem(View container, int position, Object object){
            ((ViewPager) container).removeView((RelativeLayout) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader){
        }

        @Override
        public Parcelable saveState(){
            return null;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager drop and re-instantiate every page whenever the
            // adapter reports a data change.
            return POSITION_NONE;
        }
    }

    private void initializer()
    {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        ItemAdapter adapter = new ItemAdapter(this);
        viewPager.setAdapter(adapter);
        // Selecting a page stores it in currentPage and restarts status reading for the items on
        // it.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// refresh the status of the selected page
				currentPage = position;
	            refreshCurrentPage();
			}
		});
        
        if (currentPage <= ((adapter.getCount() / ITEM_PER_PAGE) + (items.size() % ITEM_PER_PAGE) > 0 ? 1 : 0))
            viewPager.setCurrentItem(currentPage);
        else
            viewPager.setCurrentItem(currentPage--);
    }

    @Override
    public void onItemSelected(int position)
    {
        // position indexes the sorted items list, not the device list of the house.
        StatusableItem item = items.get(position);
        TheApp app = (TheApp) getApplication();
        app.playTapAudio();
        if (item == null) return;
        
        House house = Account.getInstance().getHouse(null);
        if (house == null)
        {
            // With no house loaded, the tap logs the user out instead of opening a control screen.
            logOut();
        }
        else
        {
            Device device = house.getDevice(item.ixmelixID);
            if (device == null) return;
            Intent intent;

            // Camera items open by itemID; all other items open by ixmelixID through the "iid"
            // extra.
            if (item.itemType == 4)
            {
                intent = new Intent(this, CameraActivity.class);
                intent.putExtra("cameraID", item.itemID);
            }
            else
            {
                // devCat 5 or the device's thermostat check opens the thermostat screen; range
                // extenders, group 0, or devCat 16 with subCat 1, 2, 3, 8, 9 or 10 open the sensor
                // screen; everything else opens ControlIxmelix.
                if (device.devCat == 5 || device.isNestThermostat()){
                    intent = new Intent(this, ControlThermostat.class);
                }
                else if (device.deviceType == ItemType.RANGE_EXT || device.group == 0
                        || (device.devCat == 16
                        && (device.subCat == 8 || device.subCat == 9
                        || device.subCat == 10 || device.subCat == 1
                        || device.subCat == 3 || device.subCat == 2))
                        || (device.devCat == 16 && device.subCat == 8)
                        )
                    intent = new Intent(this, ControlSensor.class);
                else
                    intent = new Intent(this, ControlIxmelix.class);
                intent.putExtra("iid", item.ixmelixID);
            }
            startActivityForResult(intent, 0);
        }
    }
    
    /**
     * Failed responses are ignored, and only StandCmd and AlertCommand change item statuses.
     */
    protected <T extends Hub2Response> void onHub2Responsed(boolean isSuccessed, Hub2Command.Cmd cmd, T r, PubnubError error){
		if(!isSuccessed)
			return;
		switch(cmd){
			case StandCmd:
				Hub2StandCommandResponse standCmdResult = (Hub2StandCommandResponse)r;
				UtilLog.d("ViewRoom onHub2Responsed StandCmd r=" + standCmdResult.getR());
				
				updateDeviceItemStatus(standCmdResult);
				break;
			case AlertCommand:
				Hub2AlertCommandResponse alertCommand = (Hub2AlertCommandResponse)r;
				// The first six characters of the alert's C string are the device ID, compared
				// case-sensitively here, unlike the ignore-case match in onProgressUpdate.
				String ixmelixID = alertCommand.getC().substring(0, 6);
				for (StatusableItem mItem : items) {
					if(mItem.ixmelixID.equals(ixmelixID)){
						UtilLog.d("ViewRoom AlertCommand onHub2Responsed id=" + ixmelixID + " mItem.ixmelixID=" + mItem.ixmelixID);
						if (mItem.itemType == 2
								||mItem.itemType == 1
								||mItem.itemType == 3
								||mItem.itemType == 5
								||mItem.itemType == 6) {
							try {
								// Leak sensors read the text after index 8: "01" or "03" gives
								// CLOSED, "02" or "04" gives OPEN, and any other value leaves the
								// status as it was.
								String status = alertCommand.getC().substring(8);
								if (mItem.itemType == 1) {
									if (status.equals("01") || status.equals("03")) {
										mItem.setStatus(DeviceStatusItem.DeviceStatus.CLOSED);
									} else if (status.equals("02") || status.equals("04")) {
										mItem.setStatus(DeviceStatusItem.DeviceStatus.OPEN);
									}
								} else {
									// Other sensors read characters 6 to 8; for C "1A2B3C1101"
									// that is "11", which gives OPEN, while "13" or "14" gives
									// CLOSED.
									status = alertCommand.getC().substring(6, 8);
									if (status.equals("11") || status.equals("12")) {
										mItem.setStatus(DeviceStatusItem.DeviceStatus.OPEN);
									} else if (status.equals("13") || status.equals("14")) {
										mItem.setStatus(DeviceStatusItem.DeviceStatus.CLOSED);
									}
								}
							} catch (Exception e) {
							}
						} else {
							// Items that are not sensors map "11" or "12" to ON and "13" or "14"
							// to CLOSED; a string shorter than 8 characters throws here, because
							// no try block covers this branch.
							String status = alertCommand.getC().substring(6, 8);
							if (status.equals("11") || status.equals("12")) {
								mItem.setStatus(DeviceStatusItem.DeviceStatus.ON);
							}
							if (status.equals("13") || status.equals("14")) {
								mItem.setStatus(DeviceStatusItem.DeviceStatus.CLOSED);
							}
						}
						break;
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Matches the item by exact ID and maps cmd1 "11" or "12" to ON and "13" or "14" to CLOSED;
	 * other codes change nothing.
	 */
	private void updateDeviceItemStatus(Hub2StandCommandResponse standCmdResult){
		UtilLog.d("ViewCheckin onHub2Responsed id=" + standCmdResult.getId() + " uuid=" + standCmdResult.getUuid());
		for (StatusableItem mItem : items) {
			if(mItem.ixmelixID.equals(standCmdResult.getId())){
				String cmd1 = standCmdResult.getCmd1();
				UtilLog.d("ViewRoom onHub2Responsed id=" + standCmdResult.getId() + " mItem.ixmelixID=" + mItem.ixmelixID);
				if(cmd1.equals("11") || cmd1.equals("12")){
					mItem.setStatus(DeviceStatusItem.DeviceStatus.ON);
				}else if(cmd1.equals("13") || cmd1.equals("14")){
					mItem.setStatus(DeviceStatusItem.DeviceStatus.CLOSED);
				}
				break;
			}
		}
	}
}
