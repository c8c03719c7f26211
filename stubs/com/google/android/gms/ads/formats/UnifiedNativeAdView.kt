// Stand-in for the AdMob SDK (not reachable here): the frame a native ad is laid out in. It holds
// the asset views the app assigns and binds nothing.
package com.google.android.gms.ads.formats

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAdView(context: Context) : FrameLayout(context) {

    var headlineView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null

    fun setNativeAd(nativeAd: UnifiedNativeAd) {}
}
