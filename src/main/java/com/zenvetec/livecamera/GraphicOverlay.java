/*
 * Draws the detector's current frame scaled to cover the view and centred, then each FaceGraphic
 * on top. While a recording runs, newFaces also draws the same picture into the MediaRecorder's
 * input surface, so the video holds what the screen shows. The video size is taken from the view
 * when startRecord runs, and stopRecord ends the recording and gives back the file path.
 */
package com.zenvetec.livecamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.zenvetec.deformationcamera.FaceGraphic;
import com.zenvetec.deformationcamera.MyFaceDetector;
import com.zenvetec.deformationcamera.Prefs;
import com.zenvetec.deformationcamera.R;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows the detector's newest picture (deformed or not) filling the view, with the face graphics
 * on it, and records what it shows to an MP4 file.
 */
public class GraphicOverlay extends View {
    private static final String TAG = "GraphicOverlay";
    /**
     * Being a set, adding the same graphic twice draws it only once.
     */
    private final Set<FaceGraphic> mGraphics = new HashSet<>();
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private MyFaceDetector mDetector;
    private MediaRecorder mRecorder;
    private Surface mSurface;
    private String mVideoPath;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDetector(MyFaceDetector detector) {
        mDetector = detector;
        postInvalidate();
    }

    /**
     * A new frame was processed: redraw it, and add it to a running recording.
     */
    public void newFaces(Rect face) {
        // The screen redraw is only requested here, while the recording frame is drawn right away.
        postInvalidate();
        // mSurface is set only after a successful start, and stopRecord clears it before stopping
        // the recorder, so no frame goes to a stopping encoder.
        if (mSurface != null && mSurface.isValid()) {
            Canvas canvas = mSurface.lockCanvas(null);
            draw(canvas);
            mSurface.unlockCanvasAndPost(canvas);
        }
    }

    public void add(FaceGraphic graphic) {
        mGraphics.add(graphic);
        postInvalidate();
    }

    public void remove(FaceGraphic graphic) {
        mGraphics.remove(graphic);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = mDetector == null ? null : mDetector.getFrame();
        if (frame != null) {
            // The larger ratio makes the frame cover the view and crops the other axis. A 480x640
            // frame on a 1080x1920 view gives max(2.25, 3.0) = 3.0, which makes it 1440 wide and
            // shifts it left by 180.
            float scale = Math.max((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((getWidth() - frame.getWidth() * scale) / 2, (getHeight() - frame.getHeight() * scale) / 2);
            canvas.drawBitmap(frame, mMatrix, mPaint);
        }
        for (FaceGraphic graphic : mGraphics) graphic.draw(canvas);
    }

    /**
     * Records to Movies/<app name>/Video_<time>.mp4, with the microphone when the preferences
     * allow sound.
     */
    public void startRecord(Activity activity) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                activity.getString(R.string.app_name));
        dir.mkdirs();
        // A millisecond timestamp keeps successive recordings from sharing a name.
        mVideoPath = new File(dir, "Video_" + System.currentTimeMillis() + ".mp4").getPath();
        boolean audio = Prefs.getWriteAudio(activity);
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs its sources set before the output format and its encoders after
            // it, which this order follows.
            if (audio) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(mVideoPath);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (audio) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Clearing the lowest bit makes both sides even, so a width of 1081 becomes 1080.
            recorder.setVideoSize(getWidth() & ~1, getHeight() & ~1);
            recorder.setVideoFrameRate(Math.round(Prefs.getFPS(activity)));
            recorder.setVideoEncodingBitRate(4000000);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot start recording", e);
            recorder.release();
            return;
        }
        mRecorder = recorder;
        mSurface = recorder.getSurface();
    }

    /**
     * Ends the recording; returns the video's path, or null when nothing was recorded.
     */
    public String stopRecord() {
        if (mRecorder == null) return null;
        String path = mVideoPath;
        mSurface = null;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when no valid data was recorded, such as a stop before any frame. The
            // unusable file is then deleted and null is returned.
            new File(mVideoPath).delete();
            path = null;
        }
        mRecorder.release();
        mRecorder = null;
        return path;
    }
}
