// Stand-in for org.webrtc.CameraEnumerationAndroid of the native WebRTC Android library (not available here).
package org.webrtc;

public class CameraEnumerationAndroid {
    /** One capture size a camera supports. */
    public static class CaptureFormat {
        public final int width;
        public final int height;

        public CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
