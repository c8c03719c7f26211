// Stand-in for the Audience Network SDK (not reachable here): a native ad. Nothing here makes one,
// and registering views for interaction does nothing.
package com.facebook.ads

import android.view.View
import android.widget.ImageView

abstract class NativeAd : Ad {

    abstract val advertiserName: String?
    abstract val adCallToAction: String?

    fun registerViewForInteraction(
        view: View,
        mediaView: MediaView,
        adIconView: ImageView,
        clickableViews: List<View>
    ) {}

    fun registerViewForInteraction(view: View, mediaView: MediaView, clickableViews: List<View>) {}
}
