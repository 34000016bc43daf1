package com.zenvetec.deformationcamera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: permissions, mounted storage, a back camera (sensor turned
 * 90 degrees) and a front one (270), and NV21 frames handed to the open camera.
 */
public class Device {
    public static void setUp(String... permissions) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The camera that MainActivity's camera source has open, or null. */
    public static Camera camera(MainActivity activity) {
        Object source = ReflectionHelpers.getField(activity, "mCameraSource");
        return source == null ? null : (Camera) ReflectionHelpers.getField(source, "mCamera");
    }

    public static void sendFrame(MainActivity activity, Bitmap picture) {
        shadowOf(camera(activity)).invokePreviewCallback(nv21(picture));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the first start's preset icons and the gallery built from them. */
    public static void waitForPresets(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 400 && !activity.presetBtnsInited; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A picture (even width and height) as an NV21 frame, full-range BT.601. */
    public static byte[] nv21(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] argb = new int[w * h];
        picture.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = (argb[i] >> 16) & 255, g = (argb[i] >> 8) & 255, b = argb[i] & 255;
            frame[i] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
            int x = i % w, y = i / w;
            if (x % 2 == 0 && y % 2 == 0) {
                int uv = w * h + y / 2 * w + x;
                frame[uv] = (byte) Math.max(0, Math.min(255, Math.round(0.5 * r - 0.419 * g - 0.081 * b + 128)));
                frame[uv + 1] = (byte) Math.max(0, Math.min(255, Math.round(-0.169 * r - 0.331 * g + 0.5 * b + 128)));
            }
        }
        return frame;
    }
}
