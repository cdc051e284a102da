/*
 * Theme preview panel with the same keyboard preview, images, buttons and lifecycle as the install
 * panel, plus an animated finger that points at the button the user should press next.
 * updateFingerPosition picks that button from the description's visibility, the source and two
 * stored flags, places the finger view and, on the first call, creates and starts an endlessly
 * repeating animator. One FingerAnimationListener stays attached to that animator and is
 * retargeted when the button changes; on each repeat it draws a ripple on the target. The first
 * layout pass, wallpaper clicks and restartFingerAnimation all reposition the finger. Detaching
 * removes the listener, cancels the animation and releases the keyboard preview.
 */
package com.bralerix.plugin.view;

import lib.core.stats.StatsAgent;
import lib.common.ui.tools.BitmapBlur;
import data.prefs.core.shared.PrefsHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.glitter.black.pink.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout {
    private KeyboardPreview keyboardView;
    private View installContainer;
    private RelativeLayout previewLayout;
    private RippleTextView installButton;
    private TextView ctaButton;
    private ImageView logoView;
    private TextView installDescription;
    private ImageView screenshotView;
    private ImageView blurBackground;
    private ImageView fingerView;
    private String source;
    private RippleTextView setAsWallpaperButton;

    /**
     * attached gates async and click work, and layoutDone limits the layout-time refresh to one
     * pass. fingerAnimator is created once and reused, and fingerListener is the single listener
     * kept on it.
     */
    private boolean attached;
    private boolean layoutDone;
    private ValueAnimator fingerAnimator;
    private FingerAnimationListener fingerListener;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        // Unregisters the listener, drops its view references and stops the animation, so the
        // animator no longer touches these views after detach.
        if (fingerListener != null) {
            fingerAnimator.removeListener(fingerListener);
            fingerListener.setFinger(null);
            fingerListener.setTarget(null);
            fingerListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (keyboardView != null) {
            keyboardView.pause();
            keyboardView.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        installDescription = findViewById(R.id.description);
        screenshotView = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        logoView = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        fingerView = findViewById(R.id.finger);

        View blockView = findViewById(R.id.blockView);
        // swallows clicks so they do not reach the views below
        blockView.setOnClickListener(view -> {
        });
        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(v -> onWallpaperClick(v));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!layoutDone) {
            // Runs on the first layout because the finger's margins depend on getWidth(); this
            // refresh also creates and starts the finger animation.
            refreshPreview();
            layoutDone = true;
        }
    }

    /**
     * Logs every click but launches only while attached and shown; the finger is moved afterwards
     * even if startActivity threw.
     */
    private void onWallpaperClick(View v) {
        StatsAgent.logAction(App.getAppContext(),
                "set_wallpaper_button", "set_click");
        if (attached && isShown()) {
            try {
                Intent wallpaperActivity = new Intent();
                wallpaperActivity.setClass(getContext(), WallpaperActivity.class);
                wallpaperActivity.putExtra("source", source);
                wallpaperActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(wallpaperActivity);
            } catch (Exception e) {
            }
            updateFingerPosition();
        }
    }

    /**
     * Chooses which button the finger points at, checking in this order: a visible description
     * puts the finger below it and aims at install; a "splash" source puts it below the logo and
     * aims at install; if "apply_kb" is not set it aims at install; if "apply_wallpaper" is not
     * set it goes below the install container and aims at the wallpaper button. Otherwise
     * "apply_wallpaper" is reset to false and install is the target. addRule(BELOW) replaces any
     * earlier BELOW anchor, so repeated calls move the finger rather than adding to it.
     */
    private void updateFingerPosition() {
        RippleTextView btn = installButton;
        ViewGroup.MarginLayoutParams btnParams =
                (ViewGroup.MarginLayoutParams) btn.getLayoutParams();
        RelativeLayout.LayoutParams fingerParams =
                (LayoutParams) fingerView.getLayoutParams();
        if (installDescription.getVisibility() == View.VISIBLE) {
            fingerParams.addRule(RelativeLayout.BELOW, R.id.description);
        } else if ("splash".equals(source)) {
            btn = installButton;
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            btnParams = (MarginLayoutParams) installButton.getLayoutParams();
        } else if (!PrefsHelper.getBoolean(App.getAppContext(), "apply_kb")) {
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            btnParams = (MarginLayoutParams) installButton.getLayoutParams();
        } else if (!PrefsHelper.getBoolean(App.getAppContext(), "apply_wallpaper")) {
            btn = setAsWallpaperButton;
            btnParams = (MarginLayoutParams) setAsWallpaperButton.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.install_container);
        } else {
            PrefsHelper.putBoolean(App.getAppContext(), "apply_wallpaper", false);
            btn = installButton;
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            btnParams =
                    (MarginLayoutParams) installButton.getLayoutParams();
        }
        // Left margin is three quarters of the panel width; top margin is half the button height
        // plus the button's top margin. Example: a width of 1080 and a 144 px button with a 24 px
        // margin give margins of 810 and 96.
        fingerParams.setMargins(3 * getWidth() / 4, btnParams.height / 2 + btnParams.topMargin, 0, 0);
        fingerView.setLayoutParams(fingerParams);
        fingerView.setVisibility(View.VISIBLE);
        if (fingerAnimator == null) {
            // Scales the travel with screen height: 1920 px gives 1920 * 8 / 1080 = 14 px after
            // integer division. Each cycle lasts 1000 ms.
            int distance = (getResources().getDisplayMetrics().heightPixels * 8) / 1080;
            fingerAnimator = createFingerAnimator(fingerView, distance, 1000);
            // The listener is attached before start so the first repeat already draws a ripple.
            attachListener(btn);
            fingerAnimator.start();
        } else {
            attachListener(btn);
        }
    }

    /**
     * Needs fingerAnimator to be non-null. An existing listener is retargeted, which clears the
     * ripple on the old button, so the animator never has more than one listener.
     */
    private void attachListener(RippleTextView target) {
        if (fingerListener != null) {
            fingerListener.setTarget(target);
        } else {
            fingerListener = new FingerAnimationListener(target, fingerView);
            fingerAnimator.addListener(fingerListener);
        }
    }

    /**
     * Centres the preview in the space below installContainer; when that space is negative, it
     * scrolls by twice the shortfall and sets the margin to 0.
     */
    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams previewParams = (MarginLayoutParams) previewLayout.getLayoutParams();
        int top = (getHeight() - installContainer.getBottom()) / 2;
        if (top < 0) {
            ScrollView sv = findViewById(R.id.scrollView);
            sv.scrollTo(0, installContainer.getBottom() - getHeight());
            top = 0;
        }
        previewParams.topMargin = top;
        previewLayout.setLayoutParams(previewParams);
    }

    /**
     * Cancels the finger and pauses the keyboard, but unlike detach it does not release the
     * keyboard preview.
     */
    public void stopPreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (keyboardView != null) {
            keyboardView.pause();
        }
    }

    /**
     * Inflates the ViewStub at most once; until this runs, the keyboard calls in the other methods
     * do nothing.
     */
    public void initKeyboardPreview() {
        if (keyboardView == null) {
            ViewStub keyboardContainer = findViewById(R.id.theme_preview);
            keyboardView = new KeyboardPreview(keyboardContainer.inflate());
        }
    }

    public void refreshPreview() {
        if (keyboardView != null) {
            keyboardView.prepare();
        }
        adjustPreviewMargin();
        // On the first call this creates and starts the finger animator.
        updateFingerPosition();
        if (keyboardView != null) {
            keyboardView.play();
        }
    }

    public void resumePreview() {
        if (keyboardView != null) {
            keyboardView.resume();
        }
    }

    public void startPreview() {
        if (keyboardView != null) {
            keyboardView.start();
        }
    }

    /**
     * updateFingerPosition comes first so the animator exists; cancel then start restarts it from
     * the untranslated position.
     */
    public void restartFingerAnimation() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (keyboardView != null) {
            keyboardView.play();
        }
    }

    public void setCta(int cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

    public void setInstallDescription(CharSequence description) {
        // Null or empty text is ignored. Making the description visible also makes it the finger's
        // anchor the next time the finger is positioned.
        if (installDescription != null && !TextUtils.isEmpty(description)) {
            installDescription.setText(description);
            installDescription.setVisibility(VISIBLE);
        }
    }

    /**
     * The listeners return false so Glide still shows the screenshot; the backdrop is blurred only
     * if the view is attached when the image arrives.
     */
    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext())
                .load(url).asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, String model,
                                                   Target<Bitmap> target,
                                                   boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(bitmap);
                        }
                        return false;
                    }
                })
                .into(screenshotView);
    }

    public void setKeyboardScreenshotRes(int resId) {
        Glide.with(getContext())
                .load(resId).asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap,
                                                   Integer model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(bitmap);
                        }
                        return false;
                    }
                })
                .into(screenshotView);
    }

    /**
     * The padding is applied only to URL logos; the resource overload keeps whatever padding is
     * already set.
     */
    public void setLogo(String url) {
        int logoPadding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        logoView.setPadding(logoPadding, logoPadding, logoPadding, logoPadding);
        Glide.with(getContext()).load(url).into(logoView);
    }

    public void setLogo(int resId) {
        logoView.setImageResource(resId);
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

    public void setOnInstallListener(OnClickListener onInstallListener) {
        if (onInstallListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(onInstallListener);
        }
    }

    /**
     * Makes a tap anywhere on the preview area act like the install action; a null listener is
     * ignored.
     */
    public void setOnPreviewInstallListener(OnClickListener onInstallListener) {
        if (onInstallListener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(onInstallListener);
        }
    }

    /**
     * Blurs with radius 25 on a throwaway single-thread executor and sets the result only if the
     * view is still attached both after the blur and on the UI thread; exceptions leave the
     * backdrop as it was.
     */
    private void blurAndShow(final Bitmap bitmap) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap resBitmap = BitmapBlur.blur(bitmap, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(resBitmap);
                                }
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
     * Moves the target diagonally up-left by distance px, forever, and RESTART snaps back to the
     * origin each cycle, which looks like a repeated tap.
     */
    private ValueAnimator createFingerAnimator(View target, int distance, int duration) {
        ValueAnimator valueAnimator = ObjectAnimator.ofPropertyValuesHolder(
                target,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, -distance),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f, -distance)
        );
        valueAnimator.setDuration(duration);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        return valueAnimator;
    }

    /**
     * Used as the wallpaper screen's "source" extra and compared with "splash" when the finger is
     * placed.
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Static, so it keeps no reference to the outer view; detach clears its two view fields after
     * removing it from the animator.
     */
    public static class FingerAnimationListener extends AnimatorListenerAdapter {
        RippleTextView target;
        ImageView finger;

        public FingerAnimationListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Clears the ripple on the previous target, even when the same button is passed in again.
         */
        public void setTarget(RippleTextView target) {
            if (this.target != null) {
                this.target.clearRipple();
            }
            this.target = target;
        }

        /**
         * The ripple centre is the difference between the finger's and the button's left and top
         * edges, which is the finger's spot inside the button when both share a parent. Example:
         * finger left 810 and button left 60 give x = 750.
         */
        @Override
        public void onAnimationRepeat(Animator animation) {
            target.showRipple(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }
}
