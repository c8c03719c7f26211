package com.lanvanex

import android.app.AlertDialog
import android.util.TypedValue
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.lanvanex.activity.MainActivity
import org.junit.Assert.assertNotEquals
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts the app as the host does and drives its main looper; shared by the tests. */
object TestApp {

    /** Launches MainActivity and runs it until the splash has given way to the home screen. */
    fun launchToHome(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { navController(controller.get()).currentDestination?.id == R.id.homeScreenFragment }
        return controller
    }

    /** Lets background work (IO coroutines, Glide) finish and runs the main looper [seconds] on. */
    fun idle(seconds: Long = 1) {
        repeat(seconds.toInt()) {
            Thread.sleep(30)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        ShadowLooper.idleMainLooper()
    }

    /** Idles in one-second steps until [done] holds; fails after [maxSeconds]. */
    fun idleUntil(maxSeconds: Int = 30, done: () -> Boolean) {
        repeat(maxSeconds) {
            if (done()) return
            idle()
        }
        check(done()) { "condition not met after $maxSeconds s" }
    }

    /**
     * The rapid-tap guards of the app and the gallery keep the last accepted tap time in a static
     * that outlives a test while Robolectric's clock starts again: put it far back so taps count.
     */
    fun resetClickGuards() {
        listOf(com.lanvanex.helpers.HelperManager::class.java, com.example.gallerylibrary.helpers.HelperManager::class.java)
            .forEach { it.getDeclaredField("mLastClickTime").apply { isAccessible = true }.setLong(null, -1_000_000L) }
    }

    /** Taps a dialog button once its words are seen to differ from the dialog's own fill. */
    fun tapDialogButton(dialog: AlertDialog, which: Int) {
        val fill = TypedValue().also { dialog.context.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }
        dialog.getButton(which).run { assertNotEquals(fill.data, currentTextColor); performClick() }
    }

    fun navController(activity: MainActivity): NavController =
        Navigation.findNavController(activity, R.id.navHostFragment)

    /** The fragment (screen or dialog) at the top of the navigation host. */
    fun currentFragment(activity: MainActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
            .childFragmentManager.fragments.last()
}
