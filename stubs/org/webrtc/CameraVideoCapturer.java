// Stand-in for org.webrtc.CameraVideoCapturer (with the VideoCapturer members) of the native
// WebRTC Android library (not available here).
package org.webrtc;

import android.content.Context;

/** A camera that delivers frames to a {@link CapturerObserver}. */
public interface CameraVideoCapturer {
    /** Camera event callbacks (no events are reported by this stand-in). */
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver);
    void startCapture(int width, int height, int framerate);
    void stopCapture();
    void dispose();
    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
