// Stand-in for org.webrtc.VideoEncoderFactory of the native WebRTC Android library (not available here).
package org.webrtc;

public interface VideoEncoderFactory {
    /** An encoder for the codec, or null if there is none. */
    VideoEncoder createEncoder(VideoCodecInfo info);

    /** The codecs this factory can encode; a PeerConnection offers and answers with these. */
    VideoCodecInfo[] getSupportedCodecs();
}
