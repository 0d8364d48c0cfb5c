// Stand-in for org.webrtc.SurfaceTextureHelper of the native WebRTC Android library (not available
// here). Frames are produced in memory, so there is no texture; only the thread name is kept.
package org.webrtc;

public class SurfaceTextureHelper {
    final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {}
}
