// Stand-in for org.webrtc.VideoTrack of the native WebRTC Android library (not available here).
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A track fed by a {@link VideoSource}; hands every frame to each of its sinks. */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        source.tracks.add(this);
    }

    /** Adding a sink that is already attached has no effect. */
    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }

    @Override
    public void dispose() {
        source.tracks.remove(this);
        sinks.clear();
    }
}
