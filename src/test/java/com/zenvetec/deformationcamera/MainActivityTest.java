/*
 * Drives MainActivity under Robolectric with Device's fake cameras and frames, checking what the
 * user would see. It covers upright and mirrored frames, camera permission refusal, preset icons
 * and choice, face deformation and its animation, the photo handed to ShareActivity, and recording
 * with and without sound. restart tears down the previous activity before building a new one, so
 * values kept in Prefs are checked across starts. The AnimatedTemplate singleton is stopped after
 * every test because it outlives activities.
 */
package com.zenvetec.deformationcamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zenvetec.livecamera.GraphicOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    private MainActivity start(String... permissions) throws InterruptedException {
        Device.setUp(permissions);
        return restart();
    }

    private MainActivity restart() throws InterruptedException {
        // Taking the previous activity through its full teardown keeps only one activity live at a
        // time.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // waitForPresets sleeps 50 ms and drains the main looper up to 400 times, about 20
        // seconds, until presetBtnsInited is set.
        Device.waitForPresets(controller.get());
        return controller.get();
    }

    @After
    public void stopAnimation() {
        // Otherwise a running animation would carry into the next test and replace the template
        // and strength in each deform call.
        AnimatedTemplate.getInstance().stopAnimation();
    }

    /** Stripes (vertical or horizontal, 8 pixels wide) of light gray, with a dark top-left corner. */
    static Bitmap picture(int w, int h, boolean vertical) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // With 640x480 the dark corner covers x below 160 and y below 120 at luma 20. The stripes
        // alternate every 8 pixels between 160 and 230, so the thresholds 60 and 120 tell the
        // corner from the stripes.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, x < w / 4 && y < h / 4 ? Color.rgb(20, 20, 20)
                        : (vertical ? x : y) % 16 < 8 ? Color.rgb(160, 160, 160) : Color.rgb(230, 230, 230));
        return b;
    }

    /** Luma of what the overlay shows at a point given as fractions of its size. */
    private static int shown(MainActivity activity, float fx, float fy) {
        GraphicOverlay overlay = activity.findViewById(R.id.faceOverlay);
        Bitmap b = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(b));
        // Every colour used is gray, so the green channel serves as luma.
        return Color.green(b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight())));
    }

    private static boolean showsIcon(MainActivity activity, int view, int drawable) {
        // Drawables from the same resource share a ConstantState, so comparing them shows which
        // icon a view holds.
        return ((ImageView) activity.findViewById(view)).getDrawable().getConstantState()
                == ContextCompat.getDrawable(activity, drawable).getConstantState();
    }

    private static int changed(Bitmap a, Bitmap b, Rect area, boolean inside) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (area.contains(x, y) == inside && Math.abs(Color.green(a.getPixel(x, y)) - Color.green(b.getPixel(x, y))) > 40) n++;
        return n;
    }

    @Test
    public void cameraShowsUprightFramesAndSwitches() throws Exception {
        MainActivity activity = start(Manifest.permission.CAMERA);
        Device.sendFrame(activity, picture(640, 480, true));
        // Front camera (sensor at 270 degrees), mirrored: the frame's dark corner is bottom right.
        assertTrue(shown(activity, 0.97f, 0.97f) < 60);
        assertTrue(shown(activity, 0.97f, 0.03f) > 120);

        activity.findViewById(R.id.switch_camera).performClick();
        // 0 is the back camera, stored so that the restart below reopens it.
        assertEquals(0, Prefs.facing(activity));
        Device.sendFrame(activity, picture(640, 480, true));
        // Back camera (sensor at 90 degrees): the dark corner is top right.
        assertTrue(shown(activity, 0.97f, 0.03f) < 60);
        assertTrue(shown(activity, 0.97f, 0.97f) > 120);

        // The back camera chosen before the restart is still used, so the dark corner stays top
        // right.
        activity = restart();
        Device.sendFrame(activity, picture(640, 480, true));
        assertTrue(shown(activity, 0.97f, 0.03f) < 60);
    }

    @Test
    public void refusedCameraPermissionClosesTheApp() throws Exception {
        // No permission is granted, so the activity must ask for the camera instead of opening
        // one.
        MainActivity activity = start();
        assertNull(Device.camera(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The refusal is passed straight to the callback, as the system would after its dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // With no camera source, switching and taking a photo do nothing.
        activity.findViewById(R.id.switch_camera).performClick();
        activity.findViewById(R.id.camera).performClick();
        // Facing stays at the front-camera default of Prefs.facing.
        assertEquals(1, Prefs.facing(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_camera_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The finish happens in work posted to the main looper, so the looper is drained before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void presetIconsGalleryAndChoice() throws Exception {
        MainActivity activity = start(Manifest.permission.CAMERA);
        String[] presets = activity.mTemplates.presets;
        assertEquals(3, presets.length);
        Bitmap plain = BitmapFactory.decodeResource(activity.getResources(), R.drawable.template_icon);
        Bitmap[] icons = new Bitmap[presets.length];
        Rect all = new Rect(0, 0, plain.getWidth(), plain.getHeight());
        for (int i = 0; i < presets.length; i++) {
            // Each preset's icon is cached under the template's file name with .msk replaced by
            // _ico.jpg. More than 200 changed pixels shows the template altered the plain icon and
            // that no two presets look alike.
            icons[i] = BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(), presets[i].replace(".msk", "_ico.jpg")).getPath());
            assertTrue(changed(plain, icons[i], all, true) > 200);
            for (int j = 0; j < i; j++) assertTrue(changed(icons[j], icons[i], all, true) > 200);
        }
        // The gallery's first child holds one button per preset.
        ViewGroup gallery = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.gallery_presets)).getChildAt(0);
        assertEquals(presets.length, gallery.getChildCount());

        activity.findViewById(R.id.presets).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_presets).getVisibility());
        assertTrue(showsIcon(activity, R.id.presets, R.drawable.presets_sel_selector));
        // Choosing preset 1 closes the bar, stores the choice and loads that template as the
        // current one.
        gallery.getChildAt(1).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.bar_presets).getVisibility());
        assertEquals(1, Prefs.curTemplate(activity));
        assertArrayEquals(activity.mTemplates.readTemplate(activity, 1).repers, activity.mCurTemplate.repers);
        activity.findViewById(R.id.presets).performClick();
        // Reopening the bar marks the stored choice as selected and the others as not.
        assertTrue(gallery.getChildAt(1).isSelected());
        assertFalse(gallery.getChildAt(0).isSelected());

        activity = restart();
        // After a restart the choice comes back from Prefs.
        assertEquals(1, activity.mCurTemplateNum);
        assertArrayEquals(activity.mTemplates.readTemplate(activity, 1).repers, activity.mCurTemplate.repers);
    }

    @Test
    public void deformFaceAndAnimate() throws Exception {
        MainActivity activity = start(Manifest.permission.CAMERA);
        Device.sendFrame(activity, picture(640, 480, true));
        // A copy is kept because the detector reuses its bitmaps on the next frame or deform.
        Bitmap frame = activity.mDetector.getFrame().copy(Bitmap.Config.ARGB_8888, false);
        // Lies inside the 480x640 upright frame that the front camera's 640x480 sensor image
        // becomes.
        Rect face = new Rect(140, 220, 340, 420);
        activity.mDetector.deform(activity, face, activity.mCurTemplate);
        Rect mask = activity.mDetector.getScaledFaceRect();
        // The mask must contain the face, and no pixel outside it may change.
        assertTrue(mask.contains(face));
        Bitmap full = activity.mDetector.getFrame().copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(changed(frame, full, face, true) > 1000);
        assertEquals(0, changed(frame, full, mask, false));
        // Without a face, deform gives back the undeformed frame.
        activity.mDetector.deform(activity, null, activity.mCurTemplate);
        assertEquals(0, changed(frame, activity.mDetector.getFrame(), face, true));

        // Playing hides the controls that would change the template or the camera.
        activity.findViewById(R.id.play_stop).performClick();
        assertTrue(showsIcon(activity, R.id.play_stop, R.drawable.stop_out));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.presets).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.switch_camera).getVisibility());
        // The clock has not moved since play, so the strength is 0 and the face is unchanged.
        activity.mDetector.deform(activity, face, activity.mCurTemplate);
        assertEquals(0, changed(frame, activity.mDetector.getFrame(), face, true));
        // At 500 ms of the 2000 ms period the strength is 500*200/2000 = 50, so the face differs
        // both from the plain frame and from the full deformation.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        activity.mDetector.deform(activity, face, activity.mCurTemplate);
        assertTrue(changed(frame, activity.mDetector.getFrame(), face, true) > 0);
        assertTrue(changed(full, activity.mDetector.getFrame(), face, true) > 0);
        // At 1000 ms, half the period, the strength reaches 100 and matches the earlier full
        // deformation.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        activity.mDetector.deform(activity, face, activity.mCurTemplate);
        assertEquals(0, changed(full, activity.mDetector.getFrame(), face, true));

        activity.findViewById(R.id.play_stop).performClick();
        assertFalse(AnimatedTemplate.getInstance().isRun());
        assertTrue(showsIcon(activity, R.id.play_stop, R.drawable.ic_play));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.presets).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_camera).getVisibility());
    }

    @Test
    public void photoOfTheDeformedFaceOpensShareScreen() throws Exception {
        MainActivity activity = start(Manifest.permission.CAMERA);
        // The photo is 960x1280, twice the 480x640 upright preview, so the preview mask maps to
        // the photo by doubling.
        Bitmap photo = picture(960, 1280, false);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // These JPEG bytes are the photo the shutter press below is expected to save, compared
        // with this picture afterwards.
        PhotoCamera.jpeg = jpeg.toByteArray();
        Device.sendFrame(activity, picture(640, 480, false));
        activity.mDetector.deform(activity, new Rect(140, 220, 340, 420), activity.mCurTemplate);
        Rect mask = activity.mDetector.getScaledFaceRect();
        activity.findViewById(R.id.camera).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(intent.getStringExtra("IMAGE"));
        Rect photoMask = new Rect(mask.left * 2, mask.top * 2, mask.right * 2, mask.bottom * 2);
        Matrix mirror = new Matrix();
        mirror.preScale(-1, 1);
        // The expected photo is mirrored, as takePicture does for the front camera.
        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mirror, false);
        // Many pixels change inside the doubled mask, and none outside it differ by more than 40
        // even after JPEG compression.
        assertTrue(changed(photo, saved, photoMask, true) > 10000);
        assertEquals(0, changed(photo, saved, photoMask, false));
        // ShareActivity must accept the saved path and stay open.
        assertFalse(Robolectric.buildActivity(ShareActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void videoModeAndRecording() throws Exception {
        MainActivity activity = start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.video).performClick();
        assertTrue(Prefs.getVideoMode(activity));
        // In video mode the shutter shows the video icon and the mode button offers the still
        // camera.
        assertTrue(showsIcon(activity, R.id.camera, R.drawable.videocam));
        assertTrue(showsIcon(activity, R.id.video, R.drawable.camera));

        activity.findViewById(R.id.camera).performClick();
        GraphicOverlay overlay = activity.findViewById(R.id.faceOverlay);
        // The private recorder field lets the test check which audio source was set.
        MediaRecorder recorder = ReflectionHelpers.getField(overlay, "mRecorder");
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        // Orientation is locked while recording and released when it ends.
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.video).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.switch_camera).getVisibility());
        assertTrue(showsIcon(activity, R.id.camera, R.drawable.stop));

        activity.findViewById(R.id.camera).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog ends with the recorder's output file, the path that stopRecord returned.
        assertTrue(message.endsWith(shadowOf(recorder).getOutputPath()));
        assertTrue(message.endsWith(".mp4"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video).getVisibility());
        assertTrue(showsIcon(activity, R.id.camera, R.drawable.videocam));

        // Leaving the app ends a recording as the stop button does.
        activity.findViewById(R.id.camera).performClick();
        // Pausing must end the recording without a new dialog and release the orientation.
        controller.pause();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        controller.resume();
        assertTrue(showsIcon(activity, R.id.camera, R.drawable.videocam));

        // Video mode survives a restart through Prefs.
        activity = restart();
        assertTrue(showsIcon(activity, R.id.camera, R.drawable.videocam));
    }

    @Test
    public void recordingWithRefusedAudioHasNoSound() throws Exception {
        MainActivity activity = start(Manifest.permission.CAMERA);
        activity.findViewById(R.id.video).performClick();
        activity.findViewById(R.id.camera).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first recording asks for RECORD_AUDIO. Refusing it turns sound off in Prefs, and the
        // recorder then takes video from the surface with no microphone.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(Prefs.getWriteAudio(activity));
        MediaRecorder recorder = ReflectionHelpers.getField(activity.findViewById(R.id.faceOverlay), "mRecorder");
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadowOf(recorder).getVideoSource());
        assertNotEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
    }
}
