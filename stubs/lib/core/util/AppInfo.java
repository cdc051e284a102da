// Stand-in for the plug-in library's package helper, read from the package manager.
package lib.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    /** The keyboard app's package: the manifest's meta-data "keyboard_package". */
    public static String getKeyboardPackage(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("keyboard_package");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        return getKeyboardVersionCode(context, context.getPackageName());
    }

    /** The package's versionCode, or -1 when it is not installed. */
    public static int getKeyboardVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
