/*
 * Runs a camera screen that finds a face in the live preview, deforms it with a chosen template,
 * and takes photos or records video. onCreate restores the stored template and capture mode,
 * builds the preset gallery once its icons exist, and creates the camera source only when camera
 * permission is granted. onResume and onPause start and stop the preview. Each detection reaches
 * MyFaceProcessor, which deforms the face while holding bitmapSyncObject, the same lock that
 * onClick holds when it swaps templates. Video recording first passes the audio permission check,
 * then startRecord locks the screen orientation until stopRecord releases it.
 */
package com.zenvetec.deformationcamera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zenvetec.livecamera.CameraSource;
import com.zenvetec.livecamera.CameraSourcePreview;
import com.zenvetec.livecamera.GraphicOverlay;

import java.io.File;
import java.io.IOException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "FaceTracker";
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the camera request apart from the
     * audio request made before recording.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private static final int RC_HANDLE_AUDIO_PERM = 3;


    /**
     * Stays null until camera permission is granted, and is set back to null when the preview
     * fails to start; switchFacing and camera() check for this.
     */
    private CameraSource mCameraSource = null;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    Templates mTemplates = new Templates();
    MyFaceDetector mDetector;

    Templates.Template mCurTemplate;
    /**
     * Index of the active template, shared by mTemplates.presets and presetBtns, and stored
     * through Prefs when a preset is picked.
     */
    int mCurTemplateNum;
    private ScrollView presetGallery;
    private MyImageButton[] presetBtns;
    /**
     * Tracks whether the preset bar is showing, so showPresetGallery only acts when the requested
     * state differs.
     */
    private boolean presetGalleryOnScreen = false;
    boolean presetBtnsInited = false;
    private Object bitmapSyncObject = new Object(); // guards mCurTemplate while faces are deformed
    /**
     * True while the main capture button records video instead of taking photos; stored through
     * Prefs so the mode survives restarts.
     */
    private boolean mVideoMode = false;

    //  Activity Methods

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_main);
        // The handler is created on the main thread, so a message from the icon builder rebuilds
        // the buttons there whatever the message holds.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                initPresetsBtns();
            }
        };
        // createTemplateIcons returns true when the icons can be used now; otherwise the buttons
        // are built later, when the handler receives its message.
        boolean ready = mTemplates.createTemplateIcons(this, handler);
        if (ready) initPresetsBtns();
        mCurTemplateNum = Prefs.curTemplate(this);
        // The stored template is loaded before the camera source exists, so the first detections
        // already have a template to deform with.
        mCurTemplate = mTemplates.readTemplate(this, mCurTemplateNum);
        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.faceOverlay);
        ImageButton switch_camera = findViewById(R.id.switch_camera);
        switch_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFacing();
            }
        });
        ImageButton load_btn = findViewById(R.id.presets);
        load_btn.setOnClickListener(this);
        ImageButton play_stop = findViewById(R.id.play_stop);
        play_stop.setOnClickListener(this);
        FloatingActionButton camera = findViewById(R.id.camera);
        camera.setOnClickListener(this);
        ImageButton video = findViewById(R.id.video);
        video.setOnClickListener(this);
        mVideoMode = Prefs.getVideoMode(this);
        updateCaptureButton();

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Ads are started only after camera permission; onRequestPermissionsResult does the same
        // once permission is granted later.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
            AdsManager.initOnStart(this,new  AdsManager.OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete() {
                    AdsManager.startAdsInView(MainActivity.this);
                }
            });
        } else {
            requestCameraPermission();
        }

    }

    /**
     * Swaps the icons of the two buttons: the main button shows the current mode and the small
     * button shows the mode it would switch to.
     */
    private void updateCaptureButton(){
        FloatingActionButton camera = findViewById(R.id.camera);
        ImageButton video = findViewById(R.id.video);
        Drawable vid_icon = ContextCompat.getDrawable(this, R.drawable.videocam);
        Drawable cam_icon = ContextCompat.getDrawable(this, R.drawable.camera);
        if (mVideoMode) {
            camera.setImageDrawable(vid_icon);
            video.setImageDrawable(cam_icon);
        } else {
            camera.setImageDrawable(cam_icon);
            video.setImageDrawable(vid_icon) ;
        }
    }

        /**
         * Builds one button per preset in a vertical list inside the scroll view. Button i stands
         * for template i, and both onClick and setPresetSelection depend on that match.
         */
        void initPresetsBtns()
    {

        presetGallery = findViewById(R.id.gallery_presets);
        LinearLayout v_gallery = new LinearLayout(this);
        v_gallery.setOrientation(LinearLayout.VERTICAL);
        int np = mTemplates.presets.length;

        File cacheDir = getExternalCacheDir();
        presetBtns = new MyImageButton[np];
        for (int i=0; i< np; i++) {
            presetBtns[i] = new MyImageButton(this);
            presetBtns[i].setOnClickListener(this);
            Bitmap bm;
            try {
                // The icon path is made from the preset name; for example, "a.msk" becomes
                // "<external cache dir>/a_ico.jpg". If this step throws, the button stays in
                // presetBtns but is not added to the gallery.
                bm = BitmapFactory.decodeFile(cacheDir.toString() + "/" + mTemplates.presets[i].replace(".msk", "_ico.jpg"));
                presetBtns[i].setImageBitmap(bm);
                v_gallery.addView( presetBtns[i]);
            } catch (OutOfMemoryError | Exception e) {
            }
        }
        presetGallery.addView(v_gallery);
        // Set only after every button has been created and the list attached.
        presetBtnsInited = true;
    }




    /**
     * Creates a new camera source facing the other way, keeping the current detector choice and
     * settings from Prefs.
     */
    private void switchFacing() {
    // Without a camera source (a failed start or no camera permission) there is nothing to switch.
    if (mCameraSource == null) return;
    // Facing toggles between the back and the front camera. The new value is stored before
    // createCameraSource reads it back.
    Prefs.setFacing(this, mCameraSource.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK
            ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    // The overlay recording and the old preview are stopped before a new source is created and
    // started.
    mGraphicOverlay.stopRecord();
        mPreview.stop();
        createCameraSource();
        startCameraSource();
    }


    /**
     * Marks only the button whose index equals mCurTemplateNum. When scroll is true, it also
     * scrolls the gallery so that button sits at the top.
     */
    void setPresetSelection(boolean scroll)
    {
        if (presetBtns == null) return;
        for (int i =0; i< presetBtns.length ; i++) {
            if (presetBtns[i] ==null) continue;
            presetBtns[i].setCheck(i == mCurTemplateNum);
        }
        if (scroll)
            if (presetBtns[mCurTemplateNum] != null) {
                // getTop is measured within the vertical list, which is the scroll view's only
                // child and starts at offset zero, so it works directly as a scroll position.
                int pos = presetBtns[mCurTemplateNum].getTop() ;
                presetGallery.scrollTo(0, pos);
            }
    }


    /**
     * Opening the bar switches to the highlighted icon and re-marks and scrolls to the current
     * preset. Closing it restores the plain icon and removes the bar from layout with GONE.
     */
    void showPresetGallery(boolean visible)
    {
        ImageButton ib = findViewById(R.id.presets);
        if (visible && !presetGalleryOnScreen) {
            ib.setImageResource(R.drawable.presets_sel_selector);
            findViewById(R.id.bar_presets).setVisibility(View.VISIBLE);
            setPresetSelection(true);
            presetGalleryOnScreen = true;
        }
        if (!visible && presetGalleryOnScreen){
            ib.setImageResource(R.drawable.presets_selector);
            findViewById(R.id.bar_presets).setVisibility(View.GONE);
            presetGalleryOnScreen = false;
        }
    }


    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing while mCameraSource is null, for example before permission is granted.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // A running animation is stopped and the buttons reset so the screen matches once it comes
        // back.
        if (AnimatedTemplate.getInstance().isRun()) {
            AnimatedTemplate.getInstance().stopAnimation();
            updateButtonsOnPlay();
        }
        // Any recording is finished and its result shown before the preview is stopped.
        stopRecord();
        mPreview.stop();
    }

    /**
     * Releases the resources associated with the camera source.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    /**
     * Callback for the result from requesting permissions.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed to the permission request.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which means the request was cancelled, counts as a denial.
        // Recording starts either way, without sound if audio is denied.
        if (requestCode == RC_HANDLE_AUDIO_PERM) {
            // without audio permission the video is recorded without sound
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Prefs.setWriteAudio(this, false);
            }
            startRecord();
            return;
        }

        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // We have permission, so create the camerasource
            createCameraSource();
            AdsManager.initOnStart(this,new  AdsManager.OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete() {
                    AdsManager.startAdsInView(MainActivity.this);
                }
            });
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));
        // Without camera permission the screen cannot work, so confirming the dialog closes the
        // activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The dialog is only informative; the code still tries to start the preview afterwards.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // The failed source is released and set to null so later calls skip it instead of
                // using a broken camera.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }



    /**
     * Creates the face detector and the camera source.
     */
    private void createCameraSource() {

        // Facing comes from Prefs, which switchFacing updates just before calling this method.
        int facing  = Prefs.facing(this);
        Context context = getApplicationContext();

        // Utils.useHuawei chooses which detector implementation runs; both share the
        // MyFaceDetector interface used for deforming and for capturing photos.
        mDetector = Utils.useHuawei(this)? new HuaweiFaceDetector(context, facing): new GoogleFaceDetector(context, facing);

        mDetector.setProcessor(new MyFaceProcessor());

        if (!mDetector.isOperational()) {
            Log.w(TAG, "Face detector dependencies are not yet available.");
        }

        // Both branches request a 640x480 preview at the FPS stored in Prefs.
        if (Utils.useHuawei(this)) {
            mCameraSource = new CameraSource
                    .Builder(context, mDetector)
                    .setRequestedPreviewSize(640, 480)
                    .setFacing(facing)
                    .setRequestedFps(Prefs.getFPS(this))
                    .build();
        } else
        mCameraSource = new CameraSource
                .Builder(context, mDetector)
                .setRequestedPreviewSize(640, 480)
                .setFacing(facing)
                .setRequestedFps(Prefs.getFPS(this))
                .build();


        // The overlay gets the new detector each time a source is built, for example after
        // switching cameras.
        mGraphicOverlay.setDetector(mDetector);

    }

    /**
     * The play icon changes to stop while the animation runs. The preset and camera-switch buttons
     * become INVISIBLE, which keeps their layout space.
     */
    private void updateButtonsOnPlay()
    {
        boolean isRun = AnimatedTemplate.getInstance().isRun();
        ImageButton play_stop = findViewById(R.id.play_stop);
        Drawable icon = ContextCompat.getDrawable(this, isRun ? R.drawable.stop_out : R.drawable.ic_play);
        play_stop.setImageDrawable(icon);
        findViewById(R.id.presets).setVisibility(isRun ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.switch_camera).setVisibility(isRun ? View.INVISIBLE : View.VISIBLE);
    }

    private void play_stop()
    {
        if (AnimatedTemplate.getInstance().isRun()) {
            AnimatedTemplate.getInstance().stopAnimation();
        } else {

            // The animation uses the template number stored in Prefs, which onClick writes
            // whenever a preset is chosen.
            AnimatedTemplate.getInstance().startAnimation(this, Prefs.curTemplate(this));
        }
        updateButtonsOnPlay();
    }


    /**
     * Any running recording is finished, so a mode change never leaves a recording running under
     * the photo icon.
     */
    private void switchVideoMode(){
        mVideoMode = !mVideoMode;
        Prefs.setVideoMode(this, mVideoMode);
        updateCaptureButton();
        stopRecord();
    }


    /**
     * In video mode, one button both starts and stops recording. Starting goes through
     * requestAudioPermission, which may finish later in onRequestPermissionsResult.
     */
    private void camera()
    {
        if (mVideoMode) {
            if (!mOnRecord) requestAudioPermission();
            else {
                // stopRecord
                stopRecord();
            }
        } else if (mCameraSource != null) { // photo mode; no source after a failed start or without permission
            // The photo is taken with the detector's scaled face rectangle and the current
            // template's repers, wM and hM values.
            mCameraSource.takePicture(this, mDetector.getScaledFaceRect(), mCurTemplate.repers, mCurTemplate.wM, mCurTemplate.hM );
        }
    }

    /**
     * True from startRecord until stopRecord; stopRecord returns at once when it is false, so
     * onPause and switchVideoMode can call it at any time.
     */
    private boolean mOnRecord = false;

    private void stopRecord(){
        if (!mOnRecord) return;
        // The overlay returns the written file's path; a null or empty path is reported as a write
        // failure.
        String path = mGraphicOverlay.stopRecord();
        mOnRecord = false;
        unlockOrientation(this);
        showButtons(true);
        FloatingActionButton b = findViewById(R.id.camera);
        // The button goes back to the camcorder icon because recording only happens in video mode.
        b.setImageResource(R.drawable.videocam);
        if (path == null || path.length() == 0)
            Toast.makeText(this, "Cannot write file!", Toast.LENGTH_LONG).show();
        else {
            String msg = getString(R.string.savedas) + "\n" + path;
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An interstitial ad is shown only after the user confirms the saved-file
                    // message.
                    AdsManager.showInterstital(MainActivity.this);
                }
            };
            alertDialog
                    .setTitle(R.string.app_name)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, listener)
                    .show();
        }
    }

    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        // Storage read and write permissions are requested together with the camera permission and
        // share its request code.
        final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        // If any of the three permissions has no rationale to show, the system dialog is requested
        // right away. The Snackbar explanation is shown only when all three have one.
        if (!ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.CAMERA) ||
            !ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
            !ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.READ_EXTERNAL_STORAGE)
           )
        {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(mGraphicOverlay, R.string.permission_camera_rationale,                        Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, listener)
                .show();
    }

    private void requestAudioPermission() {
        // With audio turned off in Prefs, recording starts at once without asking.
        if (!Prefs.getWriteAudio(this)) {startRecord();return;}
        Log.w(TAG, "Audio permission is not granted. Requesting permission");
        // The do-while(false) block runs once; break leaves it to start recording when the
        // permission is already granted.
        do
        {
            // Check for the audio permission before recording.  If the permission is not granted yet then request permission.
            int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (rc == PackageManager.PERMISSION_GRANTED) { break; }

            final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};

            // When no rationale is due, the system dialog is shown and this method returns; the
            // result handler then starts the recording.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_AUDIO_PERM);
                return;
            }
            // Permission was refused before, so record without sound
            rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (rc != PackageManager.PERMISSION_GRANTED) {
                Prefs.setWriteAudio(this, false);
            }
        } while (false);
        startRecord();
    }


    /**
     * Hides the mode and camera-switch buttons while recording; INVISIBLE keeps the layout
     * unchanged.
     */
    private void showButtons(boolean show){
        findViewById(R.id.video).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.switch_camera).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    void startRecord() {
        // The orientation is fixed first so the screen cannot rotate while the overlay is
        // recording.
        lockOrientation(this);
        showButtons(false);
        mGraphicOverlay.startRecord(this);
        mOnRecord = true;
        FloatingActionButton b = findViewById(R.id.camera);
        b.setImageResource(R.drawable.stop);
    }



    /**
     * Turns the current rotation and screen size into a fixed orientation. For example, ROTATION_0
     * with 1080x1920 gives PORTRAIT and with 1920x1080 gives LANDSCAPE. ROTATION_90 gives
     * LANDSCAPE when the width is greater and REVERSE_PORTRAIT otherwise.
     */
    public static void lockOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int x,y;
        int rotation = display.getRotation();
        int orientation;
        // Older API levels read the size with getWidth and getHeight; newer ones use getSize.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            x = display.getWidth();
            y = display.getHeight();
        }
        else
        {
            Point size = new Point();
            display.getSize(size);
            x = size.x;
            y = size.y;
        }
        switch (rotation) {
            case Surface.ROTATION_90:
                orientation = x> y ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            // The default case handles ROTATION_0 and any unlisted value. Its place in the switch
            // does not matter because each case ends with break.
            default:
                orientation = y> x ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;

            case Surface.ROTATION_180:
                orientation = y> x ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                break;
            case Surface.ROTATION_270:
                orientation = x> y ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }
        activity.setRequestedOrientation(orientation);
    }
    public static void unlockOrientation(Activity activity){
        // UNSPECIFIED returns control of rotation to the system.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onClick(View v) {
        // Preset buttons are matched by identity first; the fixed buttons are then dispatched by
        // view id.
        if (presetBtns != null)
            for (int i=0; i< presetBtns.length; i++) {
                if (presetBtns[i] == null) continue;
                if (presetBtns[i] == v) {
                    // Check marks are refreshed for the old number before it changes; the new
                    // preset is marked the next time the gallery opens.
                    setPresetSelection(false);
                    mCurTemplateNum = i;
                    showPresetGallery(false);
                    //Load new template:
                    synchronized (bitmapSyncObject) {
                        Prefs.setCurTemplate(this, mCurTemplateNum);
                        mCurTemplate = mTemplates.readTemplate(this, mCurTemplateNum);
                    }
                    return;
                }
            }
        switch (v.getId()) {
            case R.id.play_stop:
                play_stop();
                break;
            case R.id.presets:
                showPresetGallery(!presetGalleryOnScreen);
                break;
            case R.id.camera:
                camera();
                break;
            case R.id.video:
                switchVideoMode();
                break;
        }
    }

    /**
     * Factory for creating a face tracker to be associated with a new face.  The multiprocessor
     * uses this factory to create face trackers as needed -- one for each individual.
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            // Each new face gets its own tracker, all drawing on the same overlay.
            return new GraphicFaceTracker(mGraphicOverlay);
        }
    }

    /**
     * Face tracker for each detected individual. This maintains a face graphic within the app's
     * associated face overlay.
     */
    private class GraphicFaceTracker extends Tracker<Face> {
        private GraphicOverlay mOverlay;
        /**
         * One graphic per tracked face, created once and added or removed as the face shows up or
         * goes missing.
         */
        private FaceGraphic mFaceGraphic;

        GraphicFaceTracker(GraphicOverlay overlay) {
            mOverlay = overlay;
            mFaceGraphic = new FaceGraphic(overlay);
        }

        /**
         * Start tracking the detected face instance within the face overlay.
         */
        @Override
        public void onNewItem(int faceId, Face item) {
            mFaceGraphic.setId(faceId);
        }

        /**
         * Show the face graphic within the overlay.
         */
        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            // Adding the graphic on every update brings it back after onMissing has removed it.
            mOverlay.add(mFaceGraphic);
        }

        /**
         * Hide the graphic when the corresponding face was not detected.  This can happen for
         * intermediate frames temporarily (e.g., if the face was momentarily blocked from
         * view).
         */
        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            mOverlay.remove(mFaceGraphic);
        }

        /**
         * Called when the face is assumed to be gone for good. Remove the graphic annotation from
         * the overlay.
         */
        @Override
        public void onDone() {
            mOverlay.remove(mFaceGraphic);
        }
    }

    private class  MyFaceProcessor implements MyFaceDetector.Processor
    {
        @Override
        public void receiveDetections(Rect r) {
            synchronized (bitmapSyncObject) {
                mDetector.deform(MainActivity.this,r,mCurTemplate);
            }
            mGraphicOverlay.newFaces(r);
        }
    }
}
