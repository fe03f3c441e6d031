// Stand-in for the ad SDK (an ad service, not rebuilt here): receives the landing page's result on the given handler's thread.
package com.qq.e.tg.cfg;

import android.os.Bundle;
import android.os.Handler;

public abstract class VideoResultReceiver {
    protected final Handler handler;

    public VideoResultReceiver(Handler handler) {
        this.handler = handler;
    }

    public abstract void onReceiveResult(Bundle resultData);

}
