// Stand-in for org.webrtc.DataChannel of the native WebRTC Android library (not available here).
// Only a parameter type of PeerConnection.Observer; no data channel is ever opened.
package org.webrtc;

public class DataChannel {}
