package me.welvilix.newgirl.ui.util;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's wrapper of an analytics service (not rebuilt): page visits and events
 * are only written to the log.
 */
public class AnalyAgent {
    private static final String TAG = "AnalyAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    /**
     * A style was chosen on the main menu.
     */
    public static void onBtnGuide(Context context, String style) {
        Log.d(TAG, "guide " + style);
    }
}
