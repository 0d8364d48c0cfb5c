// Stand-in for org.webrtc.CapturerObserver of the native WebRTC Android library (not available here).
package org.webrtc;

/** Receives a capturer's start/stop events and its frames. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    /** The frame stays owned by the caller; keep it only after retain(). */
    void onFrameCaptured(VideoFrame frame);
}
