/*
 * Base fragment for the app's screens. On creation it makes sure PreferencesManager is
 * initialised, then registers a back-press callback that forwards to the overridable onBackPressed
 * hook. Subclasses call setBanner once their view exists, because it adds an ad view to the
 * layout's rlAdViewHolder container.
 */
package com.lanvanex.screens

import android.os.Bundle
import android.view.Gravity
import android.widget.RelativeLayout
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import com.lanvanex.R
import com.lanvanex.helpers.PreferencesManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

open class MasterScreenFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, so preferences are ready for any subclass code that
        // follows its super call.
        if (!PreferencesManager.isInitialized) {
            PreferencesManager.init(requireContext())
        }

        super.onCreate(savedInstanceState)
        setOnBackPressed()
    }


    fun setBanner(unitId: String, adListener: AdListener? = null) {
        val ad = AdView(requireContext())
        ad.adSize = AdSize.SMART_BANNER
        ad.adUnitId = unitId

        // requireView throws until onCreateView has returned a view, so call this from
        // onViewCreated or later.
        requireView().findViewById<RelativeLayout>(R.id.rlAdViewHolder).addView(ad)

        requireView().findViewById<RelativeLayout>(R.id.rlAdViewHolder).gravity =
            Gravity.CENTER_HORIZONTAL
        val request = AdRequest.Builder().build()
        ad.loadAd(request)

        // A null listener leaves the ad view's own listener in place.
        adListener?.let { ad.adListener = it }

    }


    private fun setOnBackPressed() {
        // Passing this as owner ties the callback to the fragment's lifecycle, so it only
        // intercepts back presses while the fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            this@MasterScreenFragment.onBackPressed()
        }
    }


    /**
     * Empty by default, and the callback is always enabled, so back presses do nothing here unless
     * a subclass overrides this.
     */
    open fun onBackPressed() {

    }


}
