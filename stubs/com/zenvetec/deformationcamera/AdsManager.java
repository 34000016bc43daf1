package com.zenvetec.deformationcamera;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: initialisation completes at once and
 * no ad is ever shown.
 */
public class AdsManager {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    public static void initOnStart(Activity activity, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete();
    }

    public static void startAdsInView(Activity activity) {
    }

    public static void showInterstital(Activity activity) {
    }
}
