/*
 * Shows the wallpaper screen. A tap on either its button or its preview copies the saved image
 * into the system wallpaper, records the apply_wallpaper flag, logs the action with the caller's
 * source and closes the screen. The view's animation runs between onResume and onPause.
 */
package com.bralerix.plugin.activity;

import lib.core.stats.StatsAgent;
import data.prefs.core.shared.PrefsHelper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.glitter.black.pink.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the theme's wallpaper, which WallpaperInstallView saves as wallpaper.jpg, and sets it as
 * the system wallpaper.
 */
public class WallpaperActivity extends Activity {
    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.wallpaper, null);
        setContentView(wallpaperView);
        wallpaperView.setInstallDescription(getString(R.string.wallpaper_description));
        View.OnClickListener setListener = v -> applyWallpaper();
        wallpaperView.setOnInstallListener(setListener);
        wallpaperView.setOnPreviewInstallListener(setListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.stopAnimation();
    }

    private void applyWallpaper() {
        // The app-specific external files folder, which is where the view writes the image.
        File file = new File(getExternalFilesDir(null), "wallpaper.jpg");
        // An IOException, such as a missing file, skips the flag and the log. Try-with-resources
        // closes the stream in either case.
        try (InputStream in = new FileInputStream(file)) {
            WallpaperManager.getInstance(this).setStream(in);
            PrefsHelper.putBoolean(this, "apply_wallpaper", true);
            // The source extra is null when the starter set none. MainActivityTest shows
            // MainActivity forwarding its own source here.
            StatsAgent.logAction(this, "set_wallpaper", getIntent().getStringExtra("source"));
        } catch (IOException e) {
        }
        // Closes the screen whether or not the wallpaper was set.
        finish();
    }
}
