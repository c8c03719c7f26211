/*
 * Drives MainActivity under Robolectric from launch through the splash to home and checks the home
 * buttons, the saved sound switch, the splash's single removal and the rapid-tap guard. Each test
 * first resets process-wide sound and tap state, then holds or advances the shadow main-looper
 * clock: the splash stays while the clock is held, and TestApp.idle moves it on one second per
 * step. Intents, toasts and dialogs are read back through Robolectric shadows.
 */
package com.lanvanex

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.lanvanex.activity.MainActivity
import com.lanvanex.helpers.HelperManager
import com.lanvanex.helpers.SoundManager
import com.lanvanex.screens.splash.SplashScreenViewModel
import com.lanvanex.shared_view_models.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartHomeTest {

    /**
     * A getter, so each use asks the application for the settings file again rather than holding
     * one instance.
     */
    private val prefs
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("${BuildConfig.APPLICATION_ID}.app_data", 0)

    @Before
    fun reset() {
        // The shadow player plays only sources it knows: every source here is a short clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Process-wide state left by an earlier test: the player and the last accepted tap time
        // (the shadow clock starts again at each test).
        SoundManager.onDestroyActivity(null)
        // rapidSecondTapIsSwallowed relies on this: its first check expects the guard to accept a
        // tap.
        TestApp.resetClickGuards()
    }

    private fun MainActivity.view(id: Int) = findViewById<ImageView>(id)

    /**
     * TestApp.idle moves the clock one second before each click, so taps in a row are all
     * accepted.
     */
    private fun MainActivity.tap(id: Int) {
        TestApp.idle() // past the 500 ms rapid-tap guard
        view(id).performClick()
    }

    /**
     * The shadow remembers which resource the drawable was loaded from, so icons compare as
     * R.drawable ids.
     */
    private fun ImageView.drawableId() = shadowOf(drawable).createdFromResId

    /**
     * Polls in one-second steps, up to TestApp's 30 s limit.
     */
    private fun waitForMusic(playing: Boolean) = TestApp.idleUntil { SoundManager.isMusicPlaying() == playing }

    /** Runs the due tasks with the clock held (the splash stays) until [done]: Glide and the music
     *  load work on their own threads, as they do during a device's ad request. */
    private fun whileSplash(done: () -> Boolean) {
        // At most 500 rounds of a 10 ms sleep, about 5 s of wall time, while idle(0) runs only
        // tasks already due and never moves the clock, so the 15 s splash timer cannot fire.
        repeat(500) {
            if (done()) return
            Thread.sleep(10)
            TestApp.idle(0)
        }
        check(done()) { "not done during the splash" }
    }

    private fun launch(): ActivityController<MainActivity> {
        // setup() takes the activity through create, start and resume, so the splash is showing on
        // return.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The music must be loaded while the clock is held; the next step moves the clock and
        // leaves the splash.
        whileSplash { SoundManager.isBackgroundMusicLoaded }
        TestApp.idleUntil { TestApp.navController(controller.get()).currentDestination!!.id == R.id.homeScreenFragment }
        return controller
    }

    @Test
    fun startShowsSplashThenHomeWithMusic() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The loading image and the music both load on their own threads, so this polls with the
        // clock held.
        whileSplash { activity.view(R.id.ivLoadingProgress).drawable != null && SoundManager.isBackgroundMusicLoaded }
        // The clock has not moved, so the app must still be on the splash.
        assertEquals(R.id.splashScreenFragment, TestApp.navController(activity).currentDestination!!.id)

        // The ad attempt reports no ad, well before the 15 s timer.
        TestApp.idleUntil(maxSeconds = 5) { TestApp.navController(activity).currentDestination!!.id == R.id.homeScreenFragment }
        // On home the music must be playing, and its source must be R.raw.bg_sound.
        waitForMusic(true)
        assertEquals(R.raw.bg_sound, SoundManager.backgroundMusicResourceId)
    }

    @Test
    fun homeButtonsDoTheirActions() {
        val activity = launch().get()
        waitForMusic(true)

        // The toggle stores false under sound_status; the read defaults to true, so a missing key
        // fails the check.
        activity.tap(R.id.btnSound)
        assertFalse(prefs.getBoolean("sound_status", true))
        assertEquals(R.drawable.btn_tone_off, activity.view(R.id.btnSound).drawableId())
        waitForMusic(false)

        val pkg = activity.packageName
        // nextStartedActivity takes the oldest started intent off the shadow's queue, so each
        // check reads the intent of the tap just before it.
        activity.tap(R.id.btnRate)
        assertEquals(Uri.parse("market://details?id=$pkg"), shadowOf(activity).nextStartedActivity.data)
        activity.tap(R.id.btnMoreApps)
        assertEquals("market://search?q=pub:" + activity.getString(R.string.moreApps), shadowOf(activity).nextStartedActivity.dataString)
        activity.tap(R.id.btnPrivacyPolicy)
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals(activity.getString(R.string.privacyPolicyUrl), privacy.dataString)

        // Scoped to the activity: the same MainViewModel instance each time it is asked for from
        // this activity.
        val mainViewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        // A 4x4 gallery bitmap and a second background are seeded so the checks after the tap can
        // see both reset.
        mainViewModel.bitmapFromGallery = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        mainViewModel.setBackgroundDrawableId(R.drawable.bgd_2)
        activity.tap(R.id.btnStartAvatarMaker)
        TestApp.idle()
        assertEquals(R.id.editorScreenFragment, TestApp.navController(activity).currentDestination!!.id)
        // The earlier background is dropped, so the editor starts on its default one.
        assertNull(mainViewModel.bitmapFromGallery)
        assertEquals(R.drawable.bgd_1, mainViewModel.getBackgroundDrawableId())

        // Back to home, then a back press on home must finish the activity.
        TestApp.navController(activity).popBackStack()
        TestApp.idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedSoundOffIsAppliedAndToggledBackOnAcrossLaunches() {
        // commit writes synchronously, so the setting is stored before the activity reads it at
        // launch.
        prefs.edit().putBoolean("sound_status", false).commit()
        val first = launch()
        // Two more seconds in which the music could start; it must stay silent.
        TestApp.idle(2)
        assertFalse(SoundManager.isMusicPlaying())
        assertEquals(R.drawable.btn_tone_off, first.get().view(R.id.btnSound).drawableId())

        first.get().tap(R.id.btnSound)
        assertTrue(prefs.getBoolean("sound_status", false))
        assertEquals(R.drawable.btn_sound, first.get().view(R.id.btnSound).drawableId())
        waitForMusic(true)
        // The first activity is fully torn down before the second launch, which must read sound on
        // from the setting.
        first.pause().stop().destroy()

        val second = launch().get()
        assertEquals(R.drawable.btn_sound, second.view(R.id.btnSound).drawableId())
        waitForMusic(true)
    }

    @Test
    fun splashIsRemovedOnceWhicheverWayOutComesFirst() {
        // Ad failure first, then ad close and the timer: one removal, the timer is stopped.
        val byAd = SplashScreenViewModel()
        val removals = mutableListOf<Boolean>()
        // observeForever needs no lifecycle owner, so every emitted value is appended.
        byAd.getRemoveSplashScreen().observeForever { removals += it }
        byAd.setRemoveSplashScreen(true)
        byAd.setRemoveSplashScreen(true)
        // 20 s runs past the 15 s timer as well, and there is still a single true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(listOf(true), removals)

        // The 15 s timer first: the ad events after it change nothing.
        val byTimer = SplashScreenViewModel()
        val timerRemovals = mutableListOf<Boolean>()
        byTimer.getRemoveSplashScreen().observeForever { timerRemovals += it }
        // At 14 s the 15 s timer has not fired and nothing is emitted; 2 s more, 16 s in all,
        // passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertTrue(timerRemovals.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        byTimer.setRemoveSplashScreen(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The ad request after the timer adds no second value.
        assertEquals(listOf(true), timerRemovals)
        assertTrue(byTimer.isSplashScreenRemoved)
    }

    @Test
    fun rapidSecondTapIsSwallowed() {
        // The first call is accepted and starts the 500 ms window.
        assertFalse(HelperManager.isCrazyTesterClickDetected())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertTrue(HelperManager.isCrazyTesterClickDetected())
        // At 500 ms after the accepted call a call is accepted again: the refused call at 499 ms
        // did not restart the window, and the window ends before its 500th millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse(HelperManager.isCrazyTesterClickDetected())

        // On home, a back press right after a tap is swallowed: the app stays open.
        val activity = launch().get()
        activity.tap(R.id.btnRate)
        // No idle between the tap and the back press, so both happen at the same shadow time.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun rateAndMoreAppsFallBackWhenNoMarketApp() {
        // No market app: rate opens the store's web page, more apps (no browser either) toasts.
        val activity = launch().get()
        // With checkActivities on, starting an intent that no activity resolves throws.
        shadowOf(activity.application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${activity.packageName}"))
        // Only the store's web page resolves, so rate must fall back to it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo())

        activity.tap(R.id.btnRate)
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)

        activity.tap(R.id.btnMoreApps)
        assertEquals(activity.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast())
    }
}
