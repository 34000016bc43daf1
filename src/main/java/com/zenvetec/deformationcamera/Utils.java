/*
 * Static helpers for images and file sharing: decodeByteArray turns JPEG bytes into an upright
 * Bitmap using the EXIF orientation tag, and getUriForFile builds a URI that another app can open
 * for a file.
 */
package com.zenvetec.deformationcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class Utils {
    // Decodes a JPEG and rotates it according to its EXIF orientation.
    public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        float rotation = 0.0f;
        ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
        try
        {
            // Only the three pure rotations are mapped; flips, transposes, a missing tag or
            // unreadable EXIF leave rotation at 0.
            ExifInterface origFile = new ExifInterface(bais);
            int orientation = origFile.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if(orientation== ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
            else if(orientation== ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
            else if(orientation== ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
        } catch(IOException e) {e.printStackTrace(); }

        Bitmap photo = BitmapFactory.decodeByteArray(data, offset, length);
        // Unrotated images are returned as decoded, which is null if the bytes don't decode.
        if(rotation==0.0f) return photo;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation, 0, 0);
            // Rotating by 90 with createBitmap gives a new bitmap with width and height swapped,
            // e.g. 4000x3000 becomes 3000x4000; on any exception or out-of-memory error the
            // unrotated photo is returned.
            Bitmap rotatedPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            photo.recycle();
            photo = rotatedPhoto;
        }
        catch(Exception e) {}
        catch(OutOfMemoryError e) {}

        return photo;

    }

    public static Uri getUriForFile(Activity activity, File file) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Android 6.0 and later use FileProvider with the authority package name plus
            // .fileprovider; older versions get a plain file URI.
            return FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    static boolean useHuawei(Activity act) {
        return false;

    }
}
