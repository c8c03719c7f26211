/*
 * Wraps the Unity Ads SDK in a single object that forwards SDK events to one optional listener.
 * initUnityAds must run first: it registers the forwarding listener and initializes the SDK with
 * the game id and test-mode flag from resources. load and showAd both check isReady for a
 * placement, so showAd returns false rather than showing when no ad is ready.
 */
package com.lanvanex.helpers

import android.app.Activity
import android.util.Log
import com.lanvanex.R
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.FinishState
import com.unity3d.ads.UnityAds.UnityAdsError

object UnityAdsManager {
    /**
     * Only one listener is held at a time; setListener replaces it, and while it is null the
     * events are only logged.
     */
    private var listener: UnityAdsManagerListener? = null

    interface UnityAdsManagerListener {
        fun onUnityAdsStart(placementId: String?) {}

        fun onUnityAdsReady(placementId: String?) {}

        fun onUnityAdsFinish(placementId: String?, finishState: FinishState?) {}

        fun onUnityAdsCompleted(placementId: String?) {}

        fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {}

        fun onUnityAdsSkipped(placementId: String?) {}

        fun onUnityAdsFinishWithError() {}
    }

    fun setListener(unityAdsManagerListener: UnityAdsManagerListener) {
        listener = unityAdsManagerListener
    }

    fun removeListener() {
        listener = null
    }

    fun initUnityAds(activity: Activity) {
        // Each read of unityAdsListener builds a new object, so each call to initUnityAds adds
        // another listener to the SDK.
        UnityAds.addListener(unityAdsListener)
        UnityAds.initialize(
            activity,
            activity.resources.getString(R.string.unityAdsGameId),
            activity.resources.getBoolean(R.bool.isUnityAdsTestMode)
        )
    }

    private val unityAdsListener: IUnityAdsListener
        private get() = object : IUnityAdsListener {
            override fun onUnityAdsReady(placementId: String?) {
                listener?.onUnityAdsReady(placementId)
                Log.d("UnityAdsManager", "onUnityAdsReady")
            }

            override fun onUnityAdsStart(placementId: String?) {
                listener?.onUnityAdsStart(placementId)
                Log.d("UnityAdsManager", "onUnityAdsStart")
            }

            override fun onUnityAdsFinish(placementId: String?, result: FinishState?) {
                Log.d("UnityAdsManager", "onUnityAdsFinish")
                // The general finish callback always fires first, and then at most one of
                // completed, error or skipped, chosen from the finish state.
                listener?.onUnityAdsFinish(placementId, result)
                if (result != null) {
                    when (result) {
                        FinishState.COMPLETED -> listener?.onUnityAdsCompleted(placementId)
                        FinishState.ERROR -> listener?.onUnityAdsFinishWithError()
                        FinishState.SKIPPED -> listener?.onUnityAdsSkipped(placementId)
                    }
                }
            }

            override fun onUnityAdsError(error: UnityAdsError?, message: String?) {
                listener?.onUnityAdsError(error, message)
                Log.d("UnityAdsManager", "onUnityAdsError")
            }
        }

    fun load(placementId: String) {
        // A placement that is already ready is not loaded again.
        if (!UnityAds.isReady(placementId)) {
            UnityAds.load(placementId)
        }
    }

    /**
     * Returns true only when an ad was ready and show was called; false means nothing was shown.
     */
    fun showAd(activity: Activity, placementId: String): Boolean {
        return if (UnityAds.isReady(placementId)) {
            UnityAds.show(activity, placementId)
            true
        } else {
            false
        }
    }
}
