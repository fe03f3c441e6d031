// Stand-in for the ad SDK (an ad service, not rebuilt here): hears whether a video ad's video was cached.
package com.qq.e.tg.nativ;

public interface VideoPreloadListener {
    void onVideoCached();

    void onVideoCacheFailed(int errorCode, String errorMsg);
}
