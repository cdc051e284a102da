package com.bralerix.plugin.receiver;

import data.prefs.core.shared.PrefsHelper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bralerix.plugin.manager.PluginManager;

/**
 * Disabled in the manifest until the app has started once. At boot it reminds the user to apply
 * the theme while it is not applied.
 */
public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !PrefsHelper.getBoolean(context, "apply_kb")) {
            PluginManager.getInstance().showApplyNotification("boot");
        }
    }
}
