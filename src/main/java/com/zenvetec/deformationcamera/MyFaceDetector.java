package com.zenvetec.deformationcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;

import com.zenvetec.livecamera.DeformerDoc;

/**
 * Turns each preview frame into an upright picture, finds the face in it through the subclass,
 * hands the face to the Processor and deforms it with a template.
 * A template is a grid of wM x hM nodes; repers holds the displacement (dx, dy) of each node, and
 * mpX, mpY (the face centre) and dist (the face width), all in hundredths of a grid step.
 */
public abstract class MyFaceDetector {
    public interface Processor {
        void receiveDetections(Rect r);
    }

    private final int mFacing;
    private Processor mProcessor;
    private Bitmap mRaw, mFrame, mOut;
    private Bitmap mResult;
    private Rect mMaskRect;

    MyFaceDetector(int facing) {
        mFacing = facing;
    }

    public void setProcessor(Processor processor) {
        mProcessor = processor;
    }

    public abstract boolean isOperational();

    /**
     * Returns the face rectangle in the frame, or null when there is none.
     */
    protected abstract Rect detect(Bitmap frame);

    /**
     * rotation is the camera's orientation: the frame is turned clockwise by it, then mirrored
     * for the front camera, as the user sees the preview.
     */
    public void receiveFrame(byte[] nv21, int width, int height, int rotation) {
        boolean changeXY = rotation % 180 != 0;
        int flip = (rotation >= 180 ? 3 : 0) ^ (mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0);
        if (mRaw == null || mRaw.getWidth() != width || mRaw.getHeight() != height) {
            mRaw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mFrame = changeXY ? Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888)
                    : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        DeformerDoc.n21ToBitmap(nv21, mFrame, mRaw, changeXY, flip);
        mResult = mFrame;
        Rect face = detect(mFrame);
        if (mProcessor != null) mProcessor.receiveDetections(face);
    }

    /**
     * The picture to show: the newest frame, deformed when a face was deformed in it.
     */
    public Bitmap getFrame() {
        return mResult;
    }

    /**
     * Deforms the face r of the current frame with the template, or with the running
     * AnimatedTemplate at its strength. Without a face or a template the frame stays as it is.
     */
    public void deform(Activity activity, Rect r, Templates.Template template) {
        int strength = 100;
        if (AnimatedTemplate.getInstance().isRun()) {
            template = AnimatedTemplate.getInstance().getTemplate();
            strength = AnimatedTemplate.getInstance().getStrength();
        }
        mMaskRect = null;
        mResult = mFrame;
        if (mFrame == null || r == null || r.isEmpty() || template == null) return;
        int step = Math.max(1, r.width() * 100 / template.dist);
        int x = r.centerX() - template.mpX * step / 100;
        int y = r.centerY() - template.mpY * step / 100;
        Rect mask = new Rect(x, y, x + (template.wM - 1) * step, y + (template.hM - 1) * step);
        if (mOut == null || mOut.getWidth() != mFrame.getWidth() || mOut.getHeight() != mFrame.getHeight())
            mOut = Bitmap.createBitmap(mFrame.getWidth(), mFrame.getHeight(), Bitmap.Config.ARGB_8888);
        DeformerDoc.processRectNoInterpolate(mFrame, mOut, mask.left, mask.top, mask.right, mask.bottom,
                template.repers, strength, step);
        mMaskRect = mask;
        mResult = mOut;
    }

    /**
     * The area of the frame that the template covers on the last deformed face, or null.
     */
    public Rect getScaledFaceRect() {
        return mMaskRect;
    }

    /**
     * Deforms the whole picture in into out: the template's grid is centred on it and covers it.
     */
    public static void deformImg(Bitmap in, Bitmap out, int[] repers, int wM, int hM) {
        int w = in.getWidth(), h = in.getHeight();
        int step = Math.max(1, Math.max((w + wM - 2) / (wM - 1), (h + hM - 2) / (hM - 1)));
        int x = (w - (wM - 1) * step) / 2, y = (h - (hM - 1) * step) / 2;
        DeformerDoc.processRectInterpolate(in, out, x, y, x + (wM - 1) * step, y + (hM - 1) * step, repers, 100, step);
    }
}
