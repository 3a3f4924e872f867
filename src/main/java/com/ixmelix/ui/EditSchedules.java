/*
 * An activity that splits the current house's devices and scenes into three lists: scheduled
 * devices, scheduled scenes, and items with no schedule. Each list is shown in its own ListView,
 * and a section is hidden when its list is empty. onResume rebuilds all three lists from the
 * account's house each time the activity resumes. Each adapter binds rows from those shared lists
 * and stores the row position on the clickable view. A click reads that position back and opens
 * EditSchedule for a result, passing a type and id extra. After the adapters are set, a delayed
 * task sizes each ListView to the full height of its rows.
 */
package com.ixmelix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.IxmelixService.WebDataItemList;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import com.ixmelix.ItemType;
public class EditSchedules extends NavBarActivity {
	private WebDataItemList<Device> deviceList;
	private WebDataItemList<Scene> sceneList;
	/**
	 * Holds both devices and scenes that fail hasSchedule, in insertion order (devices first, then
	 * scenes), so UnScheduledAdapter must check each item's runtime type.
	 */
	private WebDataItemList<WebDataItem> noScheduleList;
	private SceneAdapter sceneAdapter=null;
	private DeviceAdapter deviceAdapter=null;
	private UnScheduledAdapter unScheduledAdapter=null;
	/**
	 * Short, locale-dependent time style used by formatToPrefferedTime to turn "HH:mm" strings
	 * into display text.
	 */
	private DateFormat dateFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there and may touch views.
	 */
	private Handler mHandler=new Handler();
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.edit_item_two_list, true);
        
        selectSettings();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        ((TextView)findViewById(R.id.headerScenes)).setText(getResources().getString(R.string.sceneSchedules));
        ((TextView)findViewById(R.id.header)).setText(getResources().getString(R.string.deviceSchedules));
        
        // The house is dereferenced directly below, so this must not return null. Rebuilding every
        // list from it on each resume is how changes made in EditSchedule appear after returning.
        House house = Account.getInstance().getHouse(null);
        
        noScheduleList = new WebDataItemList<WebDataItem>();
        deviceList = new WebDataItemList<Device>();
        
        deviceList.clear();
        noScheduleList.clear();     
        
        house.devices.sort();
        
        // Devices of the excluded types below are added to neither list, so they never appear on
        // this screen.
        for (Device dev: house.devices) {
            // device types that are not listed for scheduling
            switch (dev.deviceType) {
                case ItemType.LEAK_SENSOR:
                case ItemType.DOOR_SENSOR:
                case ItemType.SMOKE_SENSOR:
                case ItemType.IP_CAMERA:
                case ItemType.OPEN_CLOSE_SENSOR:
                case ItemType.MOTION_SENSOR:
                case ItemType.THERMOSTAT:
                case ItemType.RANGE_EXT:
                    break;
                default:
                    // Example: onTime "07:00", offTime "" and dayMask 5 go to deviceList; the same
                    // device with dayMask 0 goes to noScheduleList.
                    if (hasSchedule(dev.onTime, dev.offTime, dev.dayMask))
                        deviceList.add(dev);
                    else
                        noScheduleList.add(dev);  
            }
        }
        
        deviceList.sort();
        
        sceneList = new WebDataItemList<Scene>();
        
        sceneList.clear();      
        
        house.scenes.sort();
        
        // Scenes have no type filter; every scene lands in exactly one of sceneList or
        // noScheduleList.
        for (Scene scene: house.scenes) {
            if (hasSchedule(scene.onTime, scene.offTime, scene.dayMask))
               sceneList.add(scene);
            else
                noScheduleList.add(scene);
        }
        
        sceneList.sort();
        
        // Header, layout and list visibility for each section follow only whether its list is
        // non-empty; the same pattern repeats for scenes and unscheduled items.
        if (deviceList.size() > 0) {
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            findViewById(R.id.deviceLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.itemList).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.header).setVisibility(View.GONE);
        	findViewById(R.id.deviceLayout).setVisibility(View.GONE);
        	findViewById(R.id.itemList).setVisibility(View.GONE);
        }
        

        if (sceneList.size() > 0) {
            findViewById(R.id.sceneList).setVisibility(View.VISIBLE);
            findViewById(R.id.headerScenes).setVisibility(View.VISIBLE);
            findViewById(R.id.sceneLayout).setVisibility(View.VISIBLE);
         
        } else {
        	findViewById(R.id.sceneList).setVisibility(View.GONE);
        	findViewById(R.id.headerScenes).setVisibility(View.GONE);
        	findViewById(R.id.sceneLayout).setVisibility(View.GONE);
        }           
        
        if (noScheduleList.size()> 0) {
            findViewById(R.id.noScheduleLayout).setVisibility(View.VISIBLE);            
            findViewById(R.id.noScheduledHeader).setVisibility(View.VISIBLE);
        	findViewById(R.id.noScheduleList).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.noScheduleLayout).setVisibility(View.GONE);            
            findViewById(R.id.noScheduledHeader).setVisibility(View.GONE);
        	findViewById(R.id.noScheduleList).setVisibility(View.GONE);
        }       
             
        // These are declared final because the delayed Runnable below captures them.
        final ListView noScheduleListView = (ListView)findViewById(R.id.noScheduleList);
        final ListView  devicesView = (ListView)findViewById(R.id.itemList);
        final ListView  scenesView = (ListView)findViewById(R.id.sceneList);

        // A non-empty scene list also replaces the header text set at the top of onResume with the
        // plain scenes string. An empty list clears the adapter, so a stale adapter from an
        // earlier resume is not kept and setListHeight returns early for that view.
        if (sceneList.size() > 0) {        
            sceneAdapter = new SceneAdapter(this, R.layout.row_schedule_item, sceneList);
            scenesView.setAdapter(sceneAdapter); 
            ((TextView)findViewById(R.id.headerScenes)).setText(getString(R.string.scenes));
        }
        else {
            scenesView.setAdapter(null);
            sceneAdapter = null;
        }
        
        if (deviceList.size() > 0) {    
            deviceAdapter = new DeviceAdapter(this, R.layout.row_schedule_item, deviceList);
            devicesView.setAdapter(deviceAdapter);
        } else {
            devicesView.setAdapter(null);
            deviceAdapter=null;
        }

        if (noScheduleList.size() > 0) {   
            unScheduledAdapter = new UnScheduledAdapter(this, R.layout.row_schedule_item, noScheduleList);
            noScheduleListView.setAdapter(unScheduledAdapter);
        } else {
            noScheduleListView.setAdapter(null);
            unScheduledAdapter=null;
        }
        
        // Runs on the main thread 80 ms after onResume posts it, once all three adapters are in
        // place, and gives each ListView the height of all its rows.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                setListHeight(devicesView);
                setListHeight(scenesView);
                setListHeight(noScheduleListView);
            }
        }, 80);
    }
     
    /**
     * Sets the list's height to the sum of its rows' measured heights plus one divider between
     * each pair of rows. Each row comes from a fresh getView call and is measured with unspecified
     * width and height. Example: 3 rows of 48 px each with a 2 px divider give 144 + 2 × 2 = 148
     * px. A null adapter or an empty adapter leaves the height unchanged.
     */
    private void setListHeight(ListView list) {
        ListAdapter listAdapter = list.getAdapter();
        
        if (listAdapter == null || listAdapter.getCount() == 0)
        	return;
        
        int totalheight=0; 
        
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, list);
            
            listItem.measure(0,0);
            totalheight += listItem.getMeasuredHeight();
        }
       
        ViewGroup.LayoutParams pFrm = list.getLayoutParams();
        
        // With n rows there are n - 1 dividers, which is why the count is reduced by one here.
        pFrm.height=(totalheight+(list.getDividerHeight()*(listAdapter.getCount()-1))); 
        
        list.setLayoutParams(pFrm); 
        
        list.requestLayout();
    }

    /**
     * Maps a stored time to display text: "00:00" or an empty string becomes "--:--", and
     * "sunrise" or "sunset" (any case) passes through unchanged. A string with fewer than two
     * colon-separated parts is returned as is. Otherwise hours and minutes are placed in a
     * calendar and formatted in the short time style; for example "18:30" becomes "6:30 PM" in a
     * US locale. A non-numeric hour or minute makes Integer.parseInt throw NumberFormatException.
     */
    private String formatToPrefferedTime(String time) {
        if (time.equalsIgnoreCase("00:00") || time.length() == 0) {
            time="--:--";
        }
        else if (!time.equalsIgnoreCase("sunrise") && !time.equalsIgnoreCase("sunset")) {
            String [] hm = time.split("[:]");
            if (hm.length < 2)
                return(time);
            GregorianCalendar gCal = new GregorianCalendar(0, 0, 0, Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
            time = dateFormatter.format(gCal.getTime());
        }

        return(time);
    }
    
    /**
     * An item counts as scheduled unless both times are empty, both are "00:00", or the day mask
     * is zero or negative. Mixed values still count: onTime "00:00" with offTime "" and a mask of
     * 3 returns true.
     */
    private boolean hasSchedule(String onTime, String offTime, int Weekday) {        
        if ((onTime.length() == 0 && offTime.length() == 0) || (onTime.equalsIgnoreCase("00:00") && offTime.equalsIgnoreCase("00:00")))
            return(false);
        if (Weekday <= 0)
            return(false);
        
        return(true);
    }
     
    /**
     * Binds scheduled scenes from sceneList and also serves as the click listener for every row's
     * clickable view.
     */
    private class SceneAdapter extends ArrayAdapter<Scene> implements View.OnClickListener {
         LayoutInflater inflater=null;
         
         public SceneAdapter(Context context, int textViewResourceId, List<Scene> objects) {
             super(context, textViewResourceId, objects);
             inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
         }    
         
         public View getView(int position, View convertView, ViewGroup parent) {
             View v=convertView;
             Holder holder;  
             
             // A new row view is inflated and given a Holder only when there is no view to reuse.
             // Later binds fetch the Holder from the tag and skip the findViewById lookups.
             if ( v == null) { 
                 
                 v = inflater.inflate(R.layout.row_schedule_item, null);
                 
                 holder = new Holder();
                 holder.name = (TextView)v.findViewById(R.id.name);
                 holder.schedule = (TextView)v.findViewById(R.id.time);
                 holder.row = (TextView)v.findViewById(R.id.clickRow); 
                 holder.pos = position;
                 v.setTag(holder);
                 
                 holder.row.setOnClickListener(this);
             }
              
             holder = (Holder) v.getTag();
             
             // Recycled rows get a new position on every bind, so the current position is stored
             // here on the clickable view. onClick reads it from this tag, not from holder.pos,
             // which is set only when the view is created.
             holder.row.setTag(position);
             Scene scene = sceneList.get(position);
             
             // Setting all values in listview
             holder.name.setText(scene.sceneName);            
             String scheduleTimes = formatToPrefferedTime(scene.onTime)+" / "+formatToPrefferedTime(scene.offTime);
             // Example: onTime "" and offTime "00:00" both become "--:--", so the text is blanked.
             // A scene with dayMask 0 also shows no times.
             if (scheduleTimes.equalsIgnoreCase("--:-- / --:--") || scene.dayMask == 0)
                 scheduleTimes="";
             holder.schedule.setText(scheduleTimes);            
             
             return(v);
         }
         
         /**
          * Looks up the scene by the position in the clicked view's tag and opens EditSchedule
          * with type "Scene" and the scene ID as a string, using request code 0. Because onResume
          * rebuilds the lists, edits show up when this activity comes back to the front.
          */
         public void onClick(View v) {
             ((TheApp)getApplication()).trackEvent("SCENE","Edit Schedule");
             
             int i = ((Integer)v.getTag()).intValue();
             Scene scene = sceneList.get(i);
             Intent intent = new Intent(EditSchedules.this, EditSchedule.class);
             intent.putExtra("type", "Scene");
             intent.putExtra("id", String.valueOf(scene.ID));
             startActivityForResult(intent, 0);
          }
     }
     
     /**
      * Same row binding and click handling as SceneAdapter, but reads from deviceList and sends
      * type "Device" to EditSchedule.
      */
     private class DeviceAdapter extends ArrayAdapter<Device> implements View.OnClickListener {
         LayoutInflater inflater=null;
         
         public DeviceAdapter(Context context, int textViewResourceId, List<Device> objects) {
             super(context, textViewResourceId, objects);
             inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
         }    
         
         public View getView(int position, View convertView, ViewGroup parent) {
             View v=convertView;
             Holder holder;  
             
             if ( v == null) {        
                 v = inflater.inflate(R.layout.row_schedule_item, null);
                 
                 holder = new Holder();
                 holder.name = (TextView)v.findViewById(R.id.name);
                 holder.schedule = (TextView)v.findViewById(R.id.time);
                 holder.row = (TextView)v.findViewById(R.id.clickRow); 
                 holder.pos = position;
                 v.setTag(holder);  
                 
                 holder.row.setOnClickListener(this);
             }
              
             holder = (Holder) v.getTag();
             
             holder.row.setTag(position);
             Device dev = deviceList.get(position);
             
             // Setting all values in listview
             holder.name.setText(dev.deviceName);
                         
             String scheduleTimes = formatToPrefferedTime(dev.onTime)+" / "+formatToPrefferedTime(dev.offTime);
             if (scheduleTimes.equalsIgnoreCase(" / ") || dev.dayMask == 0)
                 scheduleTimes="";
             holder.schedule.setText(scheduleTimes);         
             
             return(v);
         }
         
         /**
          * The position comes from the row tag set in getView, so it indexes deviceList as it
          * stood at the last bind.
          */
         public void onClick(View v) {
             ((TheApp)getApplication()).trackEvent("DEVICE","Edit Schedule");
            
             int i = ((Integer)v.getTag()).intValue();
             Device device = deviceList.get(i);
             Intent intent = new Intent(EditSchedules.this, EditSchedule.class);
             intent.putExtra("type", "Device");
             intent.putExtra("id", String.valueOf(device.ID));
             startActivityForResult(intent, 0);
          }
     }
     
     /**
      * Binds the mixed noScheduleList. Items are named by their runtime type, and the schedule
      * text is always left empty.
      */
     private class UnScheduledAdapter extends ArrayAdapter<WebDataItem> implements View.OnClickListener {
         LayoutInflater inflater=null;
         
         public UnScheduledAdapter(Context context, int textViewResourceId, List<WebDataItem> objects) {
             super(context, textViewResourceId, objects);
             inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
         }    
         
         public View getView(int position, View convertView, ViewGroup parent) {
             View v=convertView;
             Holder holder;  
             
             if ( v == null) {        
                 v = inflater.inflate(R.layout.row_schedule_item, null);
                 
                 holder = new Holder();   
                 
                 holder.name = (TextView)v.findViewById(R.id.name);
                 holder.schedule = (TextView)v.findViewById(R.id.time);
                 holder.row = (TextView)v.findViewById(R.id.clickRow); 
                 holder.pos = position;
                 v.setTag(holder);  
                 
                 holder.row.setOnClickListener(this);
             }
              
             holder = (Holder) v.getTag();
             
             holder.row.setTag(position);
             WebDataItem items = noScheduleList.get(position);
             
             // Setting all values in listview
             if (items instanceof Device)
                 holder.name.setText(((Device)items).deviceName);
             else 
                 holder.name.setText(((Scene)items).sceneName);
             
             String scheduleTimes="";
             holder.schedule.setText(scheduleTimes);         
             
             return(v);
         }
         
         public void onClick(View v) {
             ((TheApp)getApplication()).trackEvent("DEVICE","Edit Schedule");
            
             int i = ((Integer)v.getTag()).intValue();
             final WebDataItem webItem = noScheduleList.get(i);
             
             // The runtime type chooses whether EditSchedule receives type "Device" or "Scene";
             // the ID is passed as a string in both cases.
             if (webItem instanceof Device) {
                 Intent intent = new Intent(EditSchedules.this, EditSchedule.class);
                 intent.putExtra("type", "Device");
                 intent.putExtra("id", String.valueOf(webItem.ID));
                 startActivityForResult(intent, 0);
             }
             else {
                 Intent intent = new Intent(EditSchedules.this, EditSchedule.class);
                 intent.putExtra("type", "Scene");
                 intent.putExtra("id", String.valueOf(webItem.ID));
                 startActivityForResult(intent, 0);
             }
          }
     }
     
    /**
     * View lookups cached in each row's tag. The row field is the view that receives clicks and
     * carries the current position, and pos records only the position at inflation time.
     */
    private class Holder {
        public TextView name;
        public TextView schedule;
        public TextView row;
        public int pos;
    }
}
