// Stand-in for org.webrtc.Camera2Capturer of the native WebRTC Android library (not available here).
// It opens no camera: it synthesises the frames, or plays the scene a .y4m file shows.
package org.webrtc;

import android.content.Context;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A capturer whose "camera" is a test pattern: a block texture (seeded by the camera name) that
 * drifts 2 px to the left per frame, grey chroma, delivered as I420 at the requested
 * width×height×fps on its own thread. While the system property {@code org.webrtc.camera.<name>}
 * names a YUV4MPEG2 (4:2:0) file, the camera sees that file instead: its frames, in a loop, at
 * the file's size.
 */
public class Camera2Capturer implements CameraVideoCapturer {
    private final Context context;
    private volatile String cameraName;
    private CapturerObserver observer;
    private String threadName = "camera2-capturer";
    private ScheduledExecutorService thread;
    private int width;
    private int height;
    private long frameCount;
    private String scenePath;
    private int sceneWidth;
    private int sceneHeight;
    private List<byte[]> sceneFrames;

    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.context = context;
        this.cameraName = cameraName;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        observer = capturerObserver;
        if (surfaceTextureHelper != null) threadName = surfaceTextureHelper.threadName;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (observer == null) throw new IllegalStateException("capturer not initialized");
        if (thread != null) return;
        this.width = width;
        this.height = height;
        thread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, threadName));
        observer.onCapturerStarted(true);
        thread.scheduleAtFixedRate(this::captureFrame, 0, 1_000_000L / Math.max(1, framerate), TimeUnit.MICROSECONDS);
    }

    @Override
    public void stopCapture() {
        ScheduledExecutorService t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        if (t == null) return;
        t.shutdownNow();
        try {
            t.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        observer.onCapturerStopped();
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        Camera2Enumerator enumerator = new Camera2Enumerator(context);
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("unknown camera: " + cameraName);
            return;
        }
        this.cameraName = cameraName;
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
    }

    private void captureFrame() {
        String scene = System.getProperty("org.webrtc.camera." + cameraName);
        if (scene != null) {
            deliver(sceneFrame(scene));
            return;
        }
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = buffer.getDataY();
        int seed = cameraName.hashCode();
        long shift = frameCount++ * 2;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y.put(row * buffer.getStrideY() + col, texel((int) ((col + shift) >> 3), row >> 3, seed));
            }
        }
        ByteBuffer u = buffer.getDataU();
        ByteBuffer v = buffer.getDataV();
        while (u.hasRemaining()) u.put((byte) 128);
        while (v.hasRemaining()) v.put((byte) 128);
        deliver(buffer);
    }

    private void deliver(JavaI420Buffer buffer) {
        VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
        try {
            observer.onFrameCaptured(frame);
        } finally {
            frame.release();
        }
    }

    /** The next frame of the scene file (read again when another file is named). */
    private JavaI420Buffer sceneFrame(String path) {
        if (!path.equals(scenePath)) {
            try {
                byte[] file = Files.readAllBytes(Paths.get(path));
                int eol = indexOf(file, 0);
                int w = 0, h = 0;
                for (String token : new String(file, 0, eol, StandardCharsets.US_ASCII).split(" ")) {
                    if (token.startsWith("W")) w = Integer.parseInt(token.substring(1));
                    if (token.startsWith("H")) h = Integer.parseInt(token.substring(1));
                }
                int size = w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
                List<byte[]> frames = new ArrayList<>();
                for (int at = eol + 1; at < file.length; ) {
                    int data = indexOf(file, at) + 1;
                    if (data + size > file.length) break;
                    frames.add(Arrays.copyOfRange(file, data, data + size));
                    at = data + size;
                }
                if (frames.isEmpty()) throw new IOException("no frame in " + path);
                sceneWidth = w;
                sceneHeight = h;
                sceneFrames = frames;
                scenePath = path;
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("camera " + cameraName + ": bad scene file " + path, e);
            }
        }
        byte[] src = sceneFrames.get((int) (frameCount++ % sceneFrames.size()));
        JavaI420Buffer buffer = JavaI420Buffer.allocate(sceneWidth, sceneHeight);
        int ySize = sceneWidth * sceneHeight, cSize = (src.length - ySize) / 2;
        buffer.getDataY().put(src, 0, ySize);
        buffer.getDataU().put(src, ySize, cSize);
        buffer.getDataV().put(src, ySize + cSize, cSize);
        return buffer;
    }

    private static int indexOf(byte[] data, int from) {
        for (int i = from; i < data.length; i++) if (data[i] == '\n') return i;
        return data.length;
    }

    /** Luma of the 8×8 block (x, y): a hash, so every block differs from its neighbours. */
    private static byte texel(int x, int y, int seed) {
        int h = x * 73856093 ^ y * 19349663 ^ seed;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return (byte) h;
    }
}
