/*
 * Loads and shows one rewarded video ad at a time through the Google Mobile Ads RewardedAd API,
 * reporting load, show and reward outcomes to one listener. loadRewardedVideoAd reuses a loaded ad
 * for the same id and otherwise builds a new one. showRewardedVideoAd shows a loaded ad, or else
 * starts a reload for the last id and reports the ad as removed.
 */
package com.lanvanex.helpers

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class VideoRewardAdManager {
    /**
     * Stays empty until the first initAds call; while empty, a failed show cannot start a reload.
     */
    private var videoRewardId = ""
    private var listener: VideoRewardAdManagerListener? = null
    fun setListener(videoRewardAdManagerListener: VideoRewardAdManagerListener) {
        listener = videoRewardAdManagerListener
    }

    private var mRewardedVideoAd: RewardedAd? = null

    private fun initAds(activity: Activity, videoRewardId: String) {
        // An activity that implements the listener replaces any listener set earlier, so callbacks
        // go to the latest such activity.
        if (activity is VideoRewardAdManagerListener) {
            setListener(activity)
        }
        this.videoRewardId = videoRewardId
        // A new RewardedAd is made on each call, dropping the previous ad object and whatever it
        // had loaded.
        mRewardedVideoAd = RewardedAd(activity, videoRewardId)
        if (null != mRewardedVideoAd)
            mRewardedVideoAd!!.loadAd(AdRequest.Builder().build(), adLoadCallback)
    }

    fun loadRewardedVideoAd(activity: Activity, videoRewardId: String) {
        mRewardedVideoAd?.let {
            // For example, asking again for the same id after it finished loading only repeats
            // onRewardedVideoAdLoaded and starts no new request; a different id or an ad not yet
            // loaded starts a fresh load.
            if (this.videoRewardId == videoRewardId && it.isLoaded) {
                listener?.onRewardedVideoAdLoaded()
            } else {
                initAds(activity, videoRewardId)
            }
        } ?: initAds(activity, videoRewardId)
    }

    fun showRewardedVideoAd(activity: Activity): Boolean {
        return if (null != mRewardedVideoAd && mRewardedVideoAd!!.isLoaded) {
            mRewardedVideoAd!!.show(activity, rewardedCallback)
            true
        } else {
            // A failed show reloads the ad for the last id, so a later call can succeed once
            // onRewardedVideoAdLoaded arrives.
            if (videoRewardId.isNotEmpty()) initAds(activity, videoRewardId)
            if (null != listener) listener!!.onVideoRewardAdRemoved()
            false
        }
    }

    private val adLoadCallback: RewardedAdLoadCallback
        private get() = object : RewardedAdLoadCallback() {
            override fun onRewardedAdFailedToLoad(loadAdError: LoadAdError?) {
                super.onRewardedAdFailedToLoad(loadAdError)
                if (null != listener) listener!!.onRewardedVideoFailedToLoad()
            }

            override fun onRewardedAdLoaded() {
                super.onRewardedAdLoaded()
                if (null != listener) listener!!.onRewardedVideoAdLoaded()
            }
        }

    private val rewardedCallback: RewardedAdCallback
        private get() = object : RewardedAdCallback() {
            override fun onRewardedAdOpened() {}

            // Only this callback reports a reward; opening or closing the ad alone tells the
            // listener nothing.
            override fun onUserEarnedReward(rewardItem: RewardItem) {
                if (null != listener) listener!!.onRewarded()
            }

            override fun onRewardedAdClosed() {}

            override fun onRewardedAdFailedToShow(adError: AdError?) {
                if (null != listener) listener!!.onRewardedAdFailedToShow()
            }
        }

    interface VideoRewardAdManagerListener {
        fun onRewardedVideoAdLoaded()
        fun onVideoRewardAdRemoved()
        fun onRewarded()
        fun onRewardedVideoFailedToLoad() {}
        fun onRewardedAdFailedToShow() {}
    }
}
