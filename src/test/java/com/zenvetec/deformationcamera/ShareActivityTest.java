/*
 * Robolectric tests of ShareActivity, which shows the picture whose path arrives in the IMAGE
 * extra. Each test except the last starts it through open() and then drives buttons, menu items or
 * taps. It checks the shown bitmap, the files written, the intent started, the dialog or toast
 * text, or whether the action bar is showing.
 */
package com.zenvetec.deformationcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * The PNG is closed before the activity is built, so the file is complete when ShareActivity
     * decodes the path from the IMAGE extra.
     */
    private ShareActivity open() throws Exception {
        Device.setUp();
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        MainActivityTest.picture(320, 240, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("IMAGE", file.getPath())).setup().get();
    }

    /**
     * Throws ClassCastException unless the drawable is a BitmapDrawable. It returns that
     * drawable's own bitmap object, so callers can compare by identity.
     */
    private static Bitmap shown(ShareActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.view)).getDrawable()).getBitmap();
    }

    /**
     * Reads the message of the most recently shown dialog, whichever activity showed it.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Each of the three effects must show an icon and give a picture unlike the original and
     * unlike every earlier effect. effectNo must then bring back the very same Bitmap object, not
     * an equal copy.
     */
    @Test
    public void effectsChangeThePictureAndEffectNoRestoresIt() throws Exception {
        ShareActivity activity = open();
        Bitmap original = shown(activity);
        int[] buttons = {R.id.effect1, R.id.effect2, R.id.effect3};
        Bitmap[] effects = new Bitmap[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            assertNotNull(((ImageView) activity.findViewById(buttons[i])).getDrawable());
            activity.findViewById(buttons[i]).performClick();
            effects[i] = shown(activity);
            assertFalse(effects[i].sameAs(original));
            for (int j = 0; j < i; j++) assertFalse(effects[i].sameAs(effects[j]));
        }
        activity.findViewById(R.id.effectNo).performClick();
        assertSame(original, shown(activity));
    }

    /**
     * Saves are numbered: the first writes Caricature.jpg and the second Caricature_1.jpg. The
     * dialog reports the savedas text, a newline and the full path. Once storage is marked
     * removed, a save only shows the cantsdcard toast and writes nothing.
     */
    @Test
    public void saveGivesNumberedFilesOrSaysStorageIsMissing() throws Exception {
        ShareActivity activity = open();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertTrue(new File(dir, "Caricature.jpg").exists());
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertNotNull(BitmapFactory.decodeFile(new File(dir, "Caricature_1.jpg").getPath()));
        assertEquals(activity.getString(R.string.savedas) + "\n" + new File(dir, "Caricature_1.jpg"), dialogMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(activity.getString(R.string.cantsdcard), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "Caricature_2.jpg").exists());
    }

    @Test
    public void shareSendsTheJpegThroughAChooser() throws Exception {
        ShareActivity activity = open();
        // The chooser must wrap an image/jpeg ACTION_SEND. Its stream URI comes from the app's
        // file provider and must open and decode as an image.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenvetec.deformationcamera.fileprovider", uri.getAuthority());
        assertNotNull(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void tapTogglesTheSystemUiWhichHidesAgain() throws Exception {
        ShareActivity activity = open();
        // Five idle seconds let the delayed hide run, so the bar starts hidden. A tap shows it
        // within a second, and five more seconds hide it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportActionBar().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void withoutAnImageItFinishes() {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // Running five seconds of main-looper tasks after finishing makes any callback the
        // activity still has posted run inside this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
