/*
 * Builds MainActivity with camera permission and waits for its presets. It then feeds three
 * 640x480 frames scaled from the template icon, draws the window's decor view into a bitmap of the
 * same size and saves it as a PNG under target.
 */
package com.zenvetec.deformationcamera;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -B test -Dtest=StartApp` opens MainActivity under Robolectric, hands the camera
 * a few frames made from a picture and writes a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device.setUp(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitForPresets(activity);
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.template_icon);
        Bitmap picture = Bitmap.createScaledBitmap(icon, 640, 480, true);
        for (int i = 0; i < 3; i++) Device.sendFrame(activity, picture);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the shot covers the whole window.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The relative path resolves against the JVM's working directory; making it absolute gives
        // the printed line the full location.
        File file = new File("target/start-screen.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot of the main screen: " + file);
    }
}
