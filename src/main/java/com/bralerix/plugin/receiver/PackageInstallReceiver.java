/*
 * Registered from code at run time, so it hears installs only while the app's process is alive.
 * Each PACKAGE_ADDED broadcast is compared with the keyboard package, and on a match PluginManager
 * posts the apply notification with source "install".
 */
package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.bralerix.plugin.manager.PluginManager;

/**
 * Offers to apply the theme as soon as the keyboard app gets installed.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // PACKAGE_ADDED carries a package: URI, and a filter without a data scheme would not match
        // it.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        PluginManager manager = PluginManager.getInstance();
        // For package:com.bralerix.keyboard the scheme-specific part is com.bralerix.keyboard; any
        // other package is ignored.
        if (data != null && manager.getKeyboardPackage().equals(data.getSchemeSpecificPart())) {
            manager.showApplyNotification("install");
        }
    }
}
