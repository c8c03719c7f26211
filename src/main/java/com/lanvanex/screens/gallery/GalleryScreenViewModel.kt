/*
 * Requests native ads through the AdMob AdLoader and keeps them in a list that the gallery
 * fragment reads. Each loaded ad is appended as it arrives. nativeFlag is set to true when the
 * loader reports it is no longer loading, after either a success or a failure. The fragment then
 * passes nativeAds to the gallery.
 */
package com.lanvanex.screens.gallery

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import java.util.ArrayList

class GalleryScreenViewModel : ViewModel() {

    /**
     * Typed as Any so it can be passed straight to the gallery library's setNative.
     */
    private val mNativeAds: MutableList<Any> = ArrayList()
    /**
     * Assigned before loadAds runs, so the callbacks can read isLoading.
     */
    private lateinit var adLoader: AdLoader

    val nativeFlag = MutableLiveData<Boolean>(false)

    val nativeAds: List<Any>
        get() = mNativeAds


    fun loadNativeAd(
        activity: Activity,
        nativeId: String
    ) {
        adLoader = AdLoader.Builder(activity, nativeId)
            .forUnifiedNativeAd { ad: UnifiedNativeAd ->
                mNativeAds.add(ad)
                // Up to five ads arrive one by one. Only the callback after the last request
                // finishes sees isLoading false and raises the flag.
                if (!adLoader.isLoading)
                    setNativeFlag()

            }
            .withAdListener(object : AdListener() {

                override fun onAdFailedToLoad(errorCode: Int) {
                    // The flag is raised even when every request failed, leaving the list empty.
                    if (!adLoader.isLoading) {
                        setNativeFlag()
                    }
                }
            }).build()
        // Asks for up to five ads in one request batch.
        adLoader.loadAds(AdRequest.Builder().build(), 5)
    }

    private fun setNativeFlag(value: Boolean = true) {
        // Uses setValue, so this must run on the main thread.
        nativeFlag.value = value
    }
}
