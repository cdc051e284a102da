/*
 * Shows a wallpaper install screen that previews the package's wallpaper, blurs it into the
 * background and loops a pointing finger over the install button. Once inflated, it looks up its
 * child views, writes the wallpaper drawable to a JPEG and has Glide load that file into the
 * screenshot view. Glide's ready callback blurs the same bitmap on a worker thread and posts it
 * back to the UI thread. On the first layout pass it positions the preview block and the finger;
 * each repeat of the finger animator makes the button ripple. The attached flag gates background
 * results, and detaching unregisters the listener and cancels the animator.
 */
package com.bralerix.plugin.view;

import lib.common.ui.tools.BitmapBlur;
import app.graphics.common.bitmap.BitmapFileWriter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.glitter.black.pink.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {
    private ImageView blurBackground;
    private ImageView screenshotView;
    private RelativeLayout previewLayout;
    private TextView descriptionView;
    private RippleTextView installButton;
    private ImageView fingerView;
    /**
     * Created by the first showFinger call and kept afterwards; it is null until then, which is
     * why the cancel paths check it.
     */
    private ValueAnimator fingerAnimator;
    private FingerAnimatorListener fingerListener;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow; the blur path reads it on
     * both threads.
     */
    private boolean attached;
    /**
     * Limits updateLayout to the first onLayout pass, because that method changes layout params,
     * which requests another layout.
     */
    private boolean laidOut;


    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An existing listener is retargeted instead of rebuilt; only a new one is registered on the
     * animator.
     */
    private void attachListener(RippleTextView button) {
        if (fingerListener != null) {
            fingerListener.setTarget(button);
        } else {
            fingerListener = new FingerAnimatorListener(button, fingerView);
            // The listener is registered only when it is created, so the animator never holds two
            // listeners that would each ripple on every repeat.
            fingerAnimator.addListener(fingerListener);
        }
    }

    private void setBlurredBackground(Bitmap source) {
        // Each call gets its own single-thread executor. Calling shutdown right after execute
        // still lets the queued task finish, and then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BitmapBlur.blur(source, 25);
                    // Checked on the worker thread to skip posting, then checked again inside the
                    // posted runnable, because the view can detach between post and run.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (!attached) {
                                    return;
                                }
                                blurBackground.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        });
        executor.shutdown();
    }

    /**
     * Moves the view diagonally up and left by distance pixels on both axes, then jumps back and
     * repeats forever, so onAnimationRepeat fires once every duration milliseconds.
     */
    private ValueAnimator createFingerAnimator(View view, int distance, int duration) {
        ValueAnimator valueAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -distance));
        valueAnimator.setDuration(duration);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        return valueAnimator;
    }

    private int getWallpaperResId(Resources resources, String packageName) {
        try {
            // getIdentifier returns 0 when the package has no drawable named "wallpaper"; that
            // case and any exception fall back to the bundled keyboard_background.
            int resId = resources.getIdentifier("wallpaper", "drawable", packageName);
            if (resId != 0) {
                return resId;
            }
        } catch (Exception e) {

        }
        return R.drawable.keyboard_background;
    }

    /**
     * Overwrites wallpaper.jpg in the app's external files directory on every call. Returns null
     * when that directory is unavailable, when the write reports failure or when anything throws,
     * and that null is what loadScreenshot hands to Glide.
     */
    private File saveWallpaper(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                return null;
            }
            Resources resources = context.getResources();
            int resId = getWallpaperResId(resources, context.getPackageName());
            Bitmap wallpaper = BitmapFactory.decodeResource(resources, resId);
            File file = new File(dir, "wallpaper.jpg");
            if (BitmapFileWriter.save(wallpaper, file)) {
                return file;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void showFinger() {
        RelativeLayout.LayoutParams fingerLayoutParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
        fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.description);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        // The left margin uses this view's current width, so the view must already be laid out.
        // The top margin is half the button's height plus the button's top margin, measured below
        // the description.
        fingerLayoutParams.setMargins(getWidth() * 3 / 4, layoutParams.height / 2 + layoutParams.topMargin, 0, 0);
        fingerView.setLayoutParams(fingerLayoutParams);
        fingerView.setVisibility(VISIBLE);

        if (fingerAnimator == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Scales the travel to screen height with integer division; for example, a display
            // 1920 pixels tall gives 1920*8/1080 = 14 pixels.
            int maxMove = (dm.heightPixels * 8) / 1080;
            fingerAnimator = createFingerAnimator(fingerView, maxMove, 1000);
            attachListener(installButton);
            fingerAnimator.start();
        } else {
            // Later calls only retarget the listener or recreate it after a detach; the animator
            // keeps its current state, and restartAnimation restarts it.
            attachListener(installButton);
        }
    }

    private void layoutPreview() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Half of the space left below the install button. For example, a height of 1600 with the
        // button bottom at 1200 gives a margin of 200. With the button bottom at 1800, the scroll
        // view is scrolled down 200 and the margin becomes 0.
        int topMargin = (getHeight() - installButton.getBottom()) / 2;
        if (topMargin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
            topMargin = 0;
        }
        layoutParams.topMargin = topMargin;
        previewLayout.setLayoutParams(layoutParams);
    }

    public void cancelAnimation() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    public void updateLayout() {
        layoutPreview();
        showFinger();
    }

    public void stopAnimation() {
        cancelAnimation();
    }

    public void resume() {
        restartAnimation();
    }

    public void loadScreenshot() {
        RequestListener<File, Bitmap> listener = new RequestListener<File, Bitmap>() {
            @Override
            public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    // The same bitmap shown in the preview is the source for the blurred
                    // background.
                    setBlurredBackground(resource);
                }
                return false;
            }
        };
        Glide.with(getContext())
                .load(saveWallpaper(getContext()))
                .asBitmap()
                .listener(listener)
                .into(screenshotView);
    }

    public void restartAnimation() {
        // showFinger runs first so a listener cleared by a detach is recreated. Cancelling and
        // then starting makes the loop begin again from its first frame even if it is already
        // running.
        showFinger();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Unregisters the listener, drops its view references and stops any running ripple.
        if (fingerListener != null) {
            fingerAnimator.removeListener(fingerListener);
            fingerListener.setFinger(null);
            fingerListener.setTarget(null);
            fingerListener = null;
        }
        if (fingerView != null) {
            // clearAnimation affects only view animations; the property animator is stopped
            // separately below.
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        descriptionView = findViewById(R.id.description);
        screenshotView = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        fingerView = findViewById(R.id.finger);
        // Runs as soon as the child views are found, which can be before attachment. If the view
        // is not yet attached when Glide reports ready, the blur is skipped.
        loadScreenshot();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            updateLayout();
            laidOut = true;
        }
    }


    public void setInstallDescription(CharSequence description) {
        // A null or empty description leaves the current text and visibility unchanged.
        if (descriptionView != null && !TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(VISIBLE);
        }
    }

    public void setOnInstallListener(OnClickListener onClickListener) {
        // A null listener is ignored, so this method never clears an existing click listener.
        if (onClickListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(onClickListener);
        }
    }


    public void setOnPreviewInstallListener(OnClickListener onClickListener) {
        if (onClickListener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(onClickListener);
        }
    }

    /**
     * Drives the install button ripple from the finger loop.
     */
    public static class FingerAnimatorListener extends AnimatorListenerAdapter {
        RippleTextView target;
        ImageView finger;

        public FingerAnimatorListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void setTarget(RippleTextView target) {
            // The ripple on the previous button is cleared before it is replaced, so
            // setTarget(null) on detach also stops any ripple in progress.
            if (this.target != null) {
                this.target.clearRipple();
            }
            this.target = target;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Ripple at the finger's position relative to the button
            target.showRipple(finger.getLeft() - target.getLeft(),
                    finger.getTop() - target.getTop());
        }
    }
}
