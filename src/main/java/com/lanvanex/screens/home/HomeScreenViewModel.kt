package com.lanvanex.screens.home

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.lanvanex.R
import com.lanvanex.constants.Constants
import com.lanvanex.helpers.PreferencesManager
import com.lanvanex.helpers.SoundManager
import com.lanvanex.helpers.UnityAdsManager

/**
 * Created once per fragment instance, so music state and playback are set up a single time, not on
 * every view recreation.
 */
class HomeScreenViewModel : ViewModel() {

    /**
     * The saved status is applied before playback begins so music stays silent when sound was
     * turned off earlier.
     */
    init {

        // Set sound on or off
        SoundManager.setBackgroundMusicState(getSoundStatus())

        // Play background music
        SoundManager.playBackgroundMusic()
    }

    /**
     * Get sound status
     * @return Boolean
     */
    fun getSoundStatus(): Boolean {
        // Defaults to true, so sound is on when no value has been stored.
        return PreferencesManager.getBooleanValue(Constants.PreferencesName.SOUND_STATUS, true)
    }

    /**
     * Change sound status
     * @return Boolean
     */
    fun changeSoundStatus(): Boolean {

        // Get sound status
        val status = getSoundStatus()

        // Change sound status
        PreferencesManager.setBooleanValue(Constants.PreferencesName.SOUND_STATUS, !status)

        // Set background music playing or stop
        SoundManager.setBackgroundMusicState(!status)

        // Returns the new state, the opposite of the value read before the toggle, so the caller
        // can update the icon without reading preferences again.
        return !status
    }

    /**
     * Load exit interstitial
     * @param placementId The placement id
     */
    fun loadExitInterstitial(placementId: String) {
        // Loading ahead means the ad is usually ready when back is pressed; if it is not, showAd
        // returns false and the app exits straight away.
        UnityAdsManager.load(placementId)
    }

    /**
     * Display exit interstitial
     * @param activity Activity instance
     */
    fun displayExitInterstitial(activity: Activity): Boolean {

        // Get placement id
        val placementId = activity.getString(R.string.unityAdsExitInterstitialPlacementId)

        // Display exit interstitial
        return UnityAdsManager.showAd(activity, placementId)
    }
}
