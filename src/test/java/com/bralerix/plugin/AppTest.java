/*
 * Checks what App.onCreate sets up: first-run detection through last_version, the launch and start
 * events that StatsAgent logs, the worker thread behind App.post, the emptying of Glide's bitmap
 * pool and the two receivers that post the apply notification. Tests call app.onCreate again to
 * act as a later start on the same stored preferences. Broadcasts are delivered only when the main
 * looper is idled, so each send is followed by idle().
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import data.prefs.core.shared.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The app start and what it registers; Robolectric has run App.onCreate before each test. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void firstRunClearsRestoredFlagsAndLaterStartsKeepThem() {
        // The start Robolectric already ran left 5 in last_version, so the next start sees it and
        // leaves apply_kb alone.
        assertEquals(5, PrefsHelper.getInt(app, "last_version", 0));
        PrefsHelper.putBoolean(app, "apply_kb", true);
        app.onCreate();
        assertTrue(PrefsHelper.getBoolean(app, "apply_kb"));

        // Resetting it to 0 makes the next start count as a first run, which clears apply_kb and
        // writes 5 back.
        PrefsHelper.putInt(app, "last_version", 0);
        app.onCreate();
        assertFalse(PrefsHelper.getBoolean(app, "apply_kb"));
        assertEquals(5, PrefsHelper.getInt(app, "last_version", 0));
    }

    @Test
    public void firstLaunchLogsAppLaunchOnceThenAppStart() {
        // kbd_version is -1 because no keyboard is installed in this test.
        assertTrue(Device.logged("event app_launch package=" + app.getPackageName()
                + " params={name=Glitter Black Pink Keyboard Theme, app_version=1, kbd_version=-1}"));
        // The app_launch preference is written on the worker looper, so that looper must run
        // before the read. The default of true makes the check fail unless false was stored.
        shadowOf(App.getWorkerHandler().getLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_launch", true));

        // Clearing the log lets the count below show that a later start logs app_start alone and
        // not app_launch again.
        ShadowLog.clear();
        app.onCreate();
        assertTrue(Device.logged("event app_start package=" + app.getPackageName() + " params=null"));
        assertEquals(1, ShadowLog.getLogsForTag("StatsAgent").size());
    }

    @Test
    public void postRunsOnTheWorkerThread() throws InterruptedException {
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The test expects a null task to be accepted without throwing and without stopping the
        // next task from running.
        App.post(null);
        App.post(() -> {
            thread.set(Thread.currentThread().getName());
            done.countDown();
        });
        // The task runs on another thread, so the latch waits up to five seconds and fails the
        // test rather than hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("Worker", thread.get());
    }

    @Test
    public void lowMemoryAndTrimEmptyGlidesBitmapPool() {
        // The same 8x8 ARGB_8888 size is asked for after each callback. The test expects null,
        // meaning the pool no longer hands back the bitmap that was put in.
        BitmapPool pool = Glide.get(app).getBitmapPool();
        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        app.onLowMemory();
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));

        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The pool is refilled first, so the trim callback is checked on its own, at its strongest
        // level.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void keyboardInstallPostsTheApplyNotification() {
        // A package other than the keyboard must post nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + Device.KEYBOARD)));
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensMainActivity("install");
    }

    @Test
    public void bootPostsTheApplyNotificationUntilTheThemeIsApplied() {
        // App start must have enabled BootReceiver, or no boot broadcast would reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        // With apply_kb true the theme counts as applied, so a boot posts nothing.
        PrefsHelper.putBoolean(app, "apply_kb", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());

        // With the flag cleared, the same broadcast posts one notification whose tap opens
        // MainActivity with source "boot".
        PrefsHelper.putBoolean(app, "apply_kb", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensMainActivity("boot");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private void assertOpensMainActivity(String source) {
        assertEquals(1, notifications().size());
        // Robolectric's PendingIntent shadow gives back the Intent that a tap on the notification
        // would start.
        Intent intent = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(source, intent.getStringExtra("source"));
    }
}
