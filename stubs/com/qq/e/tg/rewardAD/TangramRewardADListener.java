// Stand-in for the ad SDK (an ad service, not rebuilt here): hears a reward ad's events.
package com.qq.e.tg.rewardAD;

public interface TangramRewardADListener {
}
