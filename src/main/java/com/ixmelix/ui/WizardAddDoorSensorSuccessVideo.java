/*
 * Runs one step of a device-setup wizard: it plays a help video behind a play button and, when the
 * user moves on, opens WizardCongrats. Pressing play starts a VideoStatusTask, which polls the
 * video view in the background. The task enables Next while the video is idle and disables it
 * while it plays. It stops and pauses the video when the position equals one of the entries in
 * videoPauses. Next, Skip and the completion listener share the finsihedPlaying flag and the task
 * field. The app-wide wizard status, read after WizardCongrats returns, decides whether this
 * screen closes too.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.ixmelix.Const;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import com.ixmelix.ItemType;
/**
 * Wizard step that plays the door sensor video and then moves on to
 * WizardCongrats.
 */
public class WizardAddDoorSensorSuccessVideo extends ChildActivity {
	private ImageButton buttPlay = null;
	private ObservableVideoView videoView = null;
	private MediaController videoController = null;
	/**
	 * Holds the current polling task; it is replaced each time play starts, because an AsyncTask
	 * can be executed only once.
	 */
	private VideoStatusTask videoStatus = new VideoStatusTask();
	/**
	 * Positions in milliseconds at which the polling task ends and pauses the video; each is
	 * compared for exact equality with the current position.
	 */
	private int[] videoPauses = null;
	/**
	 * Set only by the completion listener; once true, Next always leaves the screen instead of
	 * resuming playback.
	 */
	private boolean finsihedPlaying = false;
	private Button buttNext = null;
	private String deviceID = null;
	private int deviceType;
	private boolean isWizard = false;
	private Button buttSkip = null;

