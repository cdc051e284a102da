/*
 * Drives MainActivity in both device states. Without the keyboard it checks the install screen,
 * its animated key row across pause and resume, and the store intent. With the keyboard it checks
 * the theme screen, where the finger points for each source and apply_kb value, and the keyboard
 * launch carrying theme_package. It also checks the wallpaper button's hand-off to
 * WallpaperActivity and how the view's setters treat URLs, empty text and a null listener.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;
import com.ikeyboard.theme.glitter.black.pink.R;

import data.prefs.core.shared.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

/** The launcher screen, without and with the keyboard app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The colour of the finger image. */
    private static final int FINGER = 0xFFFFC107;

    @Test
    public void withoutTheKeyboardTheInstallScreenLeadsToTheStore() throws Exception {
        // frames run only as the clock moves, so the endless key animation can be watched
        ShadowChoreographer.setPaused(true);
        // setup() runs create, start and resume, so the key animation is already running.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        assertTrue(screen(activity) instanceof PreviewInstallView);
        assertEquals("Get Keyboard", text(activity, R.id.ctaBtn));
        assertEquals(activity.getString(R.string.install_description), text(activity, R.id.description));
        // the keyboard row that replaced the theme_preview stub
        ViewGroup keys = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.rlPreview)).getChildAt(1);
        // Half a second of frames moves the press. The first sample must be a real key, and after
        // a second half second a different key must be pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int pressed = pressedKey(keys);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(-1, pressed);
        assertNotEquals(pressed, pressedKey(keys));
        // While paused, the pressed key stays the same through another 500 ms.
        controller.pause();
        pressed = pressedKey(keys);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(pressed, pressedKey(keys));
        // After resume the press moves on again.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(pressed, pressedKey(keys));
        Device.awaitImages(activity);

        // Without the keyboard there is no launch intent, so applyTheme falls back to the store
        // URI for Device.KEYBOARD.
        activity.findViewById(R.id.install).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + Device.KEYBOARD, store.getDataString());
    }

    @Test
    public void withTheKeyboardTheFingerGuidesAndInstallAppliesTheTheme() throws Exception {
        // Installed before setup, since MainActivity picks its screen only once, in onCreate.
        Device.installKeyboard();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        assertTrue(screen(activity) instanceof PreviewThemeView);
        assertEquals("Apply", text(activity, R.id.ctaBtn));
        Device.awaitImages(activity);
        // With apply_kb unset and no source, the finger rests on the install button.
        assertTrue(Device.fingerPointsAt(activity, R.id.install));
        // Detaching, reattaching and a pause-resume cycle must run without an exception; no
        // assertion follows.
        Device.reattachAndRepeatFinger(controller);

        // Marks the theme as applied without a tap.
        PrefsHelper.putBoolean(activity, "apply_kb", true);
        // Opened with source "boot", the screen now points at the set-as-wallpaper button. Opened
        // with no source, it still points at install.
        Activity fromNotification = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("source", "boot")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Device.fingerPointsAt(fromNotification, R.id.setAsWallpaperTV));
        Activity fromLauncher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Device.fingerPointsAt(fromLauncher, R.id.install));

        // Cleared so that the assertion below shows the tap itself sets apply_kb.
        PrefsHelper.putBoolean(activity, "apply_kb", false);
        activity.findViewById(R.id.install).performClick();
        Intent keyboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(Device.KEYBOARD, keyboard.getComponent().getPackageName());
        // The launch intent carries this theme's package name under theme_package.
        assertEquals(activity.getPackageName(), keyboard.getStringExtra("theme_package"));
        assertTrue(PrefsHelper.getBoolean(activity, "apply_kb"));
        // A tap on the preview area goes through the same listener and launches the keyboard
        // again.
        activity.findViewById(R.id.rlPreview).performClick();
        assertEquals(Device.KEYBOARD, shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void setAsWallpaperOpensTheWallpaperScreen() {
        // No keyboard is installed, so this is the install screen, which also has the wallpaper
        // button.
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("source", "install")).setup().get();
        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        // The click is logged as a StatsAgent action.
        assertTrue(Device.logged("action set_wallpaper_button set_click"));
        Intent wallpaper = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
        // The source given to MainActivity travels on to WallpaperActivity.
        assertEquals("install", wallpaper.getStringExtra("source"));
    }

    /**
     * NATIVE graphics lets the test read real pixels back from the image views.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewCallsLoadUrlsAndIgnoreEmptyValues() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreviewInstallView view = (PreviewInstallView) screen(activity);
        Device.awaitImages(activity);
        // A copy of the finger drawable in the cache gives a file: URL whose image has a known
        // colour at its centre.
        File image = new File(activity.getCacheDir(), "finger.png");
        try (InputStream in = activity.getResources().openRawResource(R.drawable.finger)) {
            Files.copy(in, image.toPath());
        }
        String url = Uri.fromFile(image).toString();
        view.setKeyboardScreenshotImageUrl(url);
        view.setLogo(url);
        ImageView screenshot = activity.findViewById(R.id.keyboard_screenshot);
        ImageView logo = activity.findViewById(R.id.ic_icon);
        // Loading is asynchronous, so the test waits until both views draw FINGER at their centre.
        Device.idleUntil(() -> centerColor(screenshot) == FINGER && centerColor(logo) == FINGER);
        // A logo set from a URL gets push_icon_padding as its top padding.
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding),
                logo.getPaddingTop());

        view.setCta("Install");
        assertEquals("Install", text(activity, R.id.ctaBtn));
        // An empty description is ignored, and the resource text stays.
        view.setInstallDescription("");
        assertEquals(activity.getString(R.string.install_description), text(activity, R.id.description));
        // A null listener is ignored, so the earlier listener still sends the click to the store.
        view.setOnInstallListener(null);
        activity.findViewById(R.id.install).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static View screen(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int centerColor(ImageView view) {
        // Before layout the view has no size and createBitmap would throw; returning 0 keeps
        // idleUntil waiting.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /**
     * Returns the index of the first pressed key, or -1 if none is pressed.
     */
    private static int pressedKey(ViewGroup keys) {
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (keys.getChildAt(i).isPressed()) {
                return i;
            }
        }
        return -1;
    }
}
