package com.ixmelix.camera.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ixmelix.camera.video.SDClient;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Captures 8 kHz mono 16-bit microphone audio, compresses it with ADPCM and hands each frame to
 * the SDClient.
 */
public class CameraAudioRecorder {
	private static final int micBufferSize = 4096;

	private SDClient sdClient = null;
	private AudioRecord audioRec = null;
	private CameraAudioQueue queue = null;
	private boolean running = false;
	Context context = null;

	public CameraAudioRecorder(SDClient c, Context context) {
		sdClient = c;
		this.context = context;
	}

	public void start() {
		if (null == audioRec) {
			// 8000 samples per second at 2 bytes each, so a 640-byte read holds 320 samples, or 40
			// ms of audio.
			audioRec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					micBufferSize);
			audioRec.startRecording();
			running = true;

			queue = new CameraAudioQueue(audioRec);
			queue.start();
		}
	}

	public void stop() {
		running = false;
		if (audioRec != null) {
			// The worker stops and releases its own recorder once it leaves its read loop.
			queue.active = false;
			queue = null;
			audioRec = null;
		}
	}

	private class CameraAudioQueue extends Thread {
		private final AudioRecord rec;
		volatile boolean active = true;

		CameraAudioQueue(AudioRecord rec) {
			this.rec = rec;
		}

		@Override
		public void run() {
			byte[] content = new byte[160];
			ByteBuffer bb = ByteBuffer.allocateDirect(640);
			// ADPCM state carried from frame to frame; resetting it between frames would corrupt
			// the decoded stream.
			int valprev = 0;
			int index = 0;
			while (active) {
				bb.rewind();
				Arrays.fill(content, (byte) 0);
				// Short reads are dropped rather than encoded, so only full 640-byte frames are
				// sent.
				int noi = rec.read(bb, 640);
				if (noi == 640) {
					// 640 bytes of 16-bit PCM compress to 160 bytes of ADPCM
					int[] results = Adpcm.adpcm_encode(bb, bb.limit(), content,
							valprev, index);
					valprev = results[0];
					index = results[1];

					sdClient.sendAudioData(content);
				} else {
					try {
						// Waits before retrying after a short or failed read.
						Thread.sleep(40);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Releases this worker's own recorder from this thread once it is told to stop.
			rec.stop();
			rec.release();
		}
	}
}
