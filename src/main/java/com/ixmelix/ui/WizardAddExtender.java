/*
 * Shows a range-extender hint for the device type and, for the known types, a retest video with a
 * play button. initData runs first and sets the title, the body text and videoSrc. The video view,
 * play button and completion listener are only set up when videoSrc was set. The Retest button
 * starts or resumes the video until it has played through. After that it sets the wizard status to
 * RE_TEST and closes the screen. The video listener keeps Retest disabled while the video plays or
 * is seeking, and enables it when playback pauses or stops.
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
/**
 * Wizard step that shows the range extender message for the device type and
 * plays the retest video in the MediaPlayer
 * 
 */
public class WizardAddExtender extends ChildActivity {
	private ImageButton buttPlay = null;
	private ObservableVideoView videoView = null;
	private MediaController videoController;
	/**
	 * Stays null for unrecognised device types, which leaves buttPlay and videoView null too.
	 */
	private String videoSrc = null;
	private int deviceType;
	private Button buttRetest = null;
	/**
	 * Set only on completion; once true, Retest finishes the screen rather than resuming the
	 * video.
	 */
	private Boolean finsihedPlaying = false;

	/**
	 * Makes the call to parent class oncreate method,then sizes the video
	 * holder and defines the view listers to mediaplayer objects
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_add_extender, true);

		deviceType = getIntent().getIntExtra("devtype", ItemType.DEFAULT_DEVICE);
		initData(deviceType);

		// The sizing follows the door-sensor video screen: 540x405 at most, or the display width
		// at a 4:3 ratio.
		if (videoSrc != null) {
			// Size the video holder to at most 540px wide with a 4:3 ratio.
			int maxWidth = 540;
			Display display = getWindowManager().getDefaultDisplay();
			if (display.getWidth() <= 540) {
				maxWidth = display.getWidth();
			}
			int height = (int) (maxWidth * .75f);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(maxWidth, height);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			FrameLayout videoHolder = (FrameLayout) findViewById(R.id.videoHolder);
			videoHolder.setLayoutParams(params);

			videoView = (ObservableVideoView) findViewById(R.id.helpVideo);

			videoView.setVideoURI(Uri.parse(videoSrc));

			videoView.setVideoViewListener(mVideoViewListener);

			videoController = new MediaController(this);

			videoController.setVisibility(View.VISIBLE);
			videoView.setMediaController(videoController);
			videoView.requestFocus();

			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
					// Finishing the video re-enables Retest even if a listener callback left it
					// disabled.
					finsihedPlaying = true;
					if (buttRetest != null) {
						buttRetest.setEnabled(true);
						buttRetest.invalidate();
					}
				}
			});

			buttPlay = (ImageButton) findViewById(R.id.btnPlay);
			buttPlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// buttPlay cannot be null inside its own click handler, so this check never
					// skips the block.
					if (buttPlay != null) {
						buttPlay.setVisibility(View.GONE);
						videoView.setVisibility(View.VISIBLE);
						videoView.start();
					}
				}
			});
		}

		buttRetest = (Button) findViewById(R.id.btnRetest);
		buttRetest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no video, buttPlay is null and Retest does nothing.
				if (buttPlay != null) {
					if (buttPlay.getVisibility() == View.VISIBLE) {
						buttPlay.performClick();
					} else {
						// A position short of the duration resumes playback unless the completion
						// listener has already fired.
						if (videoView.getCurrentPosition() < videoView.getDuration() && !finsihedPlaying) {
							videoView.start();
						} else {
							((TheApp) getApplication()).setWizardStatus(WizardStatus.RE_TEST);
							finish();
						}
					}
				}
			}
		});

	}

	protected void onResume() {
		super.onResume();
		// Hides the video and shows the play button on every return, since onPause stopped
		// playback.
		if (videoView != null && buttPlay != null) {
			videoView.setVisibility(View.GONE);
			buttPlay.setVisibility(View.VISIBLE);
		}
	}

	protected void onPause() {
		super.onPause();
		if (videoView != null)
			videoView.stopPlayback();
	}

	/*
	 * Load the video according to the device type
	 */
	private void initData(int deviceType) {
		// Every listed type uses the same retest video and differs only in title and message; any
		// other type leaves videoSrc null, so the screen has no video.
		TextView bodyText = (TextView) findViewById(R.id.bodyText);
		switch (deviceType) {
		case ItemType.LEAK_SENSOR:
			setTitle(getString(R.string.setupLeak));
			bodyText.setText(R.string.leakExtenderMsg);
			// The URI joins the app package with the numeric raw-resource id, the form VideoView
			// resolves to a bundled resource.
			videoSrc = "android.resource://com.ixmelix.ixmelix3/" + R.raw.test_retest;
			break;
		case ItemType.DOOR_SENSOR:
			setTitle(getString(R.string.setupDoor));
			bodyText.setText(R.string.doorExtenderMsg);
			videoSrc = "android.resource://com.ixmelix.ixmelix3/" + R.raw.test_retest;
			break;
		case ItemType.SMOKE_SENSOR:
			setTitle(getString(R.string.setupSmoke));
			bodyText.setText(R.string.smokeExtenderMsg);
			videoSrc = "android.resource://com.ixmelix.ixmelix3/" + R.raw.test_retest;
			break;
		case ItemType.OPEN_CLOSE_SENSOR:
			setTitle(getString(R.string.setupOpenClose));
			bodyText.setText(R.string.openCloseExtenderMsg);
			videoSrc = "android.resource://com.ixmelix.ixmelix3/" + R.raw.test_retest;
			break;
		case ItemType.MOTION_SENSOR:
			setTitle(getString(R.string.setupMotion));
			bodyText.setText(R.string.motionExtenderMsg);
			videoSrc = "android.resource://com.ixmelix.ixmelix3/" + R.raw.test_retest;
			break;
		case ItemType.WIREDIN_DEVICE:
			setTitle(getString(R.string.setupWiredIn));
			bodyText.setText(R.string.wiredInExtenderMsg);
			videoSrc = "android.resource://com.ixmelix.ixmelix3/" + R.raw.test_retest;
			break;
		case ItemType.LED_BULB:
			setTitle(getString(R.string.setupLEDBulb));
			bodyText.setText(R.string.ledBulbExtenderMsg);
			videoSrc = "android.resource://com.ixmelix.ixmelix3/" + R.raw.test_retest;
			break;
		case ItemType.THERMOSTAT:
			setTitle(getString(R.string.setupThermostat));
			bodyText.setText(R.string.thermostatExtenderMsg);
			videoSrc = "android.resource://com.ixmelix.ixmelix3/" + R.raw.test_retest;
			break;
		case ItemType.PLUGIN_MODULE:
			setTitle(getString(R.string.setupPluginMod));
			bodyText.setText(R.string.pluginModExtenderMsg);
			videoSrc = "android.resource://com.ixmelix.ixmelix3/" + R.raw.test_retest;
			break;
		case ItemType.IO_LINC:
			setTitle(getString(R.string.setupIOLinc));
			bodyText.setText(R.string.ioLincExtenderMsg);
			videoSrc = "android.resource://com.ixmelix.ixmelix3/" + R.raw.test_retest;
			break;
		default:
			break;
		}
	}

	/*
	 * Video Player Listener Classes
	 */

	private ObservableVideoView.IVideoViewActionListener mVideoViewListener = new ObservableVideoView.IVideoViewActionListener() {
		// Seeking counts as playing, so Retest is disabled until playback pauses, stops or
		// completes.
		public void onTimeBarSeekChanged(int time) {
			((TheApp) getApplication()).trackEvent("Video", "Seek");
			buttRetest.setEnabled(false);
			buttRetest.invalidate();
		}

		@SuppressLint("NewApi")
		public void onResume() {
			((TheApp) getApplication()).trackEvent("Video", "Playing");
			buttRetest.setEnabled(false);
			buttRetest.invalidate();
		}

		public void onPause() {
			((TheApp) getApplication()).trackEvent("Video", "Pause");
			// Pausing enables Retest, which lets the user leave before the end once the video has
			// completed or has been stopped.
			buttRetest.setEnabled(true);
			buttRetest.invalidate();
		}

		public void onStop() {
			((TheApp) getApplication()).trackEvent("Video", "Stopped");
			buttRetest.setEnabled(true);
			buttRetest.invalidate();
		}
	};
}
