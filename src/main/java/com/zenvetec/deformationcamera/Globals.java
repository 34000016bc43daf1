/*
 * Keeps one lazily created instance that holds a bitmap to save and a portrait flag. The setters
 * create it on first use, and the getters return null or false until a setter has run.
 */
package com.zenvetec.deformationcamera;

import android.graphics.Bitmap;

public class Globals {
    private static Globals globals=null;
    private Bitmap bitmapToSave;
    private boolean portrait;
    public static boolean noAds=false;

    static void setBitmapToSave(Bitmap bitmap){
        if( globals== null )
            globals= new Globals();
        globals.bitmapToSave=bitmap;
    }

    static Bitmap getBitmapToSave(){
        // A recycled bitmap is returned as null, so callers never get one whose pixels have been
        // freed.
        if( globals!=null && globals.bitmapToSave!=null && ! globals.bitmapToSave.isRecycled())
            return globals.bitmapToSave;
        return null;
    }

    static void setPortrait(boolean portrait){
        if( globals== null )
            globals= new Globals();
        globals.portrait=portrait;
    }

    static boolean isPortrait(){
        if( globals== null )
            return false;
        return globals.portrait;
    }
}
