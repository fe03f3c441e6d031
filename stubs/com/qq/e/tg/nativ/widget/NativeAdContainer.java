// Stand-in for the ad SDK (an ad service, not rebuilt here): the plain view that holds a bound ad's views.
package com.qq.e.tg.nativ.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdContainer extends FrameLayout {
    public NativeAdContainer(Context context) {
        super(context);
    }
}
