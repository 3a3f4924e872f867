package com.ixmelix.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera's picture: a SurfaceView that draws the last bitmap it was given, scaled to fill it,
 * whenever its surface exists. A client that draws into the surface itself sets a callback with
 * setCallback: the surface's callbacks are passed on to it and no bitmap is drawn meanwhile.
 */
public class ISurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder.Callback callback = null;
	private Bitmap bitmapImage = null;
	private boolean surfaceReady = false;

	public ISurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setCallback(SurfaceHolder.Callback callback) {
		this.callback = callback;
	}

	/**
	 * True while the surface exists, so it can be drawn into.
	 */
	public boolean canDraw() {
		return surfaceReady;
	}

	public Bitmap getBitmapImage() {
		return bitmapImage;
	}

	/**
	 * Keeps the bitmap and draws it when the surface exists; null clears the picture.
	 */
	public void setBitmapImage(Bitmap bitmap) {
		bitmapImage = bitmap;
		drawImage();
	}

	private void drawImage() {
		// While a client callback is set, the client owns the surface. Before the surface exists
		// the bitmap is only kept, then drawn on surfaceChanged.
		if (!canDraw() || callback != null) {
			return;
		}
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		// lockCanvas can return null, for instance when the surface is going away.
		if (canvas == null) {
			return;
		}
		try {
			// Black first, so a null bitmap leaves a black picture.
			canvas.drawColor(Color.BLACK);
			if (bitmapImage != null) {
				// Scaled to the whole canvas; the aspect ratio is not kept.
				canvas.drawBitmap(bitmapImage, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			}
		} finally {
			// The unlock is in finally so that a failed draw cannot leave the surface locked.
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (callback != null) {
			callback.surfaceCreated(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (callback != null) {
			callback.surfaceChanged(holder, format, width, height);
		}
		// Android calls surfaceChanged at least once after surfaceCreated, so the kept bitmap
		// appears once the size is known.
		drawImage();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first so that drawImage stops before the surface is gone.
		surfaceReady = false;
		if (callback != null) {
			callback.surfaceDestroyed(holder);
		}
	}
}
