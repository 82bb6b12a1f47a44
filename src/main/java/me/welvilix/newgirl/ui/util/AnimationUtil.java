package me.welvilix.newgirl.ui.util;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * Panel animations of the drawing screen. Codes: 11 slides a view up out of sight, 12 slides it
 * back in; 15 turns the panel arrow over (panel closing), 16 turns it back (panel opening).
 */
public class AnimationUtil {
    private static final long DURATION = 300;
    // isRuning is true until this uptime
    private static long busyUntil;

    public interface AnimDone {
        void onAnimDone();
    }

    public static boolean isRuning() {
        return SystemClock.uptimeMillis() < busyUntil;
    }

    public static void startAnimation(View view, int code) {
        startAnimation(view, code, null);
    }

    /**
     * done, when not null, runs once the animation has ended.
     */
    public static void startAnimation(View view, int code, final AnimDone done) {
        Animation anim;
        switch (code) {
        case 11:
            anim = slide(0, -1);
            break;
        case 12:
            anim = slide(-1, 0);
            break;
        case 15:
            anim = turn(0, 180);
            break;
        case 16:
            anim = turn(180, 360);
            break;
        default:
            return;
        }
        anim.setDuration(DURATION);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (done != null) {
                    done.onAnimDone();
                }
            }
        });
        busyUntil = SystemClock.uptimeMillis() + DURATION;
        view.startAnimation(anim);
    }

    private static Animation slide(float fromY, float toY) {
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
    }

    private static Animation turn(float from, float to) {
        return new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    }

    /**
     * Slides the view down by distance, ending with its bottom margin at -offset.
     */
    public static void resBottomOut(View view, int distance, int offset) {
        moveBottom(view, distance - offset, -offset);
    }

    /**
     * Slides the view up by distance, ending with its bottom margin at -offset.
     */
    public static void resBottomIn(View view, int distance, int offset) {
        moveBottom(view, -offset - distance, -offset);
    }

    private static void moveBottom(final View view, int from, int to) {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        ValueAnimator va = ValueAnimator.ofInt(from, to);
        va.setDuration(DURATION);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.bottomMargin = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        busyUntil = SystemClock.uptimeMillis() + DURATION;
        va.start();
    }
}
