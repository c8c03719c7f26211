// Stand-in for the AdMob SDK (not reachable here): a banner view that loads nothing and stays
// empty; each loadAd reports "no ad" to the listener set at the time the report is delivered.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {

    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    // Nothing is ever shown, so the empty banner takes no room in its holder.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(0, 0)

    fun loadAd(adRequest: AdRequest) {
        NoAd.post { adListener?.onAdFailedToLoad(NoAd.error()) }
    }
}
