package com.lanvanex.screens.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.lanvanex.R
import com.lanvanex.helpers.HelperManager
import com.lanvanex.helpers.NativeAdHelperManager
import com.lanvanex.helpers.UnityAdsManager
import com.lanvanex.screens.MasterScreenFragment
import com.lanvanex.shared_view_models.MainViewModel
import com.lanvanex.utils.clickAnimation
import com.lanvanex.utils.setViewInvisible
import com.lanvanex.utils.setViewVisible
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import kotlinx.android.synthetic.main.home_screen.view.*

class HomeScreenFragment : MasterScreenFragment(), UnityAdsManager.UnityAdsManagerListener {

    // Fragment-scoped, so it is created once per fragment instance and survives view recreation;
    // its init starts the background music only on that first creation.
    private lateinit var viewModel: HomeScreenViewModel
    private lateinit var mainViewModel: MainViewModel

    /**
     * Create view
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate view
        return inflater.inflate(R.layout.home_screen, container, false)
    }

    // The view models are created here rather than in onViewCreated so they exist before any view
    // callback reads them.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create view model
        createViewModel()
    }

    /**
     * Create view model
     */
    private fun createViewModel() {

        // Create view model
        viewModel = ViewModelProvider(this).get(HomeScreenViewModel::class.java)

        // Scoped to the activity rather than this fragment, so the background reset here is seen
        // by the editor screen that shares the same MainViewModel instance.
        mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Load an exit interstitial
        viewModel.loadExitInterstitial(getString(R.string.unityAdsExitInterstitialPlacementId))

        // Set initial sound icon
        setSoundIcon(viewModel.getSoundStatus())

        // Set buttons click listener
        setOnClickListeners()

        // Are ads enabled ?
        if (resources.getBoolean(R.bool.adsEnabled)) {
            // The activity is passed in rather than read inside the ad callbacks, which may fire
            // after this fragment has lost its view.
            refreshNativeAd(requireActivity())
        }
    }

