/*
 * Sets up the app when the activity is created and relays later events to static helpers. Creation
 * initializes preferences, then the ad networks when enabled, the avatar controller of the shared
 * view model and the background music. Afterwards, permission results and the resume, pause and
 * destroy events are passed on to the matching managers.
 */
package com.lanvanex.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.lanvanex.R
import com.lanvanex.constants.Constants
import com.lanvanex.helpers.AdMobManager
import com.lanvanex.helpers.PreferencesManager
import com.lanvanex.helpers.RequestPermissionManager
import com.lanvanex.helpers.SoundManager
import com.lanvanex.helpers.UnityAdsManager
import com.lanvanex.shared_view_models.MainViewModel

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // PreferencesManager is initialized before super.onCreate, so anything that runs during
        // that call can already read preferences.
        PreferencesManager.init(this@MainActivity)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initApp()
    }

    /** Initialize all actions available at start */
    private fun initApp() {
        // Ads are set up only when the adsEnabled boolean resource is true. Otherwise neither ad
        // manager is initialized.
        if (resources.getBoolean(R.bool.adsEnabled)) {
            AdMobManager.initVideoReward(this, getString(R.string.adMob_video_reward_id))
            UnityAdsManager.initUnityAds(this)
        }
        // The provider is scoped to this activity, so anything else that requests MainViewModel
        // from the same activity gets this same instance.
        ViewModelProvider(this).get(MainViewModel::class.java).initAvatarController(this)
        SoundManager.loadBackgroundMusic(this, R.raw.bg_sound, false, Constants.MUSIC_VOLUME, null)
    }

    /** Get the result of a request for permission */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result goes to whatever listener RequestPermissionManager holds at this moment. If
        // none is set, nothing beyond the framework call happens.
        RequestPermissionManager.listener?.onRequestPermissionsResultManager(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        // In resume, pause and destroy alike, SoundManager is told about the event before the
        // superclass handles it.
        SoundManager.onResumeActivity()
        super.onResume()
    }

    override fun onPause() {
        SoundManager.onPauseActivity()
        super.onPause()
    }

    override fun onDestroy() {
        SoundManager.onDestroyActivity(this@MainActivity)
        super.onDestroy()
    }

}
