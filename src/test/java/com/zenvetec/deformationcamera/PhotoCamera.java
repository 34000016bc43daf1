package com.zenvetec.deformationcamera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, with a photo: takePicture hands the JPEG in jpeg to the callback.
 */
@Implements(Camera.class)
public class PhotoCamera extends ShadowCamera {
    static byte[] jpeg = new byte[0];
    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
        jpegCallback.onPictureTaken(jpeg, camera);
    }
}
