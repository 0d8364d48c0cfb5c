// Stand-in for org.webrtc.VideoDecoderFactory of the native WebRTC Android library (not available
// here). Send-only peers decode nothing, so it has no members.
package org.webrtc;

public interface VideoDecoderFactory {}
