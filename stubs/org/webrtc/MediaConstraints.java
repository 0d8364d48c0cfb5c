// Stand-in for org.webrtc.MediaConstraints of the native WebRTC Android library (not available
// here). No constraint is read, so it holds none.
package org.webrtc;

public class MediaConstraints {}
