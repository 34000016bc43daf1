package com.zenvetec.deformationcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that two fingers zoom (1x to 5x around the fingers); a tap still clicks it.
 */
public class TouchImageView extends ImageView {
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1.0f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScale = Math.max(1.0f, Math.min(mScale * detector.getScaleFactor(), 5.0f));
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(mScale);
                setScaleY(mScale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // A second finger cancels the press, so a zoom does not end in a click.
        if (event.getPointerCount() > 1) event.setAction(MotionEvent.ACTION_CANCEL);
        return super.onTouchEvent(event);
    }
}