	/**
	 * Oncreate of the WizardAddDoorSensorSuccessVideo class,renders the layout
	 * of video with the media player and define the action listeners for video
	 * view, media player actions like next,completion,on click, what to do
	 * after clicking the button let's do
	 */

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_add_door_sensor_finish_video, true);
		Intent intent = getIntent();
		videoPauses = Const.VID_OPEN_CLOSE_FINAL_PAUSES;

		isWizard = intent.getBooleanExtra("isWizard", false);
		deviceType = intent.getIntExtra("devtype", ItemType.DOOR_SENSOR);
		deviceID = intent.getStringExtra("devid");
		initData(deviceType);

		// Size the video holder to at most 540px wide with a 4:3 ratio.
		int maxWidth = 540;
		Display display = getWindowManager().getDefaultDisplay();
		// A 480px-wide display gives a 480x360 holder, while a 1080px display is capped at
		// 540x405.
		if (display.getWidth() <= 540) {
			maxWidth = display.getWidth();
		}
		int height = (int) (maxWidth * .75f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(maxWidth, height);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		FrameLayout videoHolder = (FrameLayout) findViewById(R.id.videoHolder);
		videoHolder.setLayoutParams(params);

		videoView = (ObservableVideoView) findViewById(R.id.helpVideo);
		videoView.setVideoViewListener(mVideoViewListener);

		videoController = new MediaController(this);

		videoController.setVisibility(View.VISIBLE);
		videoView.setMediaController(videoController);
		videoView.requestFocus();

		// At the end of the video, stopping the poller and relabelling Next lets the user continue
		// no matter where the poller left the button.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				finsihedPlaying = true;
				videoStatus.cancel(false);
				if (buttNext != null) {
					buttNext.setEnabled(true);
					buttNext.invalidate();
					buttNext.setText(getResources().getString(R.string.next));
				}
			}
		});

		buttPlay = (ImageButton) findViewById(R.id.btnPlay);
		buttPlay.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Cancelling any unfinished task first keeps two pollers from toggling Next at the
				// same time.
				if (videoStatus != null && (videoStatus.getStatus() != AsyncTask.Status.FINISHED)) {
					videoStatus.cancel(false);
				}
				videoStatus = new VideoStatusTask();
				// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool
				// keeps this endless poll from blocking other AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					videoStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					videoStatus.execute((Void[]) null);
				}
				buttPlay.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
				videoView.start();
			}
		});

		buttNext = (Button) findViewById(R.id.btnNext);
		buttNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Next does one of three things: it starts the video if it has not been shown,
				// resumes it if it is paused short of the end, or advances once playback has
				// finished.
				if (buttPlay.getVisibility() == View.VISIBLE) {
					buttPlay.performClick();
				} else {
					if (videoView.getCurrentPosition() < videoView.getDuration() && !finsihedPlaying) {
						videoView.start();
					} else {
						Intent newIntent = new Intent(WizardAddDoorSensorSuccessVideo.this,
								WizardCongrats.class);
						newIntent.putExtra("devid", deviceID);
						newIntent.putExtra("devtype", deviceType);
						newIntent.putExtra("name", getIntent().getStringExtra("name"));
						// The request code is not checked, and any result reaches
						// onActivityResult.
						startActivityForResult(newIntent, 0);
					}
				}
			}
		});

		buttSkip = (Button) findViewById(R.id.btnSkip);
		buttSkip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Restoring the play button means the video is offered again if the user comes
				// back to this screen.
				videoView.stopPlayback();
				buttPlay.setVisibility(View.VISIBLE);
				Intent newIntent = new Intent(WizardAddDoorSensorSuccessVideo.this, WizardCongrats.class);
				newIntent.putExtra("devid", deviceID);
				newIntent.putExtra("devtype", deviceType);
				newIntent.putExtra("name", getIntent().getStringExtra("name"));
				startActivityForResult(newIntent, 0);
			}
		});

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The wizard status is shared through the application object, so a later step can close
		// this screen by setting EXIT, RE_TEST or TO_ADD_DEVICE before it returns.
		int wizStatus = ((TheApp) getApplication()).getWizardStatus();
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.RE_TEST
				|| wizStatus == WizardStatus.TO_ADD_DEVICE)
			finish();
	}

	protected void onResume() {
		super.onResume();
		// Each return to the screen hides the video and shows the play button, because onPause
		// stopped playback.
		if (videoView != null && buttPlay != null) {
			videoView.setVisibility(View.GONE);
			buttPlay.setVisibility(View.VISIBLE);
		}
	}

	protected void onPause() {
		super.onPause();
		// Stopping the poller before playback stops keeps it from reading a released player.
		videoStatus.cancel(false);
		if (videoView != null)
			videoView.stopPlayback();
	}

	private void initData(int deviceType) {
		// Any other device type keeps whatever title the layout supplied.
		switch (deviceType) {
		case ItemType.DOOR_SENSOR:
			setTitle(getString(R.string.setupDoor));
			break;
		case ItemType.OPEN_CLOSE_SENSOR:
			setTitle(getString(R.string.setupOpenClose));
			break;
		default:
			break;
		}
	}

	/*
	 * Runs in separate thread as the task running in the background that check
	 * is video playing or not
	 */
	private class VideoStatusTask extends AsyncTask<Void, Boolean, Integer> {
		/**
		 * Starting with duration 1 and current 0 makes the loop condition true on the first pass.
		 */
		int duration = 1;
		int current = 0;
		int videoStartTime = 0;

		protected void onPreExecute() {
			// This runs on the UI thread before doInBackground and records where playback starts,
			// so a player that has not yet moved still counts as idle.
			videoStartTime = videoView.getCurrentPosition();
		}

		protected Integer doInBackground(Void... params) {
			do {
				try {
					// Next is enabled while the video is stopped or still sits at its start
					// position.
					if (!videoView.isPlaying() || videoStartTime == videoView.getCurrentPosition()) {
						if (buttNext != null)
							publishProgress(new Boolean[] { true });
					} else {
						if (videoView.isPlaying() && buttNext != null)
							publishProgress(new Boolean[] { false });

						// Clearing the start position makes later passes compare only the live
						// position.
						videoStartTime = 0;
						duration = videoView.getDuration();
						current = videoView.getCurrentPosition();
						System.out.println("duration - " + duration + " current" + "- " + current);
						if (videoPauses != null && videoPauses.length > 0) {
							for (int msToPause : videoPauses) {
								if (msToPause == current)
									return 0;
							}
						}
					}
				} catch (Exception e) {
					Log.d("DeviceHelpVideoPlayer", e.toString());
				}
			} while (!isCancelled() && (current < duration || duration < 0));
			return null;
		}

		protected void onProgressUpdate(Boolean... values) {
			// Touching the button only on a change avoids redrawing it on every poll.
			if (buttNext.isEnabled() != values[0]) {
				buttNext.setEnabled(values[0]);
				buttNext.invalidate();
			}
		}

		protected void onPostExecute(Integer result) {
			// A non-null result means a pause point was reached; a cancelled task never reaches
			// onPostExecute, so cancelling does not pause.
			if (videoView.isPlaying() && result != null) {
				videoView.pause();
				if (buttNext != null) {
					buttNext.setEnabled(true);
					buttNext.invalidate();
				}
			}
		}
	}

	/*
	 * Video player listener classes
	 */
	private ObservableVideoView.IVideoViewActionListener mVideoViewListener = new ObservableVideoView.IVideoViewActionListener() {

		public void onTimeBarSeekChanged(int time) {
			((TheApp) getApplication()).trackEvent("Video", "Seek");
		}

		@SuppressLint("NewApi")
		public void onResume() {
			((TheApp) getApplication()).trackEvent("Video", "Playing");
			// Each resume from the media controls replaces the poller with a fresh task, since a
			// finished or cancelled AsyncTask cannot be restarted.
			if (!videoStatus.isCancelled()) {
				videoStatus.cancel(false);
			}
			videoStatus = new VideoStatusTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				videoStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				// use AsyncTask.execute() for lower android version.
				videoStatus.execute((Void[]) null);
			}
		}

		public void onPause() {
			((TheApp) getApplication()).trackEvent("Video", "Pause");
			// While paused no poller runs, so Next keeps the state the last task gave it.
			if (!videoStatus.isCancelled()) {
				videoStatus.cancel(false);
			}
		}

		public void onStop() {
			((TheApp) getApplication()).trackEvent("Video", "Stopped");
		}
	};
}
