package com.bralerix.plugin.keyboard;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

/**
 * Animates the keyboard inflated from the theme_preview stub: one repeating animator presses its
 * keys (the row's children) one after another.
 */
public class KeyboardPreview {
    private static final long KEY_DURATION = 400;

    private final ViewGroup keyboard;
    private ValueAnimator animator;
    private View pressedKey;

    public KeyboardPreview(View keyboard) {
        this.keyboard = (ViewGroup) keyboard;
    }

    /**
     * Builds the animator once; later calls keep it.
     */
    public void prepare() {
        if (animator != null) {
            return;
        }
        final int keys = keyboard.getChildCount();
        animator = ValueAnimator.ofInt(0, keys);
        animator.setDuration(KEY_DURATION * keys);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // The value reaches keys only at the very end of a cycle, which still shows the last key.
        animator.addUpdateListener(a ->
                press(keyboard.getChildAt(Math.min((Integer) a.getAnimatedValue(), keys - 1))));
    }

    /**
     * Plays from the first key.
     */
    public void start() {
        prepare();
        animator.start();
    }

    /**
     * Starts the animator if it is not running, or resumes it if it was paused.
     */
    public void play() {
        if (animator == null) {
            return;
        }
        if (animator.isPaused()) {
            animator.resume();
        } else if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void pause() {
        if (animator != null) {
            animator.pause();
        }
    }

    public void resume() {
        if (animator != null) {
            animator.resume();
        }
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
        press(null);
    }

    public void release() {
        stop();
        animator = null;
    }

    private void press(View key) {
        if (pressedKey == key) {
            return;
        }
        if (pressedKey != null) {
            pressedKey.setPressed(false);
        }
        pressedKey = key;
        if (key != null) {
            key.setPressed(true);
        }
    }
}
