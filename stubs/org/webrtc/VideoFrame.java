// Stand-in for org.webrtc.VideoFrame of the native WebRTC Android library (not available here).
package org.webrtc;

import java.nio.ByteBuffer;

/** A video frame: a ref-counted pixel buffer, its rotation in degrees and a timestamp. */
public class VideoFrame {
    /** Ref-counted pixel data. */
    public interface Buffer {
        int getWidth();
        int getHeight();
        /** An I420 view of this buffer that the caller must release. */
        I420Buffer toI420();
        void retain();
        void release();
        /** A new buffer holding the crop rectangle scaled to scaleWidth×scaleHeight. */
        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    /** Planar YUV 4:2:0. Every getData* call returns a fresh view starting at the plane's first byte. */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();
        ByteBuffer getDataU();
        ByteBuffer getDataV();
        int getStrideY();
        int getStrideU();
        int getStrideV();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    /** Takes over the caller's reference to buffer. */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() { return buffer; }
    public int getRotation() { return rotation; }
    public long getTimestampNs() { return timestampNs; }
    public void retain() { buffer.retain(); }
    public void release() { buffer.release(); }
}
