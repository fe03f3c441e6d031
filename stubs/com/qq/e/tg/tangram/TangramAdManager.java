// Stand-in for the ad SDK (an ad service, not rebuilt here): the SDK's entry point. Init only logs, under the tag "TangramAdManager".
package com.qq.e.tg.tangram;

import android.content.Context;
import android.util.Log;

public class TangramAdManager {
    private static final TangramAdManager INSTANCE = new TangramAdManager();

    public static TangramAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, Object initParams) {
        Log.i("TangramAdManager", "init appId=" + appId);
    }
}
