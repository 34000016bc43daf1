/*
 * Shows a face's id as yellow text near the bottom-left corner of the overlay, and asks the
 * overlay to redraw whenever the id changes.
 */
package com.zenvetec.deformationcamera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenvetec.livecamera.GraphicOverlay;

/**
 * Marks a tracked face on the overlay with its id.
 */
public class FaceGraphic {
    private final GraphicOverlay mOverlay;
    private final Paint mPaint = new Paint();
    private int mId;

    public FaceGraphic(GraphicOverlay overlay) {
        mOverlay = overlay;
        mPaint.setColor(Color.YELLOW);
        mPaint.setTextSize(24);
    }

    public void setId(int id) {
        mId = id;
        // postInvalidate works from any thread, so an id set on the detection thread still leads
        // to a redraw.
        mOverlay.postInvalidate();
    }

    public void draw(Canvas canvas) {
        canvas.drawText("id: " + mId, 16, canvas.getHeight() - 16, mPaint);
    }
}
