// Stand-in for the Unity Ads SDK (not reachable here): the listener UnityAdsManager registers.
// The stand-in only ever calls onUnityAdsError (a load found no ad).
package com.unity3d.ads

interface IUnityAdsListener {
    fun onUnityAdsReady(placementId: String?)

    fun onUnityAdsStart(placementId: String?)

    fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?)

    fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?)
}