    /**
     * Set initial sound icon
     * @param status Sound status
     */
    private fun setSoundIcon(status: Boolean) {

        // True means sound on, matching the stored default of true when nothing has been saved
        // yet.
        if (status) {
            requireView().btnSound.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.btn_sound))
        } else {
            requireView().btnSound.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.btn_tone_off))
        }
    }

    /**
     * Set buttons click listener
     */
    private fun setOnClickListeners() {

        // Start avatar maker button
        requireView().btnStartAvatarMaker.setOnClickListener {
            // Every button first passes the rapid-click check, so repeated taps neither re-run the
            // animation nor trigger the action twice.
            if (!HelperManager.isCrazyTesterClickDetected()) {
                it.clickAnimation()

                // Open editor screen
                openEditorScreen()
            }
        }

        // Rate us button button
        requireView().btnRate.setOnClickListener {
            if (!HelperManager.isCrazyTesterClickDetected()) {
                it.clickAnimation()

                // Rate app
                HelperManager.rateApp(requireActivity())
            }
        }

        // More apps button
        requireView().btnMoreApps.setOnClickListener {
            if (!HelperManager.isCrazyTesterClickDetected()) {
                it.clickAnimation()

                // Display more apps screen
                HelperManager.moreApps(requireActivity())
            }
        }

        // Privacy policy button
        requireView().btnPrivacyPolicy.setOnClickListener {
            if (!HelperManager.isCrazyTesterClickDetected()) {
                it.clickAnimation()

                // Open privacy policy
                openPrivacyPolicy()
            }
        }

        // Sound button
        requireView().btnSound.setOnClickListener {
            if (!HelperManager.isCrazyTesterClickDetected()) {
                it.clickAnimation()

                // On sound is clicked
                onSoundClick()
            }
        }
    }

    /**
     * On sound is clicked
     */
    private fun onSoundClick() {

        // Change sound status
        val status = viewModel.changeSoundStatus()

        // Change sound icon
        setSoundIcon(status)
    }

    /**
     * Open privacy policy
     */
    private fun openPrivacyPolicy() {

        // Get privacy policy url
        val privacyPolicyUrl = resources.getString(R.string.privacyPolicyUrl)

        // Is url not empty ?
        if (privacyPolicyUrl.isNotEmpty()) {

            // Start activity
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(resources.getString(R.string.privacyPolicyUrl))
                )
            )
        }
    }

    /**
     * Open editor screen
     */
    private fun openEditorScreen() {
        // Navigation can throw if the controller's current destination is no longer this screen,
        // for example after a double tap; the error is logged and the tap is ignored.
        try {
            // Reset background
            mainViewModel.resetBackground()

            // Open editor screen
            findNavController().navigate(HomeScreenFragmentDirections.actionHomeScreenFragmentToEditorScreenFragment())
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * Display native ad
     */
    private fun populateNativeAd(nativeAd: Any) {

        // Create native ad settings instance
        val nativeAdSettings = NativeAdHelperManager.NativeAdSettings()
        // Colors are passed as resource ids, not resolved colors, so the helper resolves them
        // against the activity passed with them.
        nativeAdSettings.radiusEnabled = resources.getBoolean(R.bool.nativeAdHomeScreenCtaRadius)
        nativeAdSettings.strokeEnabled = resources.getBoolean(R.bool.nativeAdHomeScreenCtaStroke)
        nativeAdSettings.ctaBgdColor = R.color.nativeHomeScreenCtaBgdColor
        nativeAdSettings.ctaTextColor = R.color.nativeHomeScreenCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeHomeScreenTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeHomeScreenCtaStrokeColor
        nativeAdSettings.bgdColor = R.color.nativeHomeScreenBgdColor

        // Set native ad visible
        requireView().nativeContainer.setViewVisible()

        // Is admob native ad ?
        if (nativeAd is UnifiedNativeAd) {
            // Only AdMob unified native ads are filled in; any other type leaves the container
            // visible but unpopulated.
            NativeAdHelperManager.populateNativeAd(requireActivity(), requireView().nativeContainer, nativeAdSettings, nativeAd, false)
        }
    }

    /**
     * Refresh native ad
     * @param activity Activity instance
     */
    private fun refreshNativeAd(activity: Activity) {

        // AdMob native ad
        if (resources.getBoolean(R.bool.nativeAdHomeScreen)) {

            // create admob native ad
            val builder = AdLoader.Builder(activity, activity.resources.getString(R.string.adMob_native_id))

            // Create admob native ad
            builder.forUnifiedNativeAd { unifiedNativeAd ->

                if (view != null) {
                    // The load callback can arrive after the view is destroyed; without the view
                    // check, requireView() in populateNativeAd would throw.
                    populateNativeAd(unifiedNativeAd)
                }
            }

            // On failure the container is hidden only while a view exists, so a failed load after
            // leaving the screen does nothing.
            builder.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {

                    // Hide native ad if the view still exists
                    view?.let { it.nativeContainer.setViewInvisible() }
                }
            }).build().loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Unity ads callback
     * @param placementId The placement id
     */
    override fun onUnityAdsCompleted(placementId: String?) {
        // Every completed placement is reported here; only the exit interstitial closes the app,
        // so other placements finishing leave the screen alone.
        super.onUnityAdsCompleted(placementId)

        // Is exit interstitial completed ?
        if (placementId == getString(R.string.unityAdsExitInterstitialPlacementId)) {

            // Exit from app
            exitFromApp()
        }
    }

    /**
     * Exit from app
     */
    private fun exitFromApp() {
        try {
            // Finishes the activity and removes its task from recents; it can throw once the
            // fragment is detached, hence the catch.
            requireActivity().finishAndRemoveTask()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * Back pressed
     */
    override fun onBackPressed() {

        // Is not a crazy tester click ?
        if (!HelperManager.isCrazyTesterClickDetected()) {

            // Set unity ads listener
            UnityAdsManager.setListener(this)

            // Display exit interstitial
            if (!viewModel.displayExitInterstitial(requireActivity())) {

                // Exit from app
                exitFromApp()
            }
        }
    }

    // The listener is removed before the view goes away so a later ad completion cannot call back
    // into a fragment with no view.
    override fun onDestroyView() {

        // Remove unity ads listener
        UnityAdsManager.removeListener()

        super.onDestroyView()
    }

    companion object {
        private const val TAG = "HomeScreenFragment"
    }
}
