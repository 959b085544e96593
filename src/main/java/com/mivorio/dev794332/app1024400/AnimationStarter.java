/*
 * Runnable that starts a stored animation on a view when run. It does nothing if the view has been
 * garbage-collected, the animation is null or the view is GONE.
 */
package com.mivorio.dev794332.app1024400;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    /**
     * A weak reference means a queued runnable does not keep the view alive.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        View animView = viewRef.get();
        Animation anim = this.animation;
        if (animView == null || anim == null) {
            return;
        }
        if (animView.getVisibility() == View.GONE) {
            return;
        }
        animView.startAnimation(anim);
    }
}
