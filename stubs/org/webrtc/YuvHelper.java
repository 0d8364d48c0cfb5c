// Stand-in for org.webrtc.YuvHelper of the native WebRTC Android library (not available here).
package org.webrtc;

import java.nio.ByteBuffer;

/** I420 plane operations. */
public class YuvHelper {
    /** Rotates an I420 image clockwise by 0, 90, 180 or 270 degrees into the destination planes. */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY,
                                  ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                  int srcWidth, int srcHeight, int rotationMode) {
        int cw = (srcWidth + 1) / 2, ch = (srcHeight + 1) / 2;
        rotatePlane(srcY, srcStrideY, dstY, dstStrideY, srcWidth, srcHeight, rotationMode);
        rotatePlane(srcU, srcStrideU, dstU, dstStrideU, cw, ch, rotationMode);
        rotatePlane(srcV, srcStrideV, dstV, dstStrideV, cw, ch, rotationMode);
    }

    private static void rotatePlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride,
                                    int w, int h, int rotation) {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270)
            throw new IllegalArgumentException("rotation must be 0, 90, 180 or 270: " + rotation);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int d;
                if (rotation == 0) d = y * dstStride + x;
                else if (rotation == 90) d = x * dstStride + (h - 1 - y);
                else if (rotation == 180) d = (h - 1 - y) * dstStride + (w - 1 - x);
                else d = (w - 1 - x) * dstStride + y;
                dst.put(d, src.get(y * srcStride + x));
            }
        }
    }
}
