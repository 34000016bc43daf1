/*
 * Loads deformation templates from the "templates" asset folder and renders a JPEG icon for each
 * one into the external cache directory. The asset list is read lazily into presets by whichever
 * of numPresets, readTemplate or createTemplateIcons runs first, and is then reused, so a template
 * index is a position in that list. readTemplate parses one asset into a Template.
 * createTemplateIcons calls readTemplate from a background thread for each preset whose icon file
 * is absent, then signals the given Handler.
 */
package com.zenvetec.deformationcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Inflater;

public class Templates {
    /**
     * Asset file names under templates; null until first listed, and still null if listing throws.
     */
    public String[] presets = null;
    // Reads a little-endian 32-bit integer; returns 0 on read error.
    private int readint(InputStream in){
        int r0, r1, r2, r3;
        try {
            r0 = in.read();
            r1 = in.read();
            r2 = in.read();
            r3 = in.read();
            // Assembles the bytes with r0 lowest and r3 highest; e.g. bytes 01 02 00 00 give 1 |
            // 2<<8 = 513.
            r3 <<=8; r2 |= r3;
            r2 <<= 16; r0 |= r1<<8; r0 |= r2;
        } catch (Exception e) {
            return 0;
        }
        return r0;
    }

    int numPresets(Activity act){
        if(presets == null) try {
            presets = act.getAssets().list("templates");
        }
        catch(IOException e)
        {
            return 0;
        }
        return presets.length;
    }
    Template readTemplate(Activity act, int idx){
        if(presets == null) try {
            presets = act.getAssets().list("templates");
        }
        catch(IOException e)
        {
            return null;
        }
        // An index past the list yields null; a negative one throws from presets[idx], which sits
        // outside the try.
        if(idx >= presets.length) return null;
        InputStream in;
        Template res = new Template();
        String m = presets[idx];
        try {
            in = act.getAssets().open("templates/" + m);
            // The header is seven little-endian ints in this order: wM, hM, mpX, mpY, dist, then
            // the inflated and compressed byte lengths of the payload that follows.
            res.wM = readint(in);
            res.hM = readint(in);
            res.mpX = readint(in);
            res.mpY = readint(in);
            res.dist = readint(in);
            int uncomprLen = readint(in);
            int comprLen = readint(in);
            byte[] cmpr = new byte[comprLen];
            in.read(cmpr, 0, comprLen);
            // The payload is zlib data, inflated into a buffer of exactly uncomprLen bytes.
            Inflater d = new Inflater();
            d.setInput(cmpr, 0, cmpr.length);
            byte[] uncmpr = new byte[uncomprLen];
            d.inflate(uncmpr);
            d.end();
            in.close();
            // The inflated bytes are reread as little-endian ints; any remainder under four bytes
            // is dropped, so 10 bytes give 2 ints.
            res.repers = new int[uncomprLen/4];
            ByteBuffer bb = ByteBuffer.wrap(uncmpr, 0, uncomprLen);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            for(int i=0; i<res.repers.length; i++) res.repers[i] = bb.getInt();
        }
        catch(Exception e)
        {
            // Any read, inflate or size failure makes the whole template unavailable.
            return null;
        }

        return res;
    }

    /**
     * Returns true when there is no work or the list can't be read; false means icons are being
     * built and message 0 will arrive on handler.
     */
    public boolean createTemplateIcons(final Activity activity, final Handler  handler){
        final File dir = activity.getExternalCacheDir();
        boolean missing=false;
        if(presets == null) try {
            presets = activity.getAssets().list("templates");
        }
        catch(IOException e)
        {
            return true;
        }

        // An asset name maps to an icon name, e.g. face.msk becomes face_ico.jpg; a single absent
        // icon is enough to start the thread.
        for(String m : presets)
            if(!(new File(dir.toString()				+ "/"
                    + m.replace(".msk", "_ico.jpg"))).exists()){
                missing=true; break;
            }

        if(!missing) return true;

        new Thread(){
            @Override
            public void run(){
                try {
                    Template template = null;

                    Bitmap originalImage = null;
                    Bitmap wrkImg = null;
                    String m;
                    File f;

                    for (int i=0; i<presets.length; i++) {

                        m = presets[i];
                        f = new File(dir.toString()				+ "/"
                                + m.replace(".msk", "_ico.jpg"));
                        if(f.exists()) continue;


                        template = readTemplate(activity, i);
                        if(template == null) continue;

                        // The base image is decoded once per run and forced to ARGB_8888,
                        // recycling the decoded original when a copy was made.
                        if(originalImage == null){
                            originalImage = BitmapFactory.decodeResource(activity.getResources(),
                                    R.drawable.template_icon);
                            if(originalImage.getConfig()!= Bitmap.Config.ARGB_8888){
                                final Bitmap old = originalImage;
                                originalImage = old.copy(Bitmap.Config.ARGB_8888, false);
                                old.recycle();
                            }
                        }

                        wrkImg = originalImage.copy(Bitmap.Config.ARGB_8888, false);
                        int w,h, X, Y;
                        w = wrkImg.getWidth();
                        h = wrkImg.getHeight();


                        MyFaceDetector.deformImg(originalImage, wrkImg,  template.repers, template.wM, template.hM);

                        // Crop the icon to a centered square.
                        if(h>w) {Y=(h-w)/2; X=0; h=w;}
                        else if(h<w) {X=(w-h)/2; Y=0; w=h;}
                        else {X=0; Y=0;}
                        // Example: a 200x300 icon gives X=0, Y=50 and a 200x200 crop; a square
                        // image is kept without copying.
                        if(w != wrkImg.getWidth() || h != wrkImg.getHeight()){
                            final Bitmap old = wrkImg;
                            wrkImg = Bitmap.createBitmap(wrkImg, X, Y, w, w);
                            old.recycle();
                        }

                        OutputStream out = new FileOutputStream(f);
                        wrkImg.compress(Bitmap.CompressFormat.JPEG, 85, out);

                        out.flush();
                        out.close();
                    }
                }
                catch(OutOfMemoryError e){}
                catch(Exception e)      {}

                // Sent after the loop ends or after any error aborts it, so the receiver is
                // signalled either way.
                handler.sendEmptyMessage(0);


            }
        }.start();
        return false;
    }


    /**
     * Plain holder filled by readTemplate: the header ints in file order, plus repers from the
     * inflated payload.
     */
    public static class Template {
        int [] repers;
        int wM, hM;
        int mpX, mpY;
        int dist;
    }

}
