/*
 * Streams a numbered sequence of PNG frames from the app's assets into a bounded in-memory queue
 * on a background AsyncTask, and hands them to the caller one at a time. A constructor or
 * loadSequence sets the name prefix and frame count, prepare starts filling, getFrame takes from
 * the head, and stop or empty discard what is queued. The queue, curIndex and isBuffered are
 * shared between the filling task and the consuming thread. Each frame handed out is recycled on
 * the next getFrame call that returns a bitmap.
 */
package com.ixmelix;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class PngSequence {

    /**
     * Capacity of the frame queue; the loader stalls once this many decoded bitmaps are waiting,
     * which caps memory at fifteen full frames.
     */
    private static final int BUFFER_SIZE = 15;

    private Queue<Bitmap> bitmaps  = new ArrayBlockingQueue<Bitmap>(BUFFER_SIZE);
    private String fileName = "";

    /**
     * Index that loading goes back to after a failed load while the retry flag is set, and in
     * looping mode the index whose arrival records the time used for the loop pause.
     */
    private int startframe = 0;
    private Context context = null;
    private FillQueue queueTask = null;
    /**
     * In looping mode maxFrames is not consulted; the index goes back to startframe only through
     * the failure handling, such as running past the last asset.
     */
    private boolean doLoop = true;

    private int maxFrames = 0;
    /**
     * Bitmap most recently returned by getFrame, kept so it can be recycled when the next one is
     * handed out.
     */
    private Bitmap lastFrame = null;
    /**
     * Next frame index the loader will open; the background task advances it, setLoopSettings
     * resets it, and prepare and loadSequence leave it unchanged.
     */
    private int curIndex = 0;
    /**
     * Set by the loader once the queue reaches BUFFER_SIZE; cleared when getFrame finds the queue
     * empty or a sequence is loaded or prepared.
     */
    private boolean isBuffered = false;

    public PngSequence(Context context, String fileName, int maxFrames) {

        this.context = context;
        this.loadSequence(fileName, maxFrames);
    }

    public PngSequence(Context context, String fileName, int maxFrames, int startFrame) {

        this.startframe = startFrame;
        this.context = context;
        this.loadSequence(fileName, maxFrames);
    }

    public boolean getIsBuffered()
    {
        return  this.isBuffered;
    }

    public void setLoopEnabled(boolean loopAnimation) {

        doLoop = loopAnimation;
    }

    public void setLoopSettings(boolean loopAnimation, int maxFrames) {

        doLoop = loopAnimation;
        this.maxFrames = maxFrames;
        // Restarts loading from frame 0 rather than from startframe.
        this.curIndex = 0;
    }

    public void setContext(Context context) {

        this.context = context;
    }

    /**
     * Only records the sequence; nothing is loaded until prepare starts the background task.
     */
    public void loadSequence(String FileName, int FrameCount) {

        isBuffered = false;

        fileName = FileName;
        maxFrames = FrameCount;
    }

    public int getFrameCount() {

        return maxFrames;
    }

    /**
     * The index argument is ignored, so frames come out strictly in queue order. The previously
     * returned bitmap is recycled here, so a caller must stop drawing it once it asks for the
     * next. An empty queue gives null and marks the sequence as not buffered.
     */
    public Bitmap getFrame(int index) {

        Bitmap bm = null;

        if(bitmaps.isEmpty()) {

            isBuffered = false;
        }
        else
        {
            bm = bitmaps.remove();
            if(bm != null)
            {
                if(lastFrame != null)
                    lastFrame.recycle();

                lastFrame = bm;
            }
        }

        return bm;
    }

    public String getFileName(String fileName, int index) {

        // Appends a six-digit zero-padded index and ".png" to the prefix, e.g. prefix "anim/f" and
        // index 42 give "anim/f000042.png"; the parameter shadows the field.
        return String.format("%s%06d.png", fileName, index);
    }

    /**
     * Recycles every queued bitmap as it is removed, then requests a garbage collection.
     */
    public void empty() {

        if(bitmaps == null) {
            System.gc();
            return;
        }

        if(bitmaps != null) {

            Bitmap bm;
            while(!bitmaps.isEmpty()) {

                bm = bitmaps.remove();
                bm.recycle();
            }
        }

        System.gc();
    }

    public void prepare() {

        // cancel(false) does not interrupt the task; it only sets the flag that doInBackground
        // polls, so the old task may still run briefly while the queue is cleared below.
        if(queueTask != null && queueTask.getStatus() != AsyncTask.Status.FINISHED) {

            queueTask.cancel(false);
            queueTask = null;
        }

        isBuffered = false;
        empty();
        // An AsyncTask instance can execute only once, so each prepare creates a new one, which
        // resumes from the current curIndex.
        queueTask = new FillQueue();
        queueTask.execute((Void) null);
    }

    public void stop() {

        if(queueTask != null && queueTask.getStatus() != AsyncTask.Status.FINISHED) {
            queueTask.cancel(false);
            queueTask = null;
        }
        empty();
    }

    private class FillQueue extends AsyncTask<Void, String, String> {

        protected void onPreExecute() {

            super.onPreExecute();
        }

        /**
         * Loops until cancelled, decoding one asset per pass into the queue. In looping mode,
         * reaching startframe records a timestamp, and at index 1 the loop spins until 2000 ms
         * have passed since it: with startframe 0, frame 0 is reached at time T and frame 1 is not
         * loaded before T + 2000. Without looping, reaching maxFrames ends the task with an empty
         * string.
         */
        @Override
        protected String doInBackground(Void... params) {

            String ret = null;
            Bitmap newBm = null;
            InputStream stream = null;

            long currentmilli = 0;
            Date curDate;

            boolean didRetry = false;
            while (!isCancelled()) {

                if (doLoop) {

                    // wait for 'x' seconds before looping animation
                    if (curIndex == 1) {

                        curDate= new Date();
                        if (curDate.getTime() - currentmilli < 2000 && currentmilli != 0L)  {

                            continue;
                        }

                        currentmilli = 0;
                    }
                    else if (curIndex == startframe) {
                        curDate= new Date();
                        currentmilli = curDate.getTime();
                    }
                } else if(curIndex == maxFrames) {
                    return "";
                }

                try {

                    if(fileName != null) {
                        stream = null;
                        AssetManager am = context.getAssets();
                        // am.open throws when the asset cannot be opened, which lands in the outer
                        // catch and drives the skip-then-restart handling.
                        stream = am.open(getFileName(fileName, curIndex));

                        if(stream != null) {

                            try {
                                newBm = BitmapFactory.decodeStream(stream);

                                stream.close();

                                // The wait loop below holds the queue under capacity before the
                                // next pass, so this offer has room.
                                bitmaps.offer(newBm);

                                // wait while the buffer is full
                                while(bitmaps.size() >= BUFFER_SIZE) {

                                    if(this.isCancelled()) {

                                        stream.close();
                                        stream = null;

                                        newBm.recycle();
                                        newBm = null;

                                        return ret;
                                    }

                                    // The task spins here without sleeping until getFrame frees a
                                    // slot; reaching a full queue is what marks the sequence as
                                    // buffered.
                                    if(isBuffered == false)
                                        isBuffered = true;
                                }

                                // Advanced only after a successful decode, so an OutOfMemoryError
                                // retries the same frame on the next pass.
                                curIndex++;
                            }
                            catch(OutOfMemoryError e) {

                                e.printStackTrace();
                                stream.close();
                                stream = null;
                            }
                        } else {
                            if(!didRetry) {
                                didRetry = true;
                                curIndex++;
                                continue;
                            }

                            didRetry = false;
                            curIndex = startframe;
                        }

                    }

                } catch (Exception e) {

                    // A failure with the flag clear skips one index; a failure with it set
                    // restarts at startframe and clears it. E.g. with frames 0 to 9 present, index
                    // 10 fails and moves to 11, then 11 fails and loading resumes at startframe.
                    if(!didRetry) {
                        didRetry = true;
                        curIndex++;
                        continue;
                    }

                    didRetry = false;
                    curIndex = startframe;
                }
            }

            return ret;
        }

        /**
         * A null result drains and recycles whatever is still queued; the empty string returned at
         * the end of a non-looping run leaves the buffered frames for getFrame.
         */
        protected void onPostExecute(String unused) {

            if(unused == null) {

                Bitmap bm;
                while(!bitmaps.isEmpty()) {
                    bm = bitmaps.remove();
                    bm.recycle();
                }
            }

            super.onPostExecute(unused);
        }
    }
}
