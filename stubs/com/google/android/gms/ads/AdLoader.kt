// Stand-in for the AdMob SDK (not reachable here): a native ad loader that never delivers an ad.
// Each loadAd / loadAds call reports "no ad" once to the listener, with isLoading false by then.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(private val adListener: AdListener?) {

    var isLoading = false
        private set

    fun loadAd(adRequest: AdRequest) {
        startNoAdLoad()
    }

    fun loadAds(adRequest: AdRequest, maxNumberOfAds: Int) {
        startNoAdLoad()
    }

    private fun startNoAdLoad() {
        isLoading = true
        NoAd.post {
            isLoading = false
            adListener?.onAdFailedToLoad(NoAd.error())
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var adListener: AdListener? = null

        // Kept only to match the callers: no native ad ever arrives, so it is never called.
        fun forUnifiedNativeAd(onUnifiedNativeAdLoaded: (UnifiedNativeAd) -> Unit): Builder = this

        fun withAdListener(adListener: AdListener): Builder {
            this.adListener = adListener
            return this
        }

        fun build(): AdLoader = AdLoader(adListener)
    }
}
