// Stand-in for org.webrtc.Camera2Enumerator of the native WebRTC Android library (not available here).
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lists the cameras of {@link CameraManager}, with the facing their characteristics report. */
public class Camera2Enumerator {
    private final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    private CameraManager manager() {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return manager().getCameraIdList();
        } catch (Exception ignored) {}
        return new String[0];
    }

    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == CameraMetadata.LENS_FACING_FRONT;
    }

    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == CameraMetadata.LENS_FACING_BACK;
    }

    private int facing(String deviceName) {
        try {
            Integer f = manager().getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            if (f != null) return f;
        } catch (Exception ignored) {}
        return CameraMetadata.LENS_FACING_EXTERNAL;
    }

    /** The camera's output sizes, or 640×480, 1280×720 and 1920×1080 if it reports none. */
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        try {
            Size[] sizes = manager().getCameraCharacteristics(deviceName)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
            for (Size s : sizes) formats.add(new CameraEnumerationAndroid.CaptureFormat(s.getWidth(), s.getHeight()));
        } catch (Exception ignored) {}
        // The three fixed sizes are this stub's own fallback; the library's enumerator adds no
        // default sizes and returns an empty list when the camera reports none or the lookup
        // fails.
        if (formats.isEmpty()) {
            for (int[] s : Arrays.asList(new int[] {640, 480}, new int[] {1280, 720}, new int[] {1920, 1080}))
                formats.add(new CameraEnumerationAndroid.CaptureFormat(s[0], s[1]));
        }
        return formats;
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(context, deviceName, eventsHandler);
    }
}
