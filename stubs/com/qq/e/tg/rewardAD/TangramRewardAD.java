// Stand-in for the ad SDK (an ad service, not rebuilt here): a reward ad. It shows nothing; it logs, under the tag
// "TangramRewardAD", how it is set up.
package com.qq.e.tg.rewardAD;

import android.content.Context;
import android.util.Log;

import com.qq.e.comm.constants.LoadAdParams;

public class TangramRewardAD {
    private static final String TAG = "TangramRewardAD";
    private final TangramRewardADListener listener;

    public TangramRewardAD(Context context, String appId, String posId, TangramRewardADListener listener) {
        this.listener = listener;
        Log.i(TAG, "create appId=" + appId + " posId=" + posId);
    }

    public void setVideoVolumeOn(boolean volumeOn) {
        Log.i(TAG, "setVideoVolumeOn " + volumeOn);
    }

    public void setLoadAdParams(LoadAdParams loadAdParams) {
        Log.i(TAG, "setLoadAdParams " + loadAdParams);
    }
}
