// Stand-in for the ad SDK (an ad service, not rebuilt here): the settings of a native ad loader.
package com.qq.e.tg.nativ;

import android.content.Context;

import java.lang.ref.WeakReference;

public class NativeUnifiedParams {
    WeakReference<Context> weakContext;
    String appId;
    String posId;
    WeakReference<NativeADUnifiedListener> weakNativeListener;

    public void setWeakContext(WeakReference<Context> weakContext) {
        this.weakContext = weakContext;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setWeakNativeListener(WeakReference<NativeADUnifiedListener> weakNativeListener) {
        this.weakNativeListener = weakNativeListener;
    }
}
