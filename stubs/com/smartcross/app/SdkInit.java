// Stand-in for the cross-promotion ad SDK: no ads here, so init does nothing.
package com.smartcross.app;

import android.content.Context;

public class SdkInit {

    public static void init(Context context) {
    }
}
