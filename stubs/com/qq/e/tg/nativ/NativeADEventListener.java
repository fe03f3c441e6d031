// Stand-in for the ad SDK (an ad service, not rebuilt here): hears a bound ad's exposure, clicks, errors and status.
package com.qq.e.tg.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADEventListener {
    void onADExposed();

    void onADClicked();

    void onADError(AdError error);

    void onADStatusChanged();
}
