// Stand-in for org.webrtc.VideoEncoder of the native WebRTC Android library (not available here).
// No encoder exists without the native library, so nothing implements it.
package org.webrtc;

public interface VideoEncoder {}
