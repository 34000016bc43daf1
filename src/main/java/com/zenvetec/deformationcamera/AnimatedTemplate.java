package com.zenvetec.deformationcamera;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Plays a template in the live picture: while it runs, the strength of the deformation swings
 * from none to full and back every PERIOD milliseconds. MyFaceDetector.deform reads it.
 */
public class AnimatedTemplate {
    private static final long PERIOD = 2000;
    private static AnimatedTemplate instance = null;
    private boolean run = false;
    private long startTime;
    private Templates.Template template;

    public static synchronized AnimatedTemplate getInstance() {
        if (instance == null)
            instance = new AnimatedTemplate();
        return instance;
    }

    public boolean isRun() {
        return run;
    }

    public void startAnimation(Activity activity, int templateNumber) {
        template = new Templates().readTemplate(activity, templateNumber);
        startTime = SystemClock.uptimeMillis();
        run = true;
    }

    public void stopAnimation() {
        run = false;
    }

    Templates.Template getTemplate() {
        return template;
    }

    /**
     * Strength in percent now: 0 at the start, 100 after half a period, 0 again after a period.
     */
    int getStrength() {
        long t = (SystemClock.uptimeMillis() - startTime) % PERIOD;
        return (int) ((t < PERIOD / 2 ? t : PERIOD - t) * 200 / PERIOD);
    }
}
