package com.zenvetec.livecamera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Holds the GraphicOverlay, which shows the camera's picture, and starts and stops the camera.
 */
public class CameraSourcePreview extends FrameLayout {
    private CameraSource mCameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mCameraSource = cameraSource;
        cameraSource.start();
    }

    public void stop() {
        if (mCameraSource != null) mCameraSource.stop();
    }
}
