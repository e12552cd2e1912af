package net.cysalix.android.common.helper;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class AppAnimation {

    /**
     * Shorter than the 600 ms that LocationFragment waits for the closing slide.
     */
    private static final long SLIDING_DURATION = 400;

    /**
     * Slides the view's translationY from fromY to toY (pixels); the listener, if any, is told
     * when the slide ends. A null view does nothing.
     */
    public static void animateVerticallySliding(View view, float fromY, float toY, Animator.AnimatorListener listener) {
        if (view == null)
            return;
        // The view stays at toY after the slide. A later slide starts from the fromY passed in,
        // not from where the view is.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", fromY, toY);
        animator.setDuration(SLIDING_DURATION);
        if (listener != null)
            animator.addListener(listener);
        animator.start();
    }
}
