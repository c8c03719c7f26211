/*
 * Shows a splash screen with an animated loading image, optionally loads a start interstitial ad,
 * and navigates to the home screen once the view model signals that the splash should end.
 * onCreate creates the view model, which starts its timeout timer, and starts the ad load when the
 * adsEnabled resource is true. onViewCreated starts the loading animation and observes the removal
 * signal. The ad listener ends the splash when loading fails or the ad closes. When the ad loads,
 * it stops the timer and shows the ad. The view model's isSplashScreenRemoved flag stops a late ad
 * from showing after the timeout.
 */
package com.lanvanex.screens.splash

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.lanvanex.R
import com.lanvanex.application.UIApplication
import com.lanvanex.utils.setViewInvisible
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError

class SplashScreenFragment : Fragment() {

    private lateinit var viewModel: SplashScreenViewModel
    /**
     * Initialized only when ads are enabled, and read later by the listener callbacks.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.splash_screen, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model must exist before any ad callback calls it, and creating it also starts
        // the splash timeout.
        createViewModel()
        initSplash()
    }

    private fun createViewModel() {
        viewModel = ViewModelProvider(this)[SplashScreenViewModel::class.java]
    }

    private fun initSplash() {
        UIApplication.resetInterstitialCounters()
        // With ads disabled, only the view model's timer ends the splash.
        if (resources.getBoolean(R.bool.adsEnabled)) {
            loadInterstitial()
        }
    }

    private fun loadInterstitial() {
        mInterstitialAd = InterstitialAd(requireContext())
        mInterstitialAd.adUnitId = getString(R.string.adMob_start_interstitial_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        setInterstitialListener()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Glide
            .with(requireActivity())
            .load(R.drawable.loading)
            .into(requireView().findViewById(R.id.ivLoadingProgress))

        setViewModelObservers()
    }

    private fun setViewModelObservers() {
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed; only a true
        // value, posted about 300 ms after removal is requested, navigates.
        viewModel.getRemoveSplashScreen().observe(viewLifecycleOwner, Observer {
            Log.d(TAG, "getRemoveSplashScreen -> $it")
            if (it == true) {
                openHomeScreen()
            }
        })
    }

    private fun openHomeScreen() {
        // If the controller is no longer on the splash destination, navigate throws; the error is
        // logged instead of crashing the app.
        try {
            findNavController().navigate(SplashScreenFragmentDirections.actionSplashScreenFragmentToHomeScreenFragment())
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    private fun setInterstitialListener() {
        mInterstitialAd.adListener = object : AdListener() {
            // A failed load ends the splash at once rather than waiting out the timeout.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) { // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(loadAdError)
                Log.d(TAG, "onAdFailedToLoad")
                viewModel.setRemoveSplashScreen(true)
            }

            override fun onAdLoaded() { // Code to be executed when an ad finishes loading.
                super.onAdLoaded()
                Log.d(TAG, "onAdLoaded")
                // If the timeout already ended the splash, the ad is skipped so it never appears
                // over the home screen.
                if (!mInterstitialAd.isLoaded || viewModel.isSplashScreenRemoved) {
                    return
                }
                // Stopping the timer keeps the timeout from navigating away while the ad is on
                // screen; removal then comes from onAdClosed.
                viewModel.stopSplashTimer()
                mInterstitialAd.show()
                // Hides the loading animation behind the ad.
                view?.findViewById<ImageView>(R.id.ivLoadingProgress)?.setViewInvisible()
            }

            override fun onAdClosed() { // Code to be executed when the interstitial ad is closed.
                super.onAdClosed()
                Log.d(TAG, "onAdClosed")
                viewModel.setRemoveSplashScreen(true)
            }
        }
    }

    companion object {
        private const val TAG = "SplashScreenFragment"
    }
}
