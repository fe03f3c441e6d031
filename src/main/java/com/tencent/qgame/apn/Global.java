package com.tencent.qgame.apn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.SurfaceView;

/**
 * Process-wide state: the application context, kept once the main screen has started.
 */
public class Global {
    private static final Global INSTANCE = new Global();
    private static volatile Context sContext;

    public static Global g() {
        return INSTANCE;
    }

    public void init(Context context, SurfaceView surfaceView) {
        sContext = context.getApplicationContext();
    }

    /**
     * Whether the app holds the permission; false before init.
     */
    public static boolean hasPermssions(String permission) {
        Context context = sContext;
        return context != null
                && context.checkPermission(permission, Process.myPid(), Process.myUid())
                        == PackageManager.PERMISSION_GRANTED;
    }
}
