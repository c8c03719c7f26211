// Stand-in for the AdMob SDK (not reachable here): the listener the app registers on its ad loaders.
// The stand-ins only ever report "no ad", through onAdFailedToLoad(LoadAdError), which by default
// hands the error code on to onAdFailedToLoad(Int), so a listener gets it whichever form it overrides.
package com.google.android.gms.ads

abstract class AdListener {

    open fun onAdLoaded() {}

    open fun onAdClosed() {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {
        onAdFailedToLoad(loadAdError.code)
    }

    open fun onAdFailedToLoad(errorCode: Int) {}
}
