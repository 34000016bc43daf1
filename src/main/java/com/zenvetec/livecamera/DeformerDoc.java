/*
 * Declares Java entry points into a native library that is loaded once, when the class is first
 * initialized. All five methods take Bitmap arguments and return an int, and their work is done
 * entirely in native code.
 */
package com.zenvetec.livecamera;

import android.graphics.Bitmap;

public class DeformerDoc {

    static {
        // If the library cannot be found, this throws UnsatisfiedLinkError and the class fails to
        // initialize, so none of its methods can be called.
        System.loadLibrary("deformationcamera2");
    }

    public static native int processRectInterpolate(
                             Bitmap in_bitmap, Bitmap out_bitmap,
                             int x_start, int y_start, int x_fin, int y_fin,
                             int[] coor, int br_strength, int br_size );

    public static native int processRectNoInterpolate(
            Bitmap in_bitmap, Bitmap out_bitmap,
            int x_start, int y_start, int x_fin, int y_fin,
            int[] coor, int br_strength, int br_size );

    public static native int calcImgFullSize(
            Bitmap in_bitmap, Bitmap out_bitmap,
            int[] coor, int x_start, int y_start, int reso_div, int[] ret_coord );

    public static native int effectHandDraw(Bitmap in_bitmap, Bitmap out_bitmap, int reso_div);

    public static native int n21ToBitmap(byte[] yuv, Bitmap bitmap, Bitmap tmpBitmap, boolean changeXY, int flip);

}
