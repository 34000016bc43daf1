/*
 * Reads and writes the app's settings in one private SharedPreferences file: the current template
 * number, camera facing, video mode, sound in recordings and frame rate. Each setting has a
 * default for a first start.
 */
package com.zenvetec.deformationcamera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's choices, kept in SharedPreferences so they survive a restart.
 */
public class Prefs {
    private static SharedPreferences prefs(Context context) {
        // Every getter and setter opens this same file by name, so a value written by one is read
        // by the other, also after a restart.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static int curTemplate(Context context) {
        return prefs(context).getInt("curTemplate", 0);
    }

    public static void setCurTemplate(Context context, int template) {
        // apply writes to disk asynchronously but updates the in-memory value at once, so the next
        // read already sees it.
        prefs(context).edit().putInt("curTemplate", template).apply();
    }

    /**
     * 0 is the back camera, 1 the front one (the default).
     */
    public static int facing(Context context) {
        return prefs(context).getInt("facing", 1);
    }

    public static void setFacing(Context context, int facing) {
        prefs(context).edit().putInt("facing", facing).apply();
    }

    public static boolean getVideoMode(Context context) {
        return prefs(context).getBoolean("videoMode", false);
    }

    public static void setVideoMode(Context context, boolean videoMode) {
        prefs(context).edit().putBoolean("videoMode", videoMode).apply();
    }

    public static boolean getWriteAudio(Context context) {
        return prefs(context).getBoolean("writeAudio", true);
    }

    public static void setWriteAudio(Context context, boolean writeAudio) {
        prefs(context).edit().putBoolean("writeAudio", writeAudio).apply();
    }

    public static float getFPS(Context context) {
        // No setter for this key exists in this class, so the value is 30 unless the file already
        // holds another one.
        return prefs(context).getFloat("fps", 30.0f);
    }
}
