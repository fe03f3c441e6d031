// Stand-in for the ad SDK (an ad service, not rebuilt here): the native ad loader. It does no network: a load answers the weakly
// held listener on the main thread with ads made from the request (image ads whose aids are made
// from the pos id), or with onNoAD when the request has no pos id.
package com.qq.e.tg.nativ;

import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NativeUnifiedAD {
    public static final int ERROR_NO_POS_ID = 4001;
    private static final AtomicInteger sequence = new AtomicInteger();

    private final NativeUnifiedParams params;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int minVideoDuration;
    private int maxVideoDuration;
    private int videoPlayPolicy;
    private int videoADContainerRender;

    public NativeUnifiedAD(NativeUnifiedParams params) {
        this.params = params;
    }

    public void setMinVideoDuration(int seconds) {
        minVideoDuration = seconds;
    }

    public void setMaxVideoDuration(int seconds) {
        maxVideoDuration = seconds;
    }

    public void setVideoPlayPolicy(int policy) {
        videoPlayPolicy = policy;
    }

    public void setVideoADContainerRender(int render) {
        videoADContainerRender = render;
    }

    public void loadData(int count, LoadAdParams loadAdParams) {
        final String posId = params.posId;
        mainHandler.post(() -> {
            NativeADUnifiedListener listener =
                    params.weakNativeListener != null ? params.weakNativeListener.get() : null;
            if (listener == null) {
                return;
            }
            if (posId == null || posId.isEmpty()) {
                listener.onNoAD(new AdError(ERROR_NO_POS_ID, "no pos id in the request"));
                return;
            }
            List<NativeUnifiedADData> ads = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String aid = posId + "_" + sequence.incrementAndGet();
                ads.add(new NativeUnifiedADDataV2(aid, params.appId, 1, "ad " + aid, null, null, null, 0));
            }
            listener.onADLoaded(ads);
        });
    }
}
