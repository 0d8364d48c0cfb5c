// Stand-in for org.webrtc.RtpSender of the native WebRTC Android library (not available here).
package org.webrtc;

import java.util.Collections;
import java.util.List;

/** The track a transceiver sends and the stream ids it is announced under (a=msid). */
public class RtpSender {
    volatile MediaStreamTrack track;
    volatile List<String> streams = Collections.emptyList();

    RtpSender() {}

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public void setStreams(List<String> streamIds) {
        streams = streamIds;
    }
}
