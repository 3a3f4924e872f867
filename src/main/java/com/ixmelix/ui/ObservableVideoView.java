package com.ixmelix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells a listener when playback starts or resumes, pauses, stops or is moved
 * along the time bar (the MediaController drives it through these same calls).
 */
public class ObservableVideoView extends VideoView {

	public interface IVideoViewActionListener {
		void onTimeBarSeekChanged(int time);
		void onResume();
		void onPause();
		void onStop();
	}

	private IVideoViewActionListener listener = null;

	public ObservableVideoView(Context context) {
		super(context);
	}

	public ObservableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoViewListener(IVideoViewActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (listener != null) {
			listener.onResume();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (listener != null) {
			listener.onPause();
		}
	}

	@Override
	public void seekTo(int msec) {
		super.seekTo(msec);
		if (listener != null) {
			listener.onTimeBarSeekChanged(msec);
		}
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		if (listener != null) {
			listener.onStop();
		}
	}
}
