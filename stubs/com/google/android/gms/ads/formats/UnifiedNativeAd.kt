// Stand-in for the AdMob SDK (not reachable here): a native ad. The stand-in loader never makes one.
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {
    abstract val headline: String?
    abstract val callToAction: String?
}
