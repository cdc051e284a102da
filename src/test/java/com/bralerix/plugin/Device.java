package com.bralerix.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ikeyboard.theme.glitter.black.pink.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the device does around the app (packages it installs, time passing) and what it shows. */
public class Device {
    public static final String KEYBOARD = "com.bralerix.keyboard";

    /** Installs the keyboard app with a launcher activity. */
    public static void installKeyboard() {
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = KEYBOARD;
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(KEYBOARD, KEYBOARD + ".Main");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    /** Lets time pass on the main looper until the condition holds, for at most five seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The keyboard screenshot and, blurred from it, the backdrop have been shown. */
    public static void awaitImages(Activity activity) throws InterruptedException {
        ImageView screenshot = activity.findViewById(R.id.keyboard_screenshot);
        ImageView backdrop = activity.findViewById(R.id.iv_bg_blur);
        idleUntil(() -> screenshot.getDrawable() != null && backdrop.getDrawable() != null);
    }

    /** The screen leaves its window and comes back, resumes, and its finger loop repeats. */
    public static void reattachAndRepeatFinger(ActivityController<? extends Activity> controller) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        content.removeView(screen);
        content.addView(screen);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** StatsAgent wrote this Logcat line. */
    public static boolean logged(String message) {
        return ShadowLog.getLogsForTag("StatsAgent").stream().anyMatch(l -> l.msg.equals(message));
    }

    /** The finger is shown and its resting top lies within the button. */
    public static boolean fingerPointsAt(Activity activity, int buttonId) {
        View finger = activity.findViewById(R.id.finger);
        View button = activity.findViewById(buttonId);
        return finger.getVisibility() == View.VISIBLE
                && finger.getTop() >= button.getTop() && finger.getTop() < button.getBottom();
    }
}
