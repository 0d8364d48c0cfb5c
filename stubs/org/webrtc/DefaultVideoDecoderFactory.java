// Stand-in for org.webrtc.DefaultVideoDecoderFactory of the native WebRTC Android library (not available here).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
