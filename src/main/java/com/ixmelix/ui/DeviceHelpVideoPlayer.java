/*
 * Plays one help video, given by the "video" URI extra, inside a holder sized to a 4:3 box, with
 * the "title" extra as the window title. Playback starts only when the play button is tapped. At
 * that point, and on each resume that ObservableVideoView reports, a fresh VideoStatusTask starts
 * polling the playback position on a background thread. Pause, completion and onDestroy cancel it.
 * videoStatus holds the latest task, which is replaced rather than rerun because an AsyncTask
 * executes only once.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

public class DeviceHelpVideoPlayer extends NavBarActivity  {

	private String											videoSrc;
	private ImageButton										buttPlay 			= null;
	private ObservableVideoView								videoView			= null;
	private MediaController									videoController		= null;
	/**
	 * Created up front so that the cancel and isCancelled calls in onDestroy and the listeners
	 * have a task to act on before the first play.
	 */
	private VideoStatusTask									videoStatus			= new VideoStatusTask();
	/**
	 * Positions in milliseconds at which the polling task pauses playback; null or empty means
	 * there are no such points.
	 */
	private int[]											videoPauses			= null;
	
	@Override
	protected void onDestroy() {
		// cancel(false) does not interrupt the thread; the polling loop ends at its next
		// isCancelled() check.
		videoStatus.cancel(false);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState,R.layout.device_video_player, true);
		
		Intent intent 			= getIntent();
		videoSrc 				= intent.getStringExtra("video");
		String title 			= intent.getStringExtra("title");
			
		// The title is applied only when it is non-empty.
		if(title.length() > 0) {
			
			setTitle(title);
		} 
		
		if(videoSrc != null) {
			
			Display display = getWindowManager().getDefaultDisplay();
			
			// Width is capped at 540 pixels and height is three quarters of it. A 480-wide display
			// gives a 480x360 box; a 1080-wide one gives 540x405.
			int width = 540;
			if(display.getWidth() <= 540) {
			
				width = display.getWidth();
			} 
			
			int height 							= (int)(width * 0.75f);
			LinearLayout.LayoutParams params 	= new LinearLayout.LayoutParams(width,height);
			params.gravity 						= Gravity.CENTER_HORIZONTAL;
			FrameLayout holder 					= (FrameLayout)findViewById(R.id.videoHolder);
			holder.setLayoutParams(params);
				
			videoView 				= (ObservableVideoView)findViewById(R.id.helpVideo);
			
			videoView.setVideoURI(Uri.parse(videoSrc));
			videoController = new MediaController(this);
			videoController.setVisibility(View.VISIBLE);
			videoView.setMediaController(videoController);
			videoView.setVideoViewListener(mVideoViewListener);
			// Stops polling once the video ends, so the task does not keep looping afterwards.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					videoStatus.cancel(false);
				}
			});
			videoView.requestFocus();
			
			buttPlay = (ImageButton)findViewById(R.id.btnPlay);
			buttPlay.setOnClickListener(new View.OnClickListener() {

				@SuppressLint("NewApi")
				public void onClick(View v) {
					
					buttPlay.setVisibility(View.GONE);
					videoView.setVisibility(View.VISIBLE);
					videoView.start();
					
					// Cancels a task that has not finished so that two pollers do not run
					// together, then replaces it with a new one.
					if(videoStatus != null) {
						
						if(videoStatus.getStatus() != AsyncTask.Status.FINISHED) {
						
							videoStatus.cancel(false);
						}
					}
					videoStatus = new VideoStatusTask();
					
					// On Honeycomb and later the thread-pool executor is used, so this long loop
					// runs beside other AsyncTasks instead of queuing on the default serial
					// executor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
						videoStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
					} else {
						videoStatus.execute((Void[])null);
					}	
				}
					    	
			});

		}
	}
    
    private ObservableVideoView.IVideoViewActionListener mVideoViewListener = new ObservableVideoView.IVideoViewActionListener() {

		@Override
		public void onTimeBarSeekChanged(int i) {
			((TheApp)getApplication()).trackEvent("Video", "Seek");
			
		}

		@SuppressLint("NewApi")
		@Override
		public void onResume() {
			
			((TheApp)getApplication()).trackEvent("Video", "Playing");
			// Same restart as the play button: the old poller is cancelled and a new one is
			// launched.
			if(!videoStatus.isCancelled()) {
	    		
	    		videoStatus.cancel(false);
	    	}
	    	
	    	videoStatus = new VideoStatusTask();
	    	
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
	    		videoStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			} else {
				videoStatus.execute((Void[])null);
			}
			
		}

		@Override
		public void onPause() {
			((TheApp)getApplication()).trackEvent("Video", "Pause");	
			if(!videoStatus.isCancelled()) {
	    		
	    		videoStatus.cancel(false);
	    	}
		}

		@Override
		public void onStop() {
			((TheApp)getApplication()).trackEvent("Video", "Stopped");	
			
		}
    	
    };
    
    private class VideoStatusTask extends AsyncTask<Void, Void, Integer> {
    	
    	/**
    	 * Starting duration at 1, above current at 0, keeps the loop running until real values
    	 * have been read.
    	 */
    	int duration 	= 1;
		int	current		= 0;
		int videoStartTime = 0;

		@Override
		protected void onPreExecute() {
			
			// Runs on the UI thread before polling starts. The loop ignores positions equal to
			// this value until playback has moved past it.
			videoStartTime = videoView.getCurrentPosition();
		}
		
		// Polls the playback position until the video ends, the task is cancelled or a pause point is hit.
		@Override
		protected Integer doInBackground(Void... params) {
			do {
				
				try {
					// Returns 0 only when a position matches a pause point exactly to the
					// millisecond. Otherwise the loop ends when the task is cancelled or when
					// current reaches a non-negative duration. Exceptions from the view are logged
					// and polling continues.
					if(videoView.isPlaying() && (videoStartTime != videoView.getCurrentPosition())) {
						videoStartTime = 0;
						duration = videoView.getDuration();
						current = videoView.getCurrentPosition();
						System.out.println("duration - " + duration + " current- " + current);
						if(videoPauses != null && videoPauses.length > 0) {
							
							for(int msToPause : videoPauses) {
								
								if(msToPause == current) {
									return 0;
								}
							}
						}
						
					}
				} catch (Exception ep) {
					
					Log.d("DeviceHelpVideoPlayer", ep.toString());
				}
				
			} while(!isCancelled() && (current < duration || duration < 0));
			
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			
			// A null result means the loop ended without reaching a pause point, so nothing is
			// paused. A cancelled task does not get onPostExecute at all.
			if(videoView.isPlaying() && result != null) {
				videoView.pause();
			} 
		}
    	
    }
   
}
