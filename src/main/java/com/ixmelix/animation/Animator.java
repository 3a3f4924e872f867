/*
 * Produces a float that steps from a start value to an end value over a duration on a Timer
 * thread, and delivers each step to a listener on the main thread through a Handler. init derives
 * the step size and the pause from the duration and frame rate. start replaces any running task,
 * and stop cancels it.
 */
package com.ixmelix.animation;

import android.graphics.Interpolator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class Animator {

	private Timer mTimer;
	private volatile TimerTask mTimerTask;

	Handler.Callback handleCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean result = true;
			
			if( msg.what == 1 ) {
				if( animatorListener != null ){
					AnimatorValues values = (AnimatorValues)msg.obj;
					animatorListener.updateAnimationValue(values, tag);
				}
			}
			else {
				result = false;
			}

			return result;
		}
	};
	private Handler mHandler = null;

	public int tag = 0;
	
	private int mDuration = 1500;
	private float mStartValue = 0.0f;
	private float mEndValue = 1.0f;

	private float mCurrentValue = 0.0f;
	private float mDelta = 0.1f;
	private float mFrameRate = 240f;
	private long mPause = 5;

	private Interpolator interpolator = null;

	public static class AnimatorValues {
		public int iValue;
		public float fValue;
		public AnimatorValues(float f, int i) {
			fValue = f;
			iValue = i;
		}
	}

	public static interface AnimatorValueUpdateListener {
		void updateAnimationValue( AnimatorValues values, int tag );
	}

	private AnimatorValueUpdateListener animatorListener = null;

	public Animator (int msDuration) {
		mDuration = msDuration;
		init();
	}

	public Animator (int msDuration, int startValue, int endValue) {
		mStartValue = startValue;
		mEndValue = endValue;
		mDuration = msDuration;
		init();
	}

	public void setAnimatorListener(AnimatorValueUpdateListener listener) {
		animatorListener = listener;
	}

	public void setInterpolator(Interpolator value) {
		interpolator = value;
	}

	private void init() {
		// With the default 240 frames per second and 1500 ms, keyFrames is 360. That makes mDelta
		// 1/360 for a run from 0 to 1, and mPause 4 ms.
		int keyFrames = (int)(mDuration * mFrameRate / 1000f);
		mDelta = (mEndValue - mStartValue)/keyFrames;
		mPause = 1000L / (long)mFrameRate;

		mHandler = new Handler( Looper.getMainLooper(), handleCallback );
	}

	public void start() {
		stop();
		mCurrentValue = mStartValue;

		mTimerTask = new TimerTask(){
			@Override
			public void run() {
				// The loop ends once the end value is reached, or when stop or a new start
				// replaces mTimerTask. The field is volatile, so this thread sees that change.
				do {
					mCurrentValue += mDelta;
					// Clamping makes the last step land exactly on mEndValue, which also ends the
					// loop.
					if (mCurrentValue > mEndValue) mCurrentValue = mEndValue;
					if (mCurrentValue < mStartValue) mCurrentValue = mStartValue;
					
					Message m = Message.obtain();
					m.what = 1;
					m.obj = new AnimatorValues(mCurrentValue, (int)mCurrentValue);
					
					// Drops any step the main thread has not yet handled, so the listener sees
					// only the newest value.
					mHandler.removeMessages(1);
					mHandler.sendMessage(m);
					try {
						Thread.sleep(mPause);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				while (mCurrentValue < mEndValue && mTimerTask == this);
			}};

			mTimer = new Timer();
			mTimer.schedule(mTimerTask, 0);
	}

	public void stop() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if (mTimer != null) {
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}
	}
}
