/*
 * Picks one of two preview screens once, in onCreate, from whether PluginManager finds the
 * keyboard app. It then drives that screen's animations from the activity lifecycle. Taps on
 * either screen go to PluginManager.applyTheme, which opens the keyboard when it can be launched
 * and the keyboard's store page otherwise. Each lifecycle callback tests themeView for null to
 * tell which screen it is driving.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.glitter.black.pink.R;
import com.bralerix.plugin.manager.PluginManager;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * Launcher screen. Without the keyboard it shows PreviewInstallView, which leads to the keyboard's
 * store page; with the keyboard it shows PreviewThemeView, which applies the theme. Exactly one of
 * the two view fields is set.
 */
public class MainActivity extends Activity {
    private PreviewInstallView installView;
    private PreviewThemeView themeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notifications from PluginManager pass "boot" or "install" here. A plain launch has no
        // extra and falls back to "splash". The value reaches the screen through setSource.
        String source = getIntent().getStringExtra("source");
        if (source == null) {
            source = "splash";
        }
        // One listener serves every tap. On the install screen the keyboard is missing, so
        // applyTheme finds no launch intent and opens the store page instead.
        View.OnClickListener applyListener = v -> PluginManager.getInstance().applyTheme(this);
        // The keyboard is checked only here, so installing it while this activity lives does not
        // swap screens until onCreate runs again.
        if (PluginManager.getInstance().isKeyboardInstalled()) {
            themeView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.preview_theme, null);
            setContentView(themeView);
            themeView.setSource(source);
            themeView.setCta(R.string.cta_apply);
            themeView.initKeyboardPreview();
            themeView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            themeView.setLogo(R.drawable.ic_launcher);
            themeView.setOnInstallListener(applyListener);
            // The theme screen also applies the theme on a tap on its preview area, not only on
            // its button.
            themeView.setOnPreviewInstallListener(applyListener);
        } else {
            installView = (PreviewInstallView) getLayoutInflater().inflate(R.layout.preview_install, null);
            setContentView(installView);
            installView.setSource(source);
            installView.setCta(R.string.cta_get_keyboard);
            installView.setInstallDescription(getString(R.string.install_description));
            installView.initKeyboardPreview();
            installView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            installView.setLogo(R.drawable.ic_launcher);
            installView.setOnInstallListener(applyListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (themeView != null) {
            themeView.startPreview();
        } else {
            installView.startPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (themeView != null) {
            themeView.resumePreview();
            themeView.restartFingerAnimation();
        } else {
            installView.resumePreview();
            installView.showPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (themeView != null) {
            themeView.stopPreview();
        } else {
            // MainActivityTest shows that the pressed key stays in place while paused, and that
            // the press moves on again after onResume calls resumePreview.
            installView.pausePreview();
        }
    }
}
