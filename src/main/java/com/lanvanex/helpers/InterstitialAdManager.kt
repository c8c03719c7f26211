/*
 * Keeps one shared interstitial ad whose unit id is read from a string resource on the first
 * initInterstitial call. isAdLoading stops overlapping load requests and is cleared when a load
 * succeeds or fails. showInterstitial stores the listener only when an ad is ready; closing the ad
 * notifies and drops that listener, then starts the next load.
 */
package com.lanvanex.helpers

import android.content.Context
import android.util.Log
import com.lanvanex.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError

object InterstitialAdManager {

    private const val TAG = "InterstitialAdManager"

    private var mInterstitialAd: InterstitialAd? = null
    private var isAdLoading = false
    private var listener: InterstitialAdManagerListener? = null

    interface InterstitialAdManagerListener {
        fun onInterstitialAdClosed()
    }

    fun initInterstitial(context: Context) {
        if (mInterstitialAd != null) {
            loadInterstitial()
        } else {
            mInterstitialAd = InterstitialAd(context)
            mInterstitialAd?.adUnitId = context.resources.getString(R.string.adMob_interstitial_id)
            loadInterstitial()
        }
    }

    internal fun loadInterstitial() {
        // The test is also false while mInterstitialAd is null, so nothing loads before
        // initInterstitial.
        if (mInterstitialAd?.isLoaded == false && !isAdLoading) {
            isAdLoading = true
            mInterstitialAd?.loadAd(AdRequest.Builder().build())
            setInterstitialListener()
        }
    }

    private fun setInterstitialListener() {
        mInterstitialAd?.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                isAdLoading = false
                Log.d(TAG, "onAdFailedToLoad")
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                isAdLoading = false
                Log.d(TAG, "onAdLoaded")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                listener?.onInterstitialAdClosed()
                // Cleared so each listener fires at most once per show.
                listener = null
                loadInterstitial()
                Log.d(TAG, "onAdClosed")
            }
        }
    }

    fun showInterstitial(interstitialListener: InterstitialAdManagerListener) : Boolean {

        if (mInterstitialAd?.isLoaded == true) {
            listener = interstitialListener
            mInterstitialAd?.show()
        } else {
            // When no ad is ready, starts a load and returns false so the caller can continue
            // without waiting.
            loadInterstitial()
            return false
        }

        return true
    }
}
