/*
 * Shows a help screen for repositioning one device type, read from the "devtype" extra, with an
 * optional instructional video. initData picks the title, body text and a video URI for five
 * sensor types; any other type leaves videoSrc null, so every video setup is skipped and only the
 * retest button is wired. With a video, the play button reveals and starts the video, and
 * completion sets finsihedPlaying and enables retest. The video listener disables retest while
 * playing or seeking and re-enables it on pause or stop. Retest plays or resumes the video until
 * it has finished, then stores RE_TEST as the application's wizard status and finishes so the
 * calling screen can react.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import com.ixmelix.ItemType;
public class WizardReposition extends ChildActivity 
{
    private int deviceType;

    private ImageButton buttPlay  = null;
    private ObservableVideoView videoView = null;
    private MediaController videoController;
    private String videoSrc = null;
    private boolean finsihedPlaying = false;
    private Button buttRetest = null;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState, R.layout.wizard_add_device_reposition,true);
        
        // Without the extra the type is DEFAULT_DEVICE, which matches no case in initData, so
        // videoSrc stays null and no video is shown.
        deviceType=getIntent().getIntExtra("devtype", ItemType.DEFAULT_DEVICE);
        // Must run before the videoSrc check below, because initData is the only place videoSrc is
        // set.
        initData(deviceType);

        if (videoSrc != null)
        {
            Display display = getWindowManager().getDefaultDisplay(); 
            // Width is capped at 540 pixels: a 720-pixel-wide display gives 540, a 480-pixel one
            // gives 480.
            int videoWidth = (display.getWidth() > 540) ?  540 : display.getWidth();
            // Height keeps a 4:3 ratio: 540 gives 405 and 480 gives 360 after truncation to int.
            int videoHeight = (int) (videoWidth * 0.75f);

            LinearLayout.LayoutParams params;

            params = new LinearLayout.LayoutParams(videoWidth, videoHeight);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            FrameLayout videoHolder = (FrameLayout) findViewById(R.id.videoHolder);
            // The size is applied to the holder frame, not to the video view itself.
            videoHolder.setLayoutParams(params);

            videoView = (ObservableVideoView) findViewById(R.id.helpVideo);		
            videoView.setVideoURI(Uri.parse(videoSrc));	
            videoView.setVideoViewListener(mVideoViewListener);

            videoController = new MediaController(this);
            videoController.setVisibility(View.VISIBLE);

            videoView.setMediaController(videoController);	
            videoView.requestFocus();

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {		
                public void onCompletion(MediaPlayer vmp)
                {
                    // Nothing in this class resets the flag, so once set, retest skips any further
                    // playback and goes straight to finishing.
                    finsihedPlaying = true;

                    // Retest is enabled here because a finished video is the normal point to move
                    // on.
                    if (buttRetest != null)
                    {
                        buttRetest.setEnabled(true);
                        buttRetest.invalidate();
                    }
                }
            });

            buttPlay = (ImageButton) findViewById(R.id.btnPlay);
            buttPlay.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    // The play button and the video view swap visibility, so only one of them
                    // shows at a time.
                    buttPlay.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.start();
                }
            });
        }

        // Looked up for every device type, including those with no video, where it is the only
        // active control.
        buttRetest = (Button) findViewById(R.id.btnRetest);
        buttRetest.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {	
                // Checks run in order: if the play button shows, the press acts as a tap on play;
                // else, if the video is short of its duration and has not completed, playback
                // resumes; otherwise the wizard moves to retest. For example, pausing halfway and
                // pressing retest resumes the video, while a type with no video finishes at once.
                if ((buttPlay != null) && (buttPlay.getVisibility() == View.VISIBLE))
                    buttPlay.performClick();
                else if ((videoView != null) && ((videoView.getCurrentPosition() < videoView.getDuration()) && !finsihedPlaying))
                    videoView.start();
                else
                {
                    ((TheApp) getApplication()).setWizardStatus(WizardStatus.RE_TEST);
                    // The caller sees RE_TEST in its onActivityResult; WizardSignalTestFailed
                    // finishes on that value.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() 
    {
        super.onResume();

        if ((videoView != null) && (buttPlay != null))
        {
            // Every return to the foreground resets to the play button, so the user taps play
            // again instead of seeing a stopped frame.
            videoView.setVisibility(View.GONE);
            buttPlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() 
    {
        super.onPause();	

        // Playback is stopped on every pause, which is why onResume hides the video and shows play
        // again.
        if (videoView != null)
            videoView.stopPlayback();
    }

    /**
     * Each callback reports a tracking event to the application and sets whether retest can be
     * pressed: disabled while the video plays or is seeked, enabled once it is paused or stopped.
     */
    private ObservableVideoView.IVideoViewActionListener mVideoViewListener =
            new ObservableVideoView.IVideoViewActionListener()
    {
        @Override
        public void onTimeBarSeekChanged(int current) 
        {
            ((TheApp) getApplication()).trackEvent("Video", "Seek");
            buttRetest.setEnabled(false);
            buttRetest.invalidate();
        }

        @SuppressLint("NewApi") @Override
        public void onResume() 
        {
            ((TheApp) getApplication()).trackEvent("Video", "Playing");
            buttRetest.setEnabled(false);
            buttRetest.invalidate();
        }

        @Override
        public void onPause() 
        {
            ((TheApp) getApplication()).trackEvent("Video", "Pause");
            buttRetest.setEnabled(true);
            buttRetest.invalidate();
        }

        @Override
        public void onStop() 
        {
            ((TheApp) getApplication()).trackEvent("Video", "Stopped");
            buttRetest.setEnabled(true);
            buttRetest.invalidate();
        }
    };

    /**
     * Sets the title, body text and video URI for the given type; the door and open/close sensors
     * share one video, and any other type leaves all three unchanged.
     */
    private void initData(int deviceType)
    {
        TextView bodyText = (TextView) findViewById(R.id.bodyText);

        switch (deviceType)
        {
            case ItemType.DOOR_SENSOR: // door sensor
                setTitle(getString(R.string.setupDoor));
                bodyText.setText(R.string.doorReposMsg);
                videoSrc = "android.resource://com.ixmelix.ixmelix3/2131034114";
                break;
            case ItemType.LEAK_SENSOR: // leak sensor
                setTitle(getString(R.string.setupLeak));
                bodyText.setText(R.string.leakReposMsg);
                videoSrc = "android.resource://com.ixmelix.ixmelix3/2131034120";
                break;
            case ItemType.MOTION_SENSOR: // motion sensor
                setTitle(getString(R.string.setupMotion));
                bodyText.setText(R.string.motionReposMsg);
                videoSrc = "android.resource://com.ixmelix.ixmelix3/2131034125";
                break;
            case ItemType.OPEN_CLOSE_SENSOR: // open/close sensor
                setTitle(getString(R.string.setupOpenClose));
                bodyText.setText(R.string.openCloseReposMsg);
                videoSrc = "android.resource://com.ixmelix.ixmelix3/2131034114";
                break;
            case ItemType.SMOKE_SENSOR: // smoke sensor
                setTitle(getString(R.string.setupSmoke));
                bodyText.setText(R.string.smokeReposMsg);
                videoSrc = "android.resource://com.ixmelix.ixmelix3/2131034134";
                break;
            default:
                break;
        }
    }
}
