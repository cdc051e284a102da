package com.bralerix.plugin.receiver;

import data.prefs.core.shared.PrefsHelper;

import android.content.Context;

/**
 * Clears the progress flags that a backup may have restored from an earlier install, so the
 * finger guide starts at the install button.
 */
public class FirstRunUpgrade {
    private final Context context;

    public FirstRunUpgrade(Context context) {
        this.context = context;
    }

    public void run() {
        PrefsHelper.putBoolean(context, "apply_kb", false);
        PrefsHelper.putBoolean(context, "apply_wallpaper", false);
    }
}
