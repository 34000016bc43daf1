/*
 * Switches an activity between visible bars and hidden ones by setting system UI flags on an
 * anchor view. It also shows or hides the AppCompat action bar and reports each switch to an
 * optional listener. The caller's FLAG_ bits pick which bars hide. setup must be called for the
 * hider to notice the system revealing its bars.
 */
package com.zenvetec.deformationcamera.util;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hides and shows the system UI (status bar with FLAG_FULLSCREEN, navigation bar with
 * FLAG_HIDE_NAVIGATION) and the action bar of an activity, and tells a listener.
 */
public class SystemUiHider {
    public static final int FLAG_FULLSCREEN = 0x2;
    public static final int FLAG_HIDE_NAVIGATION = 0x4;

    private final Activity mActivity;
    private final View mAnchorView;
    private final int mHideFlags;
    private boolean mVisible = true;
    private OnVisibilityChangeListener mListener;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        // Low profile is always included. Flags 0 only dim the bars, while flags 0x6 give
        // LOW_PROFILE, FULLSCREEN and HIDE_NAVIGATION together.
        int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if ((flags & FLAG_FULLSCREEN) != 0) hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if ((flags & FLAG_HIDE_NAVIGATION) != 0) hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        mHideFlags = hideFlags;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    /**
     * Follows the system: when it shows its bars again (a swipe), the listener is told.
     */
    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                // Reacts only while hidden, and as soon as any requested hide bit is cleared.
                // Comparing with the full mask also catches a partial reveal, such as the
                // navigation bar returning while fullscreen stays.
                if (!mVisible && (vis & mHideFlags) != mHideFlags) show();
            }
        });
    }

    public void hide() {
        setVisible(false);
    }

    public void show() {
        setVisible(true);
    }

    public void toggle() {
        setVisible(!mVisible);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mListener = listener;
    }

    private void setVisible(boolean visible) {
        // mVisible is updated before the flags change, so a visibility callback caused by this
        // change is judged against the new state.
        mVisible = visible;
        mAnchorView.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : mHideFlags);
        // Only AppCompat activities that have an action bar get it toggled; any other activity
        // keeps just the system bar change.
        if (mActivity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) mActivity).getSupportActionBar();
            if (bar != null) {
                if (visible) bar.show();
                else bar.hide();
            }
        }
        if (mListener != null) mListener.onVisibilityChange(visible);
    }
}
