// Stand-in for the ad SDK (an ad service, not rebuilt here): the plain view that a video ad plays in.
package com.qq.e.tg.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
