// Stand-in for org.webrtc.PeerConnectionFactory of the native WebRTC Android library (not available here).
package org.webrtc;

import android.content.Context;
import java.util.Arrays;

/** Makes video sources, tracks and peer connections. */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /** Nothing native to load. */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private VideoEncoderFactory encoderFactory;

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            encoderFactory = factory;
            return this;
        }

        /**
         * The decoder factory is ignored in this stub, unlike WebRTC, which keeps it for decoding
         * received video.
         */
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(encoderFactory != null ? encoderFactory : new SoftwareVideoEncoderFactory());
        }
    }

    private final VideoEncoderFactory encoderFactory;

    private PeerConnectionFactory(VideoEncoderFactory encoderFactory) {
        this.encoderFactory = encoderFactory;
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    /** A peer connection that negotiates with the encoder factory's codecs. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(Arrays.asList(encoderFactory.getSupportedCodecs()), observer);
    }

    /**
     * Does nothing in this stub, unlike WebRTC, which frees the native factory here.
     */
    public void dispose() {}
}
