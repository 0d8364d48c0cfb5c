// Stand-in for org.webrtc.MediaStream of the native WebRTC Android library (not available here).
// Only a parameter type of PeerConnection.Observer; no stream is ever received.
package org.webrtc;

public class MediaStream {}
