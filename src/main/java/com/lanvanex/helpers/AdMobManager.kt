/*
 * Keeps one shared VideoRewardAdManager, created on the first initVideoReward call and reused on
 * later calls; until then, showVideoReward returns false and setting a listener does nothing.
 */
package com.lanvanex.helpers

import android.app.Activity

object AdMobManager {

    private var videoReward : VideoRewardAdManager? = null

    fun initVideoReward(activity: Activity, videoRewardId: String){
        if (videoReward == null){
            videoReward = VideoRewardAdManager()
        }
        videoReward?.loadRewardedVideoAd(activity, videoRewardId)
    }

    fun showVideoReward(activity: Activity): Boolean {
        return videoReward?.showRewardedVideoAd(activity) ?: false
    }

    fun setListenerVideoReward(videoRewardAdManagerListener: VideoRewardAdManager.VideoRewardAdManagerListener) {
        videoReward?.setListener(videoRewardAdManagerListener)
    }

}
