// Stand-in for the Unity Ads SDK (not reachable here): nothing is ever ready. Each load reports
// "no ad" to every added listener through onUnityAdsError, posted on the main thread; show shows
// nothing and no placement ever finishes, so no reward is given.
package com.unity3d.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

object UnityAds {

    enum class FinishState {
        COMPLETED,
        SKIPPED,
        ERROR
    }

    enum class UnityAdsError {
        NO_AD
    }

    private val listeners = LinkedHashSet<IUnityAdsListener>()

    fun initialize(activity: Activity, gameId: String, testMode: Boolean) {}

    fun addListener(listener: IUnityAdsListener) {
        listeners.add(listener)
    }

    fun isReady(placementId: String): Boolean = false

    fun load(placementId: String) {
        Handler(Looper.getMainLooper()).post {
            listeners.toList().forEach {
                it.onUnityAdsError(
                    UnityAdsError.NO_AD,
                    "No ad for $placementId: the ad network is not reachable here"
                )
            }
        }
    }

    fun show(activity: Activity, placementId: String) {}
}
