/*
 * Keeps one shared instance. Its init() must run before the other methods, since it fills in the
 * context and the keyboard package that they all read. MainActivity calls isKeyboardInstalled and
 * applyTheme. BootReceiver and PackageInstallReceiver call showApplyNotification, whose tap leads
 * back into MainActivity with a source extra. applyTheme records apply_kb when it can launch the
 * keyboard, and BootReceiver reads that flag to decide whether to remind the user.
 */
package com.bralerix.plugin.manager;

import lib.core.util.AppInfo;
import data.prefs.core.shared.PrefsHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ikeyboard.theme.glitter.black.pink.R;
import com.bralerix.plugin.activity.MainActivity;

/**
 * Knows the keyboard app this theme belongs to: whether it is installed, how to apply the theme in
 * it, and the notification that leads the user back to do so.
 */
public class PluginManager {
    private static final String CHANNEL_ID = "apply_theme";
    /**
     * The id is fixed, so a new apply notification replaces any earlier one rather than stacking.
     */
    private static final int NOTIFICATION_ID = 1;
    private static PluginManager instance;

    private Context context;
    private String keyboardPackage;

    /**
     * Creates the instance lazily; synchronized so that two threads never create two instances.
     */
    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public void init() {
        // The application context, which outlives any activity.
        context = App.getAppContext();
        keyboardPackage = AppInfo.getKeyboardPackage(context);
    }

    public String getKeyboardPackage() {
        return keyboardPackage;
    }

    public boolean isKeyboardInstalled() {
        // A negative version code means not installed; AppTest sees kbd_version=-1 on a device
        // without the keyboard.
        return AppInfo.getKeyboardVersionCode(context, keyboardPackage) >= 0;
    }

    /**
     * Opens the keyboard app with this theme's package, or the keyboard's store page when the
     * keyboard cannot be launched.
     */
    public void applyTheme(Context ctx) {
        // Null when the keyboard is missing or has no launcher activity, which leads to the store
        // branch.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(keyboardPackage);
        if (intent != null) {
            intent.putExtra("theme_package", ctx.getPackageName());
            // Set before starting the activity, so the flag is kept even if startActivity then
            // throws.
            PrefsHelper.putBoolean(ctx, "apply_kb", true);
        } else {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + keyboardPackage));
        }
        // When no app can handle the intent, for example when no store app is present, the
        // exception is dropped and nothing opens.
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * A tap on the notification opens MainActivity with the given source.
     */
    public void showApplyNotification(String source) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
        Notification.Builder builder;
        // Channels exist from Android 8.0 (API 26), so older devices build without one. Each call
        // may create the same channel again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // NEW_TASK lets the activity start from the application context, outside any existing
        // task.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("source", source)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and the same target give every call the same PendingIntent, and
        // FLAG_UPDATE_CURRENT rewrites its extras. So after "install" and then "boot", the tap
        // opens MainActivity with "boot". From Android 12 a mutability flag such as FLAG_IMMUTABLE
        // must be given.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, builder
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.notification_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
