/*
 * Robolectric tests of the DeformerDoc image routines and of ShareActivity.effect. Inputs are
 * small gradients whose red grows with x, so a sideways shift shows up as a different red at a
 * known pixel. Results are checked with return codes of 0 for success and -1 for rejected
 * arguments.
 */
package com.zenvetec.livecamera;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.zenvetec.deformationcamera.ShareActivity;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeformerDocTest {
    private static final Bitmap.Config C = Bitmap.Config.ARGB_8888;

    /**
     * Pixel (x, y) gets red x*k, green y*k and blue 0. For k 10 on 20 pixels, red tops out at 190,
     * within the 255 limit.
     */
    private static Bitmap gradient(int w, int h, int k) {
        Bitmap b = Bitmap.createBitmap(w, h, C);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) b.setPixel(x, y, Color.rgb(x * k, y * k, 0));
        return b;
    }

    private static int[] reds(Bitmap b, int... xy) {
        int[] r = new int[xy.length / 2];
        for (int i = 0; i < r.length; i++) r[i] = Color.red(b.getPixel(xy[2 * i], xy[2 * i + 1]));
        return r;
    }

    /** Area (4,4)-(14,14), step 5, all nodes dx = one step; reds at (6,6), (13,6). */
    private static int[] rect(boolean interpolate, int strength) {
        Bitmap in = gradient(20, 20, 10), out = in.copy(C, false);
        int[] coor = new int[18];
        for (int i = 0; i < 18; i += 2) coor[i] = 100;
        assertEquals(0, interpolate ? DeformerDoc.processRectInterpolate(in, out, 4, 4, 14, 14, coor, strength, 5)
                : DeformerDoc.processRectNoInterpolate(in, out, 4, 4, 14, 14, coor, strength, 5));
        // (3,6) and (6,3) lie outside the area and (14,6) on its right edge, and all three keep
        // their gradient colours.
        assertArrayEquals(new int[] {30, 140}, reds(out, 3, 6, 14, 6));
        assertEquals(Color.rgb(60, 30, 0), out.getPixel(6, 3));
        return reds(out, 6, 6, 13, 6);
    }

    @Test
    public void processRectInterpolate() {
        // At x 6, strength 100 turns red 60 into 110, a full 5-pixel step. Strength 50 gives 85,
        // half a step by interpolation. Strength 0 leaves the gradient as it was.
        assertArrayEquals(new int[] {85, 155}, rect(true, 50));
        assertArrayEquals(new int[] {110, 180}, rect(true, 100));
        assertArrayEquals(new int[] {60, 130}, rect(true, 0));
        Bitmap b = gradient(20, 20, 10);
        // One bitmap given as both input and output, together with a 16-entry array rather than
        // 18, returns -1.
        assertEquals(-1, DeformerDoc.processRectInterpolate(b, b, 4, 4, 14, 14, new int[16], 100, 5));
    }

    @Test
    public void processRectNoInterpolate() {
        // Without interpolation, half a step lands on a whole pixel: 60 becomes 90, a 3-pixel
        // shift instead of 2.5.
        assertArrayEquals(new int[] {90, 160}, rect(false, 50));
        assertArrayEquals(new int[] {110, 180}, rect(false, 100));
        assertArrayEquals(new int[] {60, 130}, rect(false, 0));
    }

    @Test
    public void calcImgFullSize() {
        // map step 5, reso_div 2: nodes 10 pixels apart from (5,25), dx = half a step
        Bitmap in = gradient(40, 40, 5), out = in.copy(C, false);
        int[] coor = new int[21], ret = new int[4];
        coor[0] = 3; coor[1] = 3; coor[2] = 5;
        for (int i = 3; i < 21; i += 2) coor[i] = 50;
        assertEquals(0, DeformerDoc.calcImgFullSize(in, out, coor, 5, 25, 2, ret));
        assertArrayEquals(new int[] {5, 25, 25, 40}, ret);
        // Red 75 at (10,30), where the gradient held 50, is a 5-pixel shift, half the 10-pixel
        // node spacing. (4,30), (25,30) and (10,24) keep 20, 125 and 50, and the fourth value of
        // ret stops at the 40-pixel height.
        assertArrayEquals(new int[] {75, 20, 125, 50}, reds(out, 10, 30, 4, 30, 25, 30, 10, 24));
    }

    @Test
    public void effectHandDraw() {
        Bitmap in = Bitmap.createBitmap(16, 16, C), out = in.copy(C, false);
        for (int i = 0; i < 256; i++) in.setPixel(i % 16, i / 16, i % 16 < 8 ? 0xFF3C3C3C : 0xFFC8C8C8); // 60, 200
        assertEquals(0, DeformerDoc.effectHandDraw(in, out, 1));
        // Away from the boundary between columns 7 and 8 both flat halves turn pure white. Next to
        // it, pixel (7,8) stays a gray darker than the light half.
        assertEquals(Color.WHITE, out.getPixel(2, 8));
        assertEquals(Color.WHITE, out.getPixel(13, 8));
        int edge = out.getPixel(7, 8);
        assertTrue(Color.red(edge) < 200 && Color.red(edge) == Color.blue(edge));
    }

    @Test
    public void n21ToBitmap() {
        byte[] yuv = new byte[12]; // 4x2 frame, luma 20 + 30 * index, gray chroma
        for (int i = 0; i < 8; i++) yuv[i] = (byte) (20 + 30 * i);
        Arrays.fill(yuv, 8, 12, (byte) 128);
        Bitmap tmp = Bitmap.createBitmap(4, 2, C).copy(C, false), same = Bitmap.createBitmap(4, 2, C);
        Bitmap turned = Bitmap.createBitmap(2, 4, C).copy(C, false);
        // In tmp, pixel (x, y) holds luma index 4y + x, so (3,1) is index 7, 230. With mode 0,
        // turned's (0,0), (1,0) and (1,3) read indices 4, 0 and 3, a quarter turn clockwise.
        assertEquals(0, DeformerDoc.n21ToBitmap(yuv, turned, tmp, true, 0));
        assertEquals(Color.rgb(230, 230, 230), tmp.getPixel(3, 1));
        assertArrayEquals(new int[] {140, 20, 110}, reds(turned, 0, 0, 1, 0, 1, 3));
        // Mode 1 reads indices 0, 4 and 7 at the same points, the transpose of tmp.
        assertEquals(0, DeformerDoc.n21ToBitmap(yuv, turned, tmp, true, 1));
        assertArrayEquals(new int[] {20, 140, 230}, reds(turned, 0, 0, 1, 0, 1, 3));
        // Unrotated, mode 3 puts index 7 at (0,0) and index 0 at (3,1), a half turn.
        assertEquals(0, DeformerDoc.n21ToBitmap(yuv, same, tmp, false, 3));
        assertArrayEquals(new int[] {230, 20}, reds(same, 0, 0, 3, 1));
        assertEquals(-1, DeformerDoc.n21ToBitmap(yuv, turned, tmp, false, 0));
    }

    @Test
    public void effect() throws Exception {
        Class.forName("com.zenvetec.livecamera.DeformerDoc"); // loads the library
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).get();
        Bitmap in = gradient(12, 12, 20);
        Bitmap[] b = new Bitmap[4];
        for (int id = 0; id < 4; id++) {
            b[id] = in.copy(C, true);
            // Ids 0 to 2 succeed and change their copy in place. Id 3 returns -1 and leaves its
            // copy equal to the input.
            assertEquals(id < 3 ? 0 : -1, activity.effect(b[id], id));
        }
        assertTrue(in.sameAs(b[3]));
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < i; j++) assertFalse(b[i].sameAs(b[j]));
        int s = b[0].getPixel(5, 5), g = b[2].getPixel(5, 5); // was rgb(100, 100, 0)
        assertTrue(Color.red(s) > Color.green(s) && Color.green(s) > Color.blue(s));
        assertEquals(Color.rgb(85, 85, 0), b[1].getPixel(5, 5));
        assertTrue(Color.red(g) == Color.green(g) && Color.green(g) == Color.blue(g));
    }
}
