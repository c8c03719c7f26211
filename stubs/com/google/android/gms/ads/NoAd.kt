// Stand-in for the AdMob SDK (not reachable here): how every stand-in load ends. The ad network
// can't be reached, so a load never fills; the "no ad" report is posted on the main thread.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

internal object NoAd {

    const val ERROR_CODE_NO_FILL = 3

    fun error() = LoadAdError(ERROR_CODE_NO_FILL, "No ad: the ad network is not reachable here")

    fun post(report: () -> Unit) {
        Handler(Looper.getMainLooper()).post { report() }
    }
}
