// Stand-in for org.webrtc.VideoCodecInfo of the native WebRTC Android library (not available here).
package org.webrtc;

import java.util.Map;
import java.util.Objects;

/** A codec name (e.g. "VP8", "H264") and its SDP format parameters. */
public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VideoCodecInfo)) return false;
        VideoCodecInfo o = (VideoCodecInfo) other;
        return name.equalsIgnoreCase(o.name) && params.equals(o.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name.toUpperCase(), params);
    }
}
