/*
 * Groups callback interfaces through which camera code reports audio, video and talk toggles,
 * connect and disconnect events by id, and received audio frames and decoded images.
 */
package com.ixmelix.camera;

import android.graphics.Bitmap;

import com.ixmelix.camera.video.AVDataClass;

public class CameraListeners {
    public interface OnAVOperationChangeListener {
        void onAudioEnabled(boolean enabled);
        void onVideoEnabled(boolean enabled);
        void onTalkEnabled(boolean enabled);
    }

    public interface OnConnectionListener {
        void onConnection(int id);
        void onDisconnect(int id);
    }

    public interface OnReceiveListener {
        void onAudio(AVDataClass.AUDIO audio);
        void onImage(Bitmap image);
    }
}
