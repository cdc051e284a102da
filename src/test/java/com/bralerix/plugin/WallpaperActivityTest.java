/*
 * Runs the install path of the wallpaper flow under Robolectric, with one intent whose "source"
 * extra is "install" starting both a theme screen and a wallpaper screen. The wallpaper screen
 * must have written a non-empty wallpaper.jpg during setup and show its description. Clicking
 * install must set the system wallpaper, store "apply_wallpaper" as true, log the set_wallpaper
 * action and finish the screen. Resuming the theme screen afterwards must move its finger to the
 * install view and leave "apply_wallpaper" reading false.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.ikeyboard.theme.glitter.black.pink.R;

import data.prefs.core.shared.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The wallpaper screen, and the theme screen's finger once the wallpaper is set. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    @Test
    public void installSetsTheSavedWallpaperAndTheGuideStartsAgain() throws Exception {
        Device.installKeyboard();
        // Set before either screen is built, so both see it during setup().
        PrefsHelper.putBoolean(RuntimeEnvironment.getApplication(), "apply_kb", true);
        Intent fromNotification = new Intent().putExtra("source", "install");
        ActivityController<MainActivity> theme =
                Robolectric.buildActivity(MainActivity.class, fromNotification).setup();
        assertTrue(Device.fingerPointsAt(theme.get(), R.id.setAsWallpaperTV));

        ActivityController<WallpaperActivity> controller =
                Robolectric.buildActivity(WallpaperActivity.class, fromNotification).setup();
        Activity activity = controller.get();
        // The file sits in the app-specific external files directory, and setup() alone must have
        // written it.
        File saved = new File(activity.getExternalFilesDir(null), "wallpaper.jpg");
        assertTrue(saved.length() > 0);
        Device.awaitImages(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description).getVisibility());
        assertTrue(Device.fingerPointsAt(activity, R.id.install));
        Device.reattachAndRepeatFinger(controller);

        // The wallpaper, the flag and the log line are all checked straight after this synchronous
        // click.
        activity.findViewById(R.id.install).performClick();
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(PrefsHelper.getBoolean(activity, "apply_wallpaper"));
        assertTrue(Device.logged("action set_wallpaper install"));
        assertTrue(activity.isFinishing());

        // The pause and resume, followed by draining the main looper, make the theme screen run
        // its resume work before the finger and the flag are read.
        theme.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Device.fingerPointsAt(theme.get(), R.id.install));
        // False here means the flag was cleared or removed after the click, because getBoolean
        // also gives false for a key that is absent.
        assertFalse(PrefsHelper.getBoolean(activity, "apply_wallpaper"));
    }
}
