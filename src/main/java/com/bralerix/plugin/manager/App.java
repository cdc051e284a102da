/*
 * Application subclass that sets up process-wide state before any activity runs: a lazily created
 * background HandlerThread, a static reference to itself, and the libraries the app uses. onCreate
 * brings up the worker handler first, then initialises the libraries and records a launch or start
 * event. It then registers the two receivers, runs a first-run step once and starts activity
 * tracking. post() and getAppContext() expose the shared worker and instance to other classes. The
 * memory callbacks pass pressure signals on to Glide.
 */
package com.bralerix.plugin.manager;

import lib.core.stats.StatsAgent;
import lib.core.util.AppInfo;
import lib.core.util.Settings;
import lib.media.image.ImageLoader;
import lib.common.event.EventTracker;
import lib.common.ui.tools.ActivityTracker;
import data.prefs.core.shared.PrefsHelper;
import com.smartcross.app.SdkInit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.glitter.black.pink.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.FirstRunUpgrade;
import com.bralerix.plugin.receiver.PackageInstallReceiver;

public class App extends MultiDexApplication {

    /**
     * workerThread and workerHandler are created together on the first getWorkerHandler call and
     * are never torn down. instance stays null until onCreate runs, so getAppContext returns null
     * before then.
     */
    private static HandlerThread workerThread;
    private static Handler workerHandler;
    private static App instance;

    /**
     * Null runnables are ignored. Tasks go to the single worker looper and so run one after
     * another in post order; the new Thread is used only when no handler is returned.
     */
    public static void post(Runnable r) {
        if (r == null) return;
        Handler handler = getWorkerHandler();
        if (handler != null) {
            handler.post(r);
        } else {
            new Thread(r).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * synchronized so that two threads calling this for the first time create one HandlerThread,
     * not two. start() must come before getLooper(), which gives no looper for a thread that has
     * not started.
     */
    public static synchronized Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }

        return workerHandler;
    }
    
    /**
     * Each created activity is added to ActivityTracker and set up there, and each destroyed one
     * is removed; the other lifecycle callbacks do nothing.
     */
    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTracker.add(activity);
                ActivityTracker.setup(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.remove(activity);
            }
            
            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

        });
    }
    
    /**
     * The "app_launch" flag defaults to true, so the first launch (or the first after app data is
     * cleared) logs "app_launch" with name and version parameters, and every later launch logs
     * "app_start". The flag is cleared afterwards on the worker thread, so the blocking commit()
     * stays off the main thread.
     */
    public void trackAppLaunch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("app_launch", true)) {
            String keyboardPackage = AppInfo.getKeyboardPackage(this);
            EventTracker.ParamMap params = new EventTracker.ParamMap();
            params.put("name", getString(R.string.app_name));
            // Concatenating with "" turns the int version codes into strings.
            params.put("app_version", "" + AppInfo.getVersionCode(this));
            params.put("kbd_version", "" + AppInfo.getKeyboardVersionCode(this, keyboardPackage));
            StatsAgent.logEvent(this,
                    "app_launch", getPackageName(), params);
            post(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(App.this.getApplicationContext())
                            .edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            StatsAgent.logEvent(this, "app_start", getPackageName(), null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getAppContext works for everything this method calls below.
        instance = this;
        Settings.Builder builder = new Settings.Builder();
        builder.setDebug(false);

        // Creates the worker thread up front; trackAppLaunch posts to it further down.
        getWorkerHandler();
        StatsAgent.init(this, "YOUR_APP_KEY",
                "YOUR_APP_SECRET");
        SdkInit.init(getApplicationContext());
        ImageLoader.getInstance().init(getApplicationContext());

        PluginManager.getInstance().init();
        trackAppLaunch();
        BootReceiver.register(this);
        PackageInstallReceiver.register(this);
        int lastVer = PrefsHelper.getInt(this, "last_version", 0);
        // 0 is the default when nothing is stored, so the first-run step runs only on a fresh
        // install. Once 5 has been written below, later starts skip both branches.
        if (lastVer == 0) {
            new FirstRunUpgrade(this).run();
        }
        // 5 is the version value stored once the first-run step has been handled
        if (lastVer != 5) {
            PrefsHelper.putInt(this, "last_version", 5);
        }
        registerLifecycleCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's in-memory cache; onTrimMemory below lets Glide decide how much to release
        // for each level.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}
