/*
 * Shows a list of up to eight help-video rows for one device kind, picked by the "device_type"
 * extra, with the "device_name" extra as the header. onCreate first hides every row and its label.
 * It then fills videoTitles for the device kind, stores the count in iNumVideos, and reveals that
 * many rows from the top along with the matching separators. Tapping a row or its label goes
 * through onVideoSelect, which uses the same index to read videos and videoTitles and opens
 * DeviceHelpVideoPlayer with them. Slot i of both arrays belongs to the row and label with number
 * i+1.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelix.ixmelix3.R;

import com.ixmelix.ItemType;
public class DeviceHelpVideoList extends NavBarActivity {

	/**
	 * Item type from the launching intent; defaults to 0 when the extra is absent.
	 */
	private int deviceType	 		= 0;
	private String	deviceName 		= "Device";
	/**
	 * Number of filled entries in videoTitles. It decides both how many rows are revealed and how
	 * many separators are shown, and stays 0 for a type with no branch below.
	 */
	private int iNumVideos 			= 0;
	TextView					header;
	/**
	 * Parallel to videoTitles: slot i belongs to row i+1 and is what onVideoSelect passes to the
	 * player as the "video" extra. Eight slots match the eight rows looked up below.
	 */
	String[] videos = new String[8];
	String[] videoTitles = new String[8];
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Passes the layout that holds the header, VideoLayout and the eight video rows looked up
    	// below.
    	super.onCreate(savedInstanceState, R.layout.device_video_list, true);
        Intent intent 	= getIntent();

        deviceType 		= intent.getIntExtra("device_type", 0);
        deviceName		= intent.getStringExtra("device_name");
      
        header 			= (TextView)findViewById(R.id.header);
		header.setText(deviceName);

       
        // Row and label share one listener, so a tap on either opens the same video. Both start
        // hidden and are revealed only by the switch once the titles are known.
        findViewById(R.id.video1Row).setOnClickListener(onVideoSelect);
        findViewById(R.id.video1Label).setOnClickListener(onVideoSelect);
        findViewById(R.id.video1Row).setVisibility(View.GONE);
		findViewById(R.id.video1Label).setVisibility(View.GONE);
		// Parent of the rows; the loop at the end treats its children without an id as separators.
		LinearLayout vLayout = (LinearLayout)findViewById(R.id.VideoLayout);
		
		
        findViewById(R.id.video2Row).setOnClickListener(onVideoSelect);
        findViewById(R.id.video2Label).setOnClickListener(onVideoSelect);
        findViewById(R.id.video2Row).setVisibility(View.GONE);
		findViewById(R.id.video2Label).setVisibility(View.GONE);
		
		findViewById(R.id.video3Row).setOnClickListener(onVideoSelect);
        findViewById(R.id.video3Label).setOnClickListener(onVideoSelect);
        findViewById(R.id.video3Row).setVisibility(View.GONE);
		findViewById(R.id.video3Label).setVisibility(View.GONE);
		
		findViewById(R.id.video4Row).setOnClickListener(onVideoSelect);
        findViewById(R.id.video4Label).setOnClickListener(onVideoSelect);
        findViewById(R.id.video4Row).setVisibility(View.GONE);
		findViewById(R.id.video4Label).setVisibility(View.GONE);
		
		findViewById(R.id.video5Row).setOnClickListener(onVideoSelect);
        findViewById(R.id.video5Label).setOnClickListener(onVideoSelect);
        findViewById(R.id.video5Row).setVisibility(View.GONE);
		findViewById(R.id.video5Label).setVisibility(View.GONE);
		
		findViewById(R.id.video6Row).setOnClickListener(onVideoSelect);
        findViewById(R.id.video6Label).setOnClickListener(onVideoSelect);
        findViewById(R.id.video6Row).setVisibility(View.GONE);
		findViewById(R.id.video6Label).setVisibility(View.GONE);
		
		findViewById(R.id.video7Row).setOnClickListener(onVideoSelect);
        findViewById(R.id.video7Label).setOnClickListener(onVideoSelect);
        findViewById(R.id.video7Row).setVisibility(View.GONE);
		findViewById(R.id.video7Label).setVisibility(View.GONE);
		
		findViewById(R.id.video8Row).setOnClickListener(onVideoSelect);
        findViewById(R.id.video8Label).setOnClickListener(onVideoSelect);
        findViewById(R.id.video8Row).setVisibility(View.GONE);
		findViewById(R.id.video8Label).setVisibility(View.GONE);

		// Each branch writes titles from index 0 upward with no gaps and sets iNumVideos to the
		// number written. For example, the leak sensor fills 0 to 6 and sets 7. A title is a
		// localised device name plus a localised or literal suffix.
		if(deviceType == ItemType.DOOR_SENSOR) {
			videoTitles[0] 	= getString(R.string.doorSensor) + " " + getString(R.string.placement);
			videoTitles[1]   = getString(R.string.doorSensor) + " " + getString(R.string.setup);
			videoTitles[2]  	= getString(R.string.doorSensor) + " " + getString(R.string.installation);
			videoTitles[3] 	= getString(R.string.doorSensor) + " " + getString(R.string.reposition);
			videoTitles[4] 	= getString(R.string.doorSensor) + " Link";
			videoTitles[5] 	= getString(R.string.doorSensor) + " Unlink";
			videoTitles[6] 	= getString(R.string.doorSensor) + " Mutlilink";
			videoTitles[7] 	= getString(R.string.doorSensor) + " MultiUnlink";
			iNumVideos = 8;
		} else if(deviceType == ItemType.LEAK_SENSOR) {
			videoTitles[0] 	= getString(R.string.leakSensor) + " " + getString(R.string.placement);
			videoTitles[1]   = getString(R.string.leakSensor) + " " + getString(R.string.setup);
			videoTitles[2] 	= getString(R.string.leakSensor) + " " + getString(R.string.reposition);
			videoTitles[3] 	= getString(R.string.leakSensor) + " Link";
			videoTitles[4] 	= getString(R.string.leakSensor) + " Unlink";
			videoTitles[5] 	= getString(R.string.leakSensor) + " Mutlilink";
			videoTitles[6] 	= getString(R.string.leakSensor) + " MultiUnlink";
			iNumVideos = 7;
		} else if(deviceType == ItemType.SMOKE_SENSOR) {
			videoTitles[0] 	= getString(R.string.smokeSensor) + " " + getString(R.string.placement);
			videoTitles[1]   = getString(R.string.smokeSensor) + " " + getString(R.string.setup);
			videoTitles[2] 	= getString(R.string.smokeSensor) + " " + getString(R.string.reposition);
			iNumVideos = 3;
		} else if(deviceType == ItemType.MOTION_SENSOR || deviceType == ItemType.MOTION_SENSOR2) {
			videoTitles[0] 	= getString(R.string.motionSensor) + " " + getString(R.string.setup);
			videoTitles[1]   = getString(R.string.motionSensor) + " " + getString(R.string.reposition);
			videoTitles[2] 	= getString(R.string.motionSensor) + " Link";
			videoTitles[3] 	= getString(R.string.motionSensor) + " Unlink";
			videoTitles[4] 	= getString(R.string.motionSensor) + " Mutlilink";
			videoTitles[5] 	= getString(R.string.motionSensor) + " MultiUnlink";
			iNumVideos = 6;
		} else if(deviceType == ItemType.PLUGIN_MODULE) {
			videoTitles[0] 	= getString(R.string.dimmer) + " " + getString(R.string.setup);
			iNumVideos = 1;
		} else if(deviceType == ItemType.RANGE_EXT) {
			videoTitles[0] 	= getString(R.string.rangeExtender) + " " + getString(R.string.setup);
			iNumVideos = 1;
		} else if(deviceType == ItemType.THERMOSTAT) {
			videoTitles[0] 	= getString(R.string.thermostat) + " " + getString(R.string.setup);
			iNumVideos = 1;
		} else if(deviceType == ItemType.IO_LINC) {
			videoTitles[0] 	= getString(R.string.ioLinc) + " " + getString(R.string.setup);
			iNumVideos = 1;
		} else if(deviceType == ItemType.IP_CAMERA) {
			videoTitles[0] 	= getString(R.string.camera) + " " + getString(R.string.setup);
			iNumVideos = 1;
		} else if(deviceType == ItemType.LED_BULB) {
			videoTitles[0] 	= getString(R.string.ledBulb) + " " + getString(R.string.setup);
			iNumVideos = 1;
		}
		
		// The cases have no break, so entering at iNumVideos falls through every lower case, and
		// rows iNumVideos down to 1 become visible and get their titles. For 3, rows 3, 2 and 1
		// are shown and rows 4 to 8 stay hidden. For 0, nothing matches and every row stays
		// hidden.
		switch(iNumVideos) {
		case 8:
			findViewById(R.id.video8Row).setVisibility(View.VISIBLE);
			findViewById(R.id.video8Label).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.video8Label)).setText(videoTitles[7]);
		case 7:
			findViewById(R.id.video7Row).setVisibility(View.VISIBLE);
			findViewById(R.id.video7Label).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.video7Label)).setText(videoTitles[6]);
		case 6:
			findViewById(R.id.video6Row).setVisibility(View.VISIBLE);
			findViewById(R.id.video6Label).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.video6Label)).setText(videoTitles[5]);
		case 5:
			findViewById(R.id.video5Row).setVisibility(View.VISIBLE);
			findViewById(R.id.video5Label).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.video5Label)).setText(videoTitles[4]);
		case 4:
			findViewById(R.id.video4Row).setVisibility(View.VISIBLE);
			findViewById(R.id.video4Label).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.video4Label)).setText(videoTitles[3]);
		case 3:
			findViewById(R.id.video3Row).setVisibility(View.VISIBLE);
			findViewById(R.id.video3Label).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.video3Label)).setText(videoTitles[2]);
		case 2:
			findViewById(R.id.video2Row).setVisibility(View.VISIBLE);
			findViewById(R.id.video2Label).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.video2Label)).setText(videoTitles[1]);
		case 1:
			findViewById(R.id.video1Row).setVisibility(View.VISIBLE);
			findViewById(R.id.video1Label).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.video1Label)).setText(videoTitles[0]);
		}
			
		
		// Counts the separators made visible so far.
		int x = 0;
		for(int i = 0; i < vLayout.getChildCount(); i++) {
	        	
	        	View view = vLayout.getChildAt(i);
	        	// An id of -1 is View.NO_ID, so only id-less children are touched here; the rows
	        	// keep the visibility set above.
	        	if(view.getId() == -1) {
	        		// Shows one fewer separator than rows. With 3 videos the first two id-less
	        		// children are shown and all later ones hidden; with 0 or 1 video none are
	        		// shown.
	        		if(x < iNumVideos - 1) {
	        			
	        			vLayout.getChildAt(i).setVisibility(View.VISIBLE);
	        			x++;
	        		} else {
	        			vLayout.getChildAt(i).setVisibility(View.GONE);
	        		}
	        	}

        }
    }
    
    /**
     * Maps the tapped row or label id to its slot index, reads that slot's video and title, and
     * starts DeviceHelpVideoPlayer with them as the "video" and "title" extras.
     */
    private View.OnClickListener onVideoSelect = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Both stay null for an id that no case lists; the intent is still sent.
			String video = null;
			String title = null;
			switch(v.getId()) {
			
			case R.id.video1Row:
			case R.id.video1Label:
				video = videos[0];
				title = videoTitles[0];
				break;
			case R.id.video2Row:
			case R.id.video2Label:
				video = videos[1];
				title = videoTitles[1];
				break;
			case R.id.video3Row:
			case R.id.video3Label:
				video = videos[2];
				title = videoTitles[2];
				break;
			case R.id.video4Row:
			case R.id.video4Label:
				video = videos[3];
				title = videoTitles[3];
				break;
			case R.id.video5Row:
			case R.id.video5Label:
				video = videos[4];
				title = videoTitles[4];
				break;
			case R.id.video6Row:
			case R.id.video6Label:
				video = videos[5];
				title = videoTitles[5];
				break;
			case R.id.video7Row:
			case R.id.video7Label:
				video = videos[6];
				title = videoTitles[6];
				break;
			case R.id.video8Row:
			case R.id.video8Label:
				video = videos[7];
				title = videoTitles[7];
				break;
			}
            
            Intent intent 	= new Intent(DeviceHelpVideoList.this, DeviceHelpVideoPlayer.class);
            intent.putExtra("video", video);
            intent.putExtra("title", title);
            // Launched with request code 0.
            startActivityForResult(intent,0);
      }
      
    };
}
