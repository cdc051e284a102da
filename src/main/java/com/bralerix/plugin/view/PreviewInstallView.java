/*
 * Full-screen panel that previews a keyboard theme above an install button, with CTA text, logo,
 * optional description, a screenshot with a blurred copy as backdrop, and a set-wallpaper button.
 * Child views are found in onFinishInflate. The live preview is inflated from a ViewStub only when
 * initKeyboardPreview is called, and the pause, resume, start and stop methods forward to it. The
 * first layout pass runs refreshPreview once to prepare the preview, position it and play it. The
 * attached flag, set and cleared with the window, gates async image callbacks and click handling,
 * and detaching pauses and releases the preview.
 */
package com.bralerix.plugin.view;

import lib.core.stats.StatsAgent;
import lib.common.ui.tools.BitmapBlur;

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

public class PreviewInstallView extends RelativeLayout {
    private KeyboardPreview keyboardView;
    private View installContainer;
    private RelativeLayout previewLayout;
    private RippleTextView installButton;
    private TextView ctaButton;
    private ImageView logoView;
    private TextView installDescription;
    private ImageView screenshotView;
    private ImageView blurBackground;
    private String source;
    private RippleTextView setAsWallpaperButton;

    /**
     * attached mirrors window attachment and is read from background and callback code before
     * views are touched. layoutDone limits the layout-time refresh to the first pass.
     */
    private boolean attached;
    private boolean layoutDone;

    public PreviewInstallView(Context context, AttributeSet attrs) {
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
        View blockView = findViewById(R.id.blockView);
        // swallows clicks so they do not reach the views below
        blockView.setOnClickListener(view -> {
        });
        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        // Only the wallpaper button is wired here; the install button gets its listener from
        // setOnInstallListener.
        setAsWallpaperButton.setOnClickListener(v -> onWallpaperClick(v));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // refreshPreview calls setLayoutParams, which requests another layout; without this flag
        // every pass would trigger a further refresh.
        if (!layoutDone) {
            refreshPreview();
            layoutDone = true;
        }
    }

    /**
     * The click is logged even when nothing launches. The activity starts only while the view is
     * attached and shown. Because it starts from the application context, FLAG_ACTIVITY_NEW_TASK
     * is needed, and a failure to start is swallowed.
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
        }
    }

    /**
     * Centres the preview area in the space left below installContainer's bottom. Example: a
     * height of 1920 and a bottom at 1500 give a top margin of 210. A bottom at 2100 gives -300,
     * so the scroll view is moved down by 180 and the margin becomes 0.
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

    public void pausePreview() {
        if (keyboardView != null) {
            keyboardView.pause();
        }
    }

    public void stopPreview() {
        // Pauses before stopping, the same order used on detach.
        if (keyboardView != null) {
            keyboardView.pause();
            keyboardView.stop();
        }
    }

    /**
     * A ViewStub can be inflated only once, and afterwards it is no longer found by this id, so
     * the null check keeps later calls from inflating again. Until this runs, every preview
     * control method here does nothing.
     */
    public void initKeyboardPreview() {
        if (keyboardView == null) {
            ViewStub keyboardContainer = findViewById(R.id.theme_preview);
            keyboardView = new KeyboardPreview(keyboardContainer.inflate());
        }
    }

    /**
     * The margin is set between prepare and play, so playback starts with the preview already in
     * its final position.
     */
    public void refreshPreview() {
        if (keyboardView != null) {
            keyboardView.prepare();
        }
        adjustPreviewMargin();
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

    public void showPreview() {
        if (keyboardView != null) {
            keyboardView.play();
        }
    }

    /**
     * The int is used as a string resource id.
     */
    public void setCta(int cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

    /**
     * A null or empty description leaves the current text and visibility as they are, so a
     * description can't be hidden again through this method.
     */
    public void setInstallDescription(CharSequence description) {
        if (installDescription != null && !TextUtils.isEmpty(description)) {
            installDescription.setText(description);
            installDescription.setVisibility(VISIBLE);
        }
    }

    /**
     * Both listener methods return false, so Glide still puts the bitmap into screenshotView; the
     * blurred copy is made only if the view is attached when the image arrives.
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
     * Adds the push-icon padding around URL logos; the resource overload below leaves the padding
     * as it is.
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

    /**
     * A null listener is ignored rather than clearing an earlier one.
     */
    public void setOnInstallListener(OnClickListener onInstallListener) {
        if (onInstallListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(onInstallListener);
        }
    }

    /**
     * Blurs off the main thread using a new single-thread executor per call, shut down after its
     * one task, with radius 25. attached is checked again on the UI thread because the view may
     * detach while blurring. On any failure the backdrop stays unchanged.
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

    public void setSource(String source) {
        // Passed as the "source" extra when the wallpaper screen is opened; it is null if never
        // set.
        this.source = source;
    }
}
