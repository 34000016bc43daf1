/*
 * Fills in MyFaceDetector's detect step with the Google Play services vision FaceDetector. The
 * detector is set to fast mode, with no tracking and only the most prominent face. detect turns
 * that face's position and size into a pixel Rect of the bitmap, or returns null when no face is
 * found.
 */
package com.zenvetec.deformationcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

/**
 * Finds the most prominent face with Google Play services' vision FaceDetector.
 */
public class GoogleFaceDetector extends MyFaceDetector {
    private final FaceDetector mDetector;

    public GoogleFaceDetector(Context context, int facing) {
        super(facing);
        mDetector = new FaceDetector.Builder(context)
                .setTrackingEnabled(false)
                .setProminentFaceOnly(true)
                .setMode(FaceDetector.FAST_MODE)
                .build();
    }

    @Override
    public boolean isOperational() {
        // Passes on the library's own readiness, so callers can tell a detector that cannot run
        // yet from one that sees no face.
        return mDetector.isOperational();
    }

    @Override
    protected Rect detect(Bitmap frame) {
        SparseArray<Face> faces = mDetector.detect(new Frame.Builder().setBitmap(frame).build());
        if (faces.size() == 0) return null;
        // With prominent-face-only mode the first entry is taken. The position is the top-left
        // corner and the casts truncate: x 10.7 with width 50.6 gives left 10 and right 61.
        Face face = faces.valueAt(0);
        PointF p = face.getPosition();
        return new Rect((int) p.x, (int) p.y, (int) (p.x + face.getWidth()), (int) (p.y + face.getHeight()));
    }
}
