// Stand-in for org.webrtc.DefaultVideoEncoderFactory of the native WebRTC Android library (not
// available here). It names VP8 and H.264 (constrained baseline) but has no encoder to create.
package org.webrtc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {}

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        Map<String, String> h264 = new LinkedHashMap<>();
        h264.put("level-asymmetry-allowed", "1");
        h264.put("packetization-mode", "1");
        h264.put("profile-level-id", "42e01f");
        return new VideoCodecInfo[] {
            new VideoCodecInfo("VP8", Collections.emptyMap()), new VideoCodecInfo("H264", h264)
        };
    }
}
