// Stand-in for the Audience Network SDK (not reachable here): the ad choices overlay; shows nothing.
package com.facebook.ads

import android.content.Context
import android.widget.FrameLayout

class AdOptionsView(context: Context, nativeAd: NativeAd, nativeAdLayout: NativeAdLayout) :
    FrameLayout(context) {

    fun setIconColor(color: Int) {}
}
