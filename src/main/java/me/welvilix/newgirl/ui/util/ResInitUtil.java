package me.welvilix.newgirl.ui.util;

import android.app.Activity;

import me.welvilix.newgirl.mgr.DrawResourceMgr;

/**
 * Loads the drawing resources (DrawResourceMgr.initResource: the part catalogues res1.json and
 * res2.json, from the cache or the bundled assets) off the UI thread, then calls the activity's
 * onResInitDone on the UI thread. The activity must implement ResInitListener.
 */
public class ResInitUtil {

    public interface ResInitListener {
        void onResInitDone();
    }

    /**
     * splash (true on the splash screen) and isNew (PhoneUtil.isNew) do not change what is loaded.
     */
    public void resInit(final Activity activity, boolean splash, boolean isNew) {
        new Thread() {
            @Override
            public void run() {
                DrawResourceMgr.initResource(activity.getApplicationContext());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ResInitListener) activity).onResInitDone();
                    }
                });
            }
        }.start();
    }
}
