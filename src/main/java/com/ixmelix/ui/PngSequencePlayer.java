/*
 * An ImageView that plays a numbered series of PNG assets at about 30 frames per second.
 * loadSequence creates or empties the shared PngSequence, loads it and shows the first frame
 * decoded straight from assets. start schedules a Timer task that waits until the sequence reports
 * itself buffered, then posts each frame to the main thread through the Handler. stop halts the
 * sequence and the timer and tells the listener; when looping is off, the task ends itself once
 * curFrame reaches pngFrames.
 */
package com.ixmelix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixmelix.PngSequence;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PngSequencePlayer extends ImageView {

    private PngSequence pngSequence = null;
    public String pngFilename = null;
    public int pngFrames = 0;

    private TimerTask task = null;
    private Timer timer = null;
    private int curFrame = 0;

    /**
     * Bound to the main looper so that bitmaps produced by the timer thread are set on the UI
     * thread.
     */
    private Handler handler = null;

    public onVideoListener listener = null;
    private boolean loop = true;

    public interface onVideoListener {
        void onStart();
        void onStop();
    }

    /**
     * The running task reads this flag on every tick, and the next loadSequence passes it to the
     * sequence.
     */
    public void setShouldLoop(boolean shouldLoop) {
        loop = shouldLoop;
    }

    public void setOnVideoListener(onVideoListener objListener) {
        listener = objListener;
    }

    public PngSequencePlayer(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());

        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public PngSequencePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        handler = new Handler(Looper.getMainLooper());

        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public PngSequencePlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        handler = new Handler(Looper.getMainLooper());

        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void loadSequence(String filename, int frames) {
        loadSequence(filename, frames, 0);
    }
    public void loadSequence(String filename, int frames, int startFrame) {

        // A sequence made on an earlier load is emptied and reused, so startFrame reaches
        // PngSequence only through the constructor on the first load.
        if (null != pngSequence) { pngSequence.empty(); }
        else{ pngSequence = new PngSequence(getContext(), filename, frames, startFrame); }

        pngFilename = filename;
        pngFrames = frames;

        pngSequence.loadSequence(filename, frames);
        pngSequence.setContext(getContext());
        pngSequence.setLoopSettings(loop, frames);

        if(pngSequence.getFrameCount() == 0) {
            this.setImageBitmap(null);
        }
        else {

            // Shows frame 0 before playback starts; if the asset cannot be opened (IOException),
            // the image is cleared.
            String firstFile = pngSequence.getFileName(filename, 0);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(getContext().getAssets().open(firstFile));
                this.setImageBitmap(bitmap);
            }
            catch(IOException e) {

                this.setImageBitmap(null);

            }
        }
    }

    /**
     * The start call runs stop again, so the listener gets onStop here.
     */
    public void restart() {

        if(null == pngSequence || pngSequence.getFrameCount() == 0) {
            this.setImageBitmap(null);
        }
        else {

            if(timer != null) { timer.cancel(); timer = null; }

            pngSequence.stop();

            start();
        }
    }

    /**
     * Calls stop first, so onStop fires on each start once a sequence exists, and a new Timer is
     * created with curFrame reset to 0.
     */
    public void start() {

        stop();

        if(null == pngSequence || pngSequence.getFrameCount() == 0) {
            this.setImageBitmap(null);
        }
        else {
            if (timer == null || task == null) {

                curFrame = 0;
                pngSequence.prepare();

                timer = new Timer();
                task = new TimerTask() {
                    @Override
                    public void run() {

                        // Frames are skipped until the sequence is buffered; without looping,
                        // playback stops once curFrame reaches pngFrames.
                        if (curFrame == pngFrames && !loop) {
                            cancel();
                            final TimerTask self = this;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Comparing with self keeps a finished task from stopping a
                                    // newer playback that was started after it.
                                    if (task == self) stop();
                                }
                            });
                            return;
                        }
                        // Returns without advancing curFrame, so playback waits for buffering
                        // instead of skipping frames.
                        if (!pngSequence.getIsBuffered()) return;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Checks buffering again on the main thread, because it may have
                                // changed between posting and running.
                                if (pngSequence.getIsBuffered()) {
                                    Bitmap bm = pngSequence.getFrame(curFrame);
                                    if (bm != null) setImageBitmap(bm);
                                }
                            }
                        });

                        curFrame++;
                    }
                };
                // Integer division gives a 33 ms period, about 30.3 ticks per second at a fixed
                // rate, and the first tick runs at once.
                timer.scheduleAtFixedRate(task, 0, 1000 / 30);
            }
        }
    }

    /**
     * Reports onStop whenever a sequence is loaded, even if nothing was playing.
     */
    public void stop() {

        boolean shouldCallback = false;

        if(null != pngSequence) {
            pngSequence.stop();
            shouldCallback = true;
        }

        if(timer != null) {
            timer.cancel();
            timer = null;
            shouldCallback = true;
        }

        if(null != listener && shouldCallback) {
            listener.onStop();
        }
    }

    public boolean isPlaying() { return (timer != null && pngSequence != null); }
}
