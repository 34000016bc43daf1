package com.zenvetec.deformationcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Stand-in for the face detector built on Huawei's ML kit, which is not served here: it is not
 * operational and finds no face. Utils.useHuawei never chooses it.
 */
public class HuaweiFaceDetector extends MyFaceDetector {
    public HuaweiFaceDetector(Context context, int facing) {
        super(facing);
    }

    @Override
    public boolean isOperational() {
        return false;
    }

    @Override
    protected Rect detect(Bitmap frame) {
        return null;
    }
}
