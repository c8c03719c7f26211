// Stand-in for the AdMob SDK (not reachable here): the rewarded ad's load callback.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {

    open fun onRewardedAdLoaded() {}

    open fun onRewardedAdFailedToLoad(loadAdError: LoadAdError?) {}
}
