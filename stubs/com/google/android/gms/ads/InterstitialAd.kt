// Stand-in for the AdMob SDK (not reachable here): an interstitial that never loads; each loadAd
// reports "no ad" to the listener set at the time the report is delivered, and show shows nothing.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {

    var adUnitId: String? = null
    var adListener: AdListener? = null

    val isLoaded: Boolean
        get() = false

    fun loadAd(adRequest: AdRequest) {
        NoAd.post { adListener?.onAdFailedToLoad(NoAd.error()) }
    }

    fun show() {}
}
