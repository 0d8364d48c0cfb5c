// Stand-in for org.webrtc.VideoSource of the native WebRTC Android library (not available here).
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Fans each captured frame out, synchronously, to every {@link VideoTrack} made from it. */
public class VideoSource {
    final Set<VideoTrack> tracks = new CopyOnWriteArraySet<>();

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        tracks.clear();
    }
}
