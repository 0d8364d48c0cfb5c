// Stand-in for org.webrtc.SoftwareVideoEncoderFactory of the native WebRTC Android library (not
// available here). It names VP8 but has no encoder to create.
package org.webrtc;

import java.util.Collections;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {new VideoCodecInfo("VP8", Collections.emptyMap())};
    }
}
