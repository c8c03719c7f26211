// Stand-in for the AdMob SDK (not reachable here): the rewarded ad's show callback. The stand-in
// never shows an ad, so none of these is called by it.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.AdError

abstract class RewardedAdCallback {

    open fun onRewardedAdOpened() {}

    open fun onUserEarnedReward(rewardItem: RewardItem) {}

    open fun onRewardedAdClosed() {}

    open fun onRewardedAdFailedToShow(adError: AdError?) {}
}
