/*
 * Wraps android.hardware.Camera. The Builder records the requested size, facing and rate. start
 * opens a matching camera and feeds each NV21 preview frame through two reused buffers into
 * MyFaceDetector.receiveFrame, and stop releases it. takePicture works only between start and
 * stop: it captures a JPEG, mirrors it for the front camera, scales the preview face rectangle to
 * the photo, deforms that area with DeformerDoc and hands the saved file to ShareActivity.
 */
package com.zenvetec.livecamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.zenvetec.deformationcamera.MyFaceDetector;
import com.zenvetec.deformationcamera.R;
import com.zenvetec.deformationcamera.ShareActivity;
import com.zenvetec.deformationcamera.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs the camera of the chosen facing, hands each NV21 preview frame to the face detector and
 * takes deformed photos. The detector's overlay shows the picture, so the preview goes to a
 * SurfaceTexture that nothing displays.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";
    private final MyFaceDetector mDetector;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * These are requests; start picks the nearest supported size and fps range.
     */
    private float mFps = 30.0f;
    private int mWidth = 640, mHeight = 480;
    private Camera mCamera;
    /**
     * Set by start and read by every preview callback and by takePicture. A later start keeps it
     * unless a supported size is strictly closer to the request.
     */
    private Camera.Size mSize;
    private int mRotation;
    private SurfaceTexture mTexture;

    public static class Builder {
        private final CameraSource mSource;

        public Builder(Context context, MyFaceDetector detector) {
            mSource = new CameraSource(detector);
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mSource.mWidth = width;
            mSource.mHeight = height;
            return this;
        }

        public Builder setFacing(int facing) {
            mSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mSource.mFps = fps;
            return this;
        }

        public CameraSource build() {
            return mSource;
        }
    }

    private CameraSource(MyFaceDetector detector) {
        mDetector = detector;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /**
     * Opens the camera with the preview size nearest the requested one and the fps range
     * nearest the requested rate, and starts its preview.
     */
    void start() throws IOException {
        if (mCamera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Searches from the highest id down and stops at the first camera with the wanted facing;
        // id ends at -1 when none matches.
        int id = Camera.getNumberOfCameras() - 1;
        for (; id >= 0; id--) {
            Camera.getCameraInfo(id, info);
            if (info.facing == mFacing) break;
        }
        if (id < 0) throw new IOException("No camera with facing " + mFacing);
        mRotation = info.orientation;
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        // Nearest means the smallest sum of width and height differences. For a 640x480 request,
        // 640x360 scores 120 and 720x480 scores 80, so 720x480 wins; on a tie the earlier size
        // stays.
        for (Camera.Size s : params.getSupportedPreviewSizes())
            if (mSize == null || Math.abs(s.width - mWidth) + Math.abs(s.height - mHeight)
                    < Math.abs(mSize.width - mWidth) + Math.abs(mSize.height - mHeight)) mSize = s;
        // Fps ranges are in thousandths of a frame per second, so 30.0 becomes 30000. A
        // 15000-30000 range scores 15000, and 30000-30000 scores 0.
        int fps = (int) (mFps * 1000);
        int[] range = null;
        for (int[] r : params.getSupportedPreviewFpsRange())
            if (range == null || Math.abs(r[0] - fps) + Math.abs(r[1] - fps) < Math.abs(range[0] - fps) + Math.abs(range[1] - fps))
                range = r;
        params.setPreviewSize(mSize.width, mSize.height);
        params.setPreviewFpsRange(range[0], range[1]);
        params.setPreviewFormat(ImageFormat.NV21);
        params.setRotation(mRotation);
        camera.setParameters(params);
        // The preview needs a target before startPreview; this texture is never displayed.
        mTexture = new SurfaceTexture(0);
        camera.setPreviewTexture(mTexture);
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The detector converts the bytes into its own bitmap before this returns, which
                // allows the buffer to be handed back to the camera right after.
                mDetector.receiveFrame(data, mSize.width, mSize.height, mRotation);
                camera.addCallbackBuffer(data);
            }
        });
        // An NV21 frame holds width*height luma bytes plus half as many chroma bytes, so 640x480
        // needs 460800 bytes. With two buffers, one can fill while the other is processed.
        camera.addCallbackBuffer(new byte[mSize.width * mSize.height * 3 / 2]);
        camera.addCallbackBuffer(new byte[mSize.width * mSize.height * 3 / 2]);
        camera.startPreview();
        mCamera = camera;
    }

    void stop() {
        if (mCamera == null) return;
        mCamera.stopPreview();
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.release();
        mCamera = null;
        mTexture.release();
    }

    public void release() {
        stop();
    }

    /**
     * Takes a photo, mirrors it like the preview for the front camera, deforms the area faceRect
     * of the preview frame (null: no face) with the template at full size, saves it and opens
     * ShareActivity on it.
     */
    public void takePicture(final Activity activity, final Rect faceRect, final int[] repers, final int wM, final int hM) {
        if (mCamera == null) return;
        // This is the upright width the detector saw: with the sensor at 90 or 270 degrees, a
        // 640x480 preview is 480 wide.
        final int frameWidth = mRotation % 180 == 0 ? mSize.width : mSize.height;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The camera stops its preview to take a picture, so it is restarted here to keep
                // frames flowing.
                camera.startPreview();
                Bitmap photo = Utils.decodeByteArray(data, 0, data.length);
                if (photo == null) return;
                if (mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Matrix mirror = new Matrix();
                    mirror.preScale(-1, 1);
                    photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mirror, false);
                }
                Bitmap result = photo;
                if (faceRect != null) {
                    // scale maps preview coordinates to photo coordinates, and resoDiv is that
                    // scale rounded, at least 1. A 960-wide photo over a 480-wide preview gives 2
                    // for both.
                    float scale = (float) photo.getWidth() / frameWidth;
                    int resoDiv = Math.max(1, Math.round(scale));
                    // The map holds a header of grid width, grid height and step, followed by the
                    // node displacements. The step is the face width in photo pixels over resoDiv
                    // and over the grid intervals: a face 200 wide with scale 2, resoDiv 2 and wM
                    // 11 gives 20.
                    int[] map = new int[repers.length + 3];
                    map[0] = wM;
                    map[1] = hM;
                    map[2] = Math.round(faceRect.width() * scale / resoDiv / (wM - 1));
                    System.arraycopy(repers, 0, map, 3, repers.length);
                    result = photo.copy(Bitmap.Config.ARGB_8888, true);
                    DeformerDoc.calcImgFullSize(photo, result, map, Math.round(faceRect.left * scale),
                            Math.round(faceRect.top * scale), resoDiv, new int[4]);
                }
                // Every photo goes to the same cache name, replacing the previous one.
                File file = new File(activity.getExternalCacheDir(), "photo.jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    result.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot save the photo", e);
                    Toast.makeText(activity, R.string.cantsdcard, Toast.LENGTH_LONG).show();
                    return;
                }
                activity.startActivity(new Intent(activity, ShareActivity.class).putExtra("IMAGE", file.getPath()));
            }
        });
    }
}
