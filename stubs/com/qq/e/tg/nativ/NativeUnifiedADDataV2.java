// Stand-in for the ad SDK (an ad service, not rebuilt here): an ad that also takes the load parameters it is shown with.
package com.qq.e.tg.nativ;

import com.qq.e.comm.constants.LoadAdParams;

import java.util.List;

public class NativeUnifiedADDataV2 extends NativeUnifiedADData {
    private LoadAdParams loadAdParams;

    public NativeUnifiedADDataV2(String aid, String appId, int adPatternType, String title, String imgUrl,
            List<String> imgList, String videoMaterialUrl, int videoDuration) {
        super(aid, appId, adPatternType, title, imgUrl, imgList, videoMaterialUrl, videoDuration);
    }

    public void setLoadAdParams(LoadAdParams loadAdParams) {
        this.loadAdParams = loadAdParams;
    }
}
