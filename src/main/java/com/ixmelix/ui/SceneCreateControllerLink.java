package com.ixmelix.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixmelix.ixmelix3.R;

/**
 * Shown while a sensor's controller link is made or removed by hand: the sensor must be awake
 * (its set button held until the light blinks) before the hub can write to it. An optional video
 * shows how. Continue and Skip both return result 99, with "finish" true or false.
 */
public class SceneCreateControllerLink extends ChildActivity {
	private static final int RESULT_STATIC = 99;

	private VideoView videoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.scene_create_controller_link, true);

		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		if (type != null)
			setTitle(type);
		String name = intent.getStringExtra("name");
		if (name == null)
			name = getString(R.string.scene_the_sensor);
		((TextView)findViewById(R.id.linkMessage)).setText(getString(R.string.scene_controller_link_message, name));

		String video = intent.getStringExtra("video");
		if (video == null) {
			findViewById(R.id.videoHolder).setVisibility(View.GONE);
		} else {
			videoView = (VideoView)findViewById(R.id.linkVideo);
			videoView.setVideoURI(Uri.parse(video));
			final View buttPlay = findViewById(R.id.btnPlay);
			buttPlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buttPlay.setVisibility(View.GONE);
					videoView.start();
				}
			});
		}

		findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done(true);
			}
		});
		findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done(false);
			}
		});
	}

	private void done(boolean finish) {
		if (videoView != null)
			videoView.stopPlayback();
		Intent intent = new Intent();
		intent.putExtra("finish", finish);
		setResult(RESULT_STATIC, intent);
		finish();
	}
}
