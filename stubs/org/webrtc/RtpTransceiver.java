// Stand-in for org.webrtc.RtpTransceiver of the native WebRTC Android library (not available here).
package org.webrtc;

import java.util.Collections;
import java.util.List;

/** One m-line of a peer connection: its media type, mid, direction and sender. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = streamIds != null ? streamIds : Collections.emptyList();
        }
    }

    final MediaStreamTrack.MediaType mediaType;
    final String mid;
    volatile RtpTransceiverDirection direction;
    final RtpSender sender = new RtpSender();

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, String mid, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.mid = mid;
        this.direction = direction;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpSender getSender() {
        return sender;
    }

    /**
     * This stub always returns true, unlike WebRTC, where a direction change can fail.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }
}
