// Stand-in for org.webrtc.VideoSink of the native WebRTC Android library (not available here).
package org.webrtc;

/** Receives the frames of a {@link VideoTrack}. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
