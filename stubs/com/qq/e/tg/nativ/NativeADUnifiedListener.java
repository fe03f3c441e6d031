// Stand-in for the ad SDK (an ad service, not rebuilt here): hears the result of a native ad load.
package com.qq.e.tg.nativ;

import com.qq.e.comm.util.AdError;

import java.util.List;

public interface NativeADUnifiedListener {
    void onADLoaded(List<NativeUnifiedADData> adList);

    void onNoAD(AdError error);
}
