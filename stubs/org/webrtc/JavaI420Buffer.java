// Stand-in for org.webrtc.JavaI420Buffer of the native WebRTC Android library (not available here).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** An I420 buffer held in three direct ByteBuffers (strideY = width, chroma stride = (width+1)/2). */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final int strideUV;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        this.strideUV = (width + 1) / 2;
        this.dataY = ByteBuffer.allocateDirect(width * height);
        this.dataU = ByteBuffer.allocateDirect(strideUV * ((height + 1) / 2));
        this.dataV = ByteBuffer.allocateDirect(strideUV * ((height + 1) / 2));
    }

    /** A new zero-filled buffer with one reference. */
    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return strideUV; }
    @Override public int getStrideV() { return strideUV; }

    @Override public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override public void retain() {
        if (refCount.incrementAndGet() < 2) throw new IllegalStateException("retain() on a released buffer");
    }

    @Override public void release() {
        // Reaching zero frees nothing here; at that point the library's buffer runs its release
        // callback.
        if (refCount.decrementAndGet() < 0) throw new IllegalStateException("release() on a released buffer");
    }

    /** Nearest-neighbour crop and scale of all three planes into a new buffer. */
    @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                                    int scaleWidth, int scaleHeight) {
        // This always copies into a new buffer, whereas the library wraps the cropped planes
        // without copying when the crop size equals the scale size, and otherwise scales with
        // libyuv filtering.
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(dataY, width, cropX, cropY, cropWidth, cropHeight, out.dataY, out.width, scaleWidth, scaleHeight);
        int cw = (cropWidth + 1) / 2, ch = (cropHeight + 1) / 2, sw = (scaleWidth + 1) / 2, sh = (scaleHeight + 1) / 2;
        scalePlane(dataU, strideUV, cropX / 2, cropY / 2, cw, ch, out.dataU, out.strideUV, sw, sh);
        scalePlane(dataV, strideUV, cropX / 2, cropY / 2, cw, ch, out.dataV, out.strideUV, sw, sh);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h,
                                   ByteBuffer dst, int dstStride, int dw, int dh) {
        for (int r = 0; r < dh; r++) {
            int srcRow = (y0 + r * h / dh) * srcStride + x0;
            for (int c = 0; c < dw; c++) dst.put(r * dstStride + c, src.get(srcRow + c * w / dw));
        }
    }
}
