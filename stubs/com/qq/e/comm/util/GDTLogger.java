// Stand-in for the ad SDK (an ad service, not rebuilt here): its logger, on Android's log under the tag "GDTLogger".
package com.qq.e.comm.util;

import android.util.Log;

public class GDTLogger {
    private static final String TAG = "GDTLogger";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
