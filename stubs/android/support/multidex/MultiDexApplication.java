// Stand-in for the support library's MultiDexApplication, which Maven Central does not serve:
// a plain Application (API 21 and later load every dex file themselves).
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
