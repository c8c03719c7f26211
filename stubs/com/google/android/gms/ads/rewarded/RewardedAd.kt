// Stand-in for the AdMob SDK (not reachable here): a rewarded video that never loads. Each loadAd
// reports "no ad" to its callback; show shows nothing and no reward is ever given.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.NoAd

class RewardedAd(context: Context, adUnitId: String) {

    val isLoaded: Boolean
        get() = false

    fun loadAd(adRequest: AdRequest, callback: RewardedAdLoadCallback) {
        NoAd.post { callback.onRewardedAdFailedToLoad(NoAd.error()) }
    }

    fun show(activity: Activity, callback: RewardedAdCallback) {}
}
