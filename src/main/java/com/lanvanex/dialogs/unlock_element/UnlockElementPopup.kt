/*
 * Full-screen dialog that unlocks an element once the user watches a rewarded video. Tapping yes
 * tries an AdMob rewarded video first, then Unity Ads, and shows an error toast if neither can be
 * shown. A completed reward from either network calls rewardUser, which posts the
 * "unlock_elements" navigation result and then dismisses the dialog after a short delay. AdMob is
 * set up in onCreate and the Unity listener is registered in onViewCreated and removed in
 * onDetach. All ad setup is skipped when the adsEnabled resource is false.
 */
package com.lanvanex.dialogs.unlock_element

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.lanvanex.R
import com.lanvanex.helpers.AdMobManager
import com.lanvanex.helpers.HelperManager
import com.lanvanex.helpers.UnityAdsManager
import com.lanvanex.helpers.UnityAdsManager.UnityAdsManagerListener
import com.lanvanex.helpers.VideoRewardAdManager
import com.lanvanex.utils.setNavigationResult
import com.unity3d.ads.UnityAds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UnlockElementPopup : DialogFragment(), VideoRewardAdManager.VideoRewardAdManagerListener, UnityAdsManager.UnityAdsManagerListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.unlock_element_popup, container, false)
        return view
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so the layout is forced to fill the screen here.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is applied in onCreate, before the dialog is built, so the full-screen theme
        // takes effect.
        setStyle(STYLE_NORMAL, R.style.full_screen_dialog)
        this.initAdMob()
    }

    /********************************************
     *        INIT VIDEO REWARD*
     * *****************************************/
    private fun initAdMob() {
        if(resources.getBoolean(R.bool.adsEnabled)) {
            val videoRewardID = resources.getString(R.string.adMob_video_reward_id)
            AdMobManager.initVideoReward(requireActivity(), videoRewardID)
            // Registers this fragment for AdMob reward, load-failure and show-failure callbacks.
            AdMobManager.setListenerVideoReward(this)
        }
    }

    /********************************************
     *        INIT UNITY ADS*
     * *****************************************/
    private fun setUnityAdsListener() {
        if(resources.getBoolean(R.bool.adsEnabled)) {
            UnityAdsManager.setListener(this)

        }
    }

    /********************************************
     *        VIEW *
     * *****************************************/
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setOnClickListeners()
        this.setUnityAdsListener()
    }

    /********************************************
     *        ONCLICK *
     * *****************************************/
    private fun setOnClickListeners() {
        requireView().findViewById<ImageView>(R.id.btnYesWatchAD).setOnClickListener {
            // A click that isCrazyTesterClickDetected flags is ignored entirely, with no toast.
            if (!HelperManager.isCrazyTesterClickDetected()) {
                // With ads disabled no ad manager was set up, so the user gets the error toast
                // straight away.
                if(!resources.getBoolean(R.bool.adsEnabled)) {
                    this.showTryAgainMessage()
                    return@setOnClickListener
                }

                // Try to show rewarded AdMob video.
                if (AdMobManager.showVideoReward(requireActivity())) {
                    return@setOnClickListener
                }

                // Try to show rewarded Unity Ads
                val placement = getString(R.string.unityAdsVideoRewardPlacementId)
                // A false return from showAd falls through to the toast, the last of the three
                // options.
                if(UnityAdsManager.showAd(requireActivity(), placement)){
                    return@setOnClickListener
                }

                // Ads are not ready
                this.showTryAgainMessage()
            }
        }

        // Declining closes the dialog without posting any navigation result.
        requireView().findViewById<ImageView>(R.id.btnNoWatchAD).setOnClickListener {
            this.dismiss()
        }
    }

    private fun showTryAgainMessage() {
        Toast.makeText(this.context, getString(R.string.txtVideoRewardError), Toast.LENGTH_SHORT).show()
    }

    /****************************************************************
     *       IMPLEMENTED AdMob VIDEO REWARD LISTENER
     * *************************************************************/
    override fun onVideoRewardAdRemoved() {}

    override fun onRewardedVideoAdLoaded() {}
    override fun onRewarded() {
        this.rewardUser()
    }

    private fun rewardUser() {
        // The caller receives the string "true" under "unlock_elements", not a Boolean.
        setNavigationResult("unlock_elements", "true")
        this.dismissPopup()
    }

    private fun dismissPopup() {
        try {
            // Dismissal waits 100 ms in the view's lifecycle scope, so the coroutine is cancelled
            // if the view is destroyed first. dismissAllowingStateLoss lets the reward callback
            // close the dialog even after state has been saved. The catch logs the exception
            // thrown when viewLifecycleOwner is read while no view exists.
            viewLifecycleOwner.lifecycleScope.launch{
                delay(100)
                this@UnlockElementPopup.dismissAllowingStateLoss()
            }
        }catch (e : Exception) {
            Log.e("UnlockElementPopup", e.message, e)
        }
    }

    override fun onRewardedVideoFailedToLoad() {
        super.onRewardedVideoFailedToLoad()

        try {
            // Failed to load AdMob rewarded video ad, let's try with Unity Ads
            val placement = getString(R.string.unityAdsVideoRewardPlacementId)
            // If AdMob fails to load, Unity Ads is loaded as a fallback so a later tap can show
            // it. Any exception is only logged.
            UnityAdsManager.load(placement)
        } catch (e: Exception) {
            Log.e("UnlockElementPopup", e.message, e)
        }
    }

    /**
     * Showing the AdMob video failed after it was requested, so the user is told to try again.
     */
    override fun onRewardedAdFailedToShow() {
        this.showTryAgainMessage()
    }

    /****************************************************************
     *       IMPLEMENTED UNITY ADS VIDEO REWARD LISTENER
     * *************************************************************/
    override fun onUnityAdsCompleted(placementId: String?) {
        super.onUnityAdsCompleted(placementId)
        // A completed Unity Ads video grants the same reward as an AdMob one.
        this.rewardUser()
    }

    /**
     * The remaining Unity callbacks only delegate to the interface's default implementations and
     * take no action of their own.
     */
    override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
        super<UnityAdsManagerListener>.onUnityAdsError(error, message)
    }

    override fun onUnityAdsFinish(placementId: String?, finishState: UnityAds.FinishState?) {
        super<UnityAdsManagerListener>.onUnityAdsFinish(placementId, finishState)
    }

    override fun onUnityAdsFinishWithError() {
        super<UnityAdsManagerListener>.onUnityAdsFinishWithError()
    }

    override fun onUnityAdsReady(placementId: String?) {
        super<UnityAdsManagerListener>.onUnityAdsReady(placementId)
    }

    override fun onUnityAdsSkipped(placementId: String?) {
        super<UnityAdsManagerListener>.onUnityAdsSkipped(placementId)
    }

    override fun onUnityAdsStart(placementId: String?) {
        super<UnityAdsManagerListener>.onUnityAdsStart(placementId)
    }

    override fun onDetach() {
        // Unregisters from UnityAdsManager, pairing with setListener in onViewCreated.
        UnityAdsManager.removeListener()
        super.onDetach()
    }

    companion object {
        private const val TAG = "UnlockElementPopup"
    }
}
