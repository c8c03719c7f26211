/*
 * End-to-end Robolectric tests of the finish screen, driven through MainActivity by clicking real
 * view ids. toFinishScreen walks from home to the editor and then the finish screen, noting
 * whether save was enabled when the screen first resumed. The main test then saves through a
 * recording MediaStore provider, shares through the FileProvider chooser, rates, goes back, and
 * plays again. The second test checks the back-press counter. Static state in UIApplication,
 * AvatarController and the click guards outlives a test, so it is reset before each one.
 */
package com.lanvanex.screens.finish

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lanvanex.R
import com.lanvanex.TestApp
import com.lanvanex.activity.MainActivity
import com.lanvanex.application.UIApplication
import com.lanvanex.controllers.AvatarController
import com.lanvanex.custom_components.AvatarView
import com.lanvanex.screens.editor.EditorScreenFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FinishScreenTest {

    /** The device's media store, as far as the save uses it: keeps what is inserted, hands out id 1. */
    class MediaProvider : ContentProvider() {
        /**
         * Keeps the values of the last insert, so the test can read the relative path the save
         * asked for.
         */
        var values: ContentValues? = null
        /**
         * Always returns the collection uri with id 1, which is the uri whose output stream the
         * test registers, so the PNG bytes land in that stream.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri { this.values = values; return ContentUris.withAppendedId(uri, 1) }
        /**
         * Reports one row changed for any update.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
        override fun onCreate() = true
    }

    @Before
    fun reset() {
        // The counters are process-wide, so without this reset a test would start with counts left
        // by an earlier one.
        UIApplication.resetInterstitialCounters()
        AvatarController.clearAvatarElements = false
        // An earlier test's last click time would swallow clicks on this test's fresh clock
        TestApp.resetClickGuards()
    }

    /**
     * Reads through the controller on each use, so it follows the controller after
     * toFinishScreen(fromHome = true) replaces it.
     */
    private val activity get() = controller.get()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Looks the id up in whichever fragment is current now, so the same id resolves against the
     * screen being shown.
     */
    private fun view(id: Int): View = TestApp.currentFragment(activity).requireView().findViewById(id)
    /**
     * Idling after the click lets posted navigation and loading work run before the next
     * assertion.
     */
    private fun click(id: Int) { view(id).performClick(); TestApp.idle() }

    /** Home, "start", the editor, then its finish button; returns save's enabled state when the screen appeared. */
    private fun toFinishScreen(fromHome: Boolean = false): Boolean {
        // With fromHome false, the editor must already be the current fragment and the controller
        // already set.
        if (fromHome) {
            controller = TestApp.launchToHome()
            click(R.id.btnStartAvatarMaker)
            TestApp.idleUntil { TestApp.currentFragment(activity) is EditorScreenFragment }
        }
        // Stays true if the first fragment to resume is not the finish screen.
        var saveEnabledAtStart = true
        val fm = TestApp.currentFragment(activity).parentFragmentManager
        // Registered before the click, so the callback sees the button's state at the first
        // resume, before the image arrives. It removes itself after any first resume, and false
        // means fragments nested in child managers are not reported.
        fm.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(m: FragmentManager, f: Fragment) {
                if (f is FinishScreenFragment) saveEnabledAtStart = f.requireView().findViewById<View>(R.id.btnSaveFinishScreen).isEnabled
                fm.unregisterFragmentLifecycleCallbacks(this)
            }
        }, false)
        click(R.id.btnFinishEditorScreen)
        // The background image is filled in after the screen appears, so the wait also covers the
        // drawable.
        TestApp.idleUntil { TestApp.currentFragment(activity) is FinishScreenFragment &&
                (view(R.id.ivAvatarBackground) as ImageView).drawable != null }
        return saveEnabledAtStart
    }

    @Test
    fun finishScreenShowsSavesSharesRatesGoesBackAndPlaysAgain() {
        assertFalse("save enabled before the image", toFinishScreen(fromHome = true))
        val shown = ((view(R.id.ivAvatarBackground) as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(activity.resources.displayMetrics.widthPixels, shown.width)
        assertTrue(view(R.id.btnSaveFinishScreen).isEnabled && view(R.id.btnShareFinishScreen).isEnabled)

        // Save: the permission is asked, granted, and the PNG goes through MediaStore
        val media = MediaProvider().also { ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, it) }
        val png = ByteArrayOutputStream() // the stream the resolver opens for the inserted uri
        shadowOf(activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png)
        click(R.id.btnSaveFinishScreen)
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The test grants the permission and then hands the result to the activity itself.
        activity.onRequestPermissionsResult(102, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestApp.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.txtImageSavedSuccessfully), ShadowToast.getTextOfLatestToast())
        assertEquals("DCIM/" + activity.getString(R.string.gallery_album_name), media.values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        // The saved PNG has the same size as the image on screen.
        assertEquals(shown.width to shown.height, saved.width to saved.height)
        assertTrue(view(R.id.btnSaveFinishScreen).isEnabled && view(R.id.clLoadingHolder).visibility == View.GONE)

        // Share: written once to the app's Pictures folder, then the chooser with the FileProvider uri
        shadowOf(activity).clearNextStartedActivities() // the permission request
        click(R.id.btnShareFinishScreen)
        // Sharing finishes after the click returns, so the test waits for the started activity.
        TestApp.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.example.My.Doll.Design.Avatar.Creator/pictures/image_share.png", uri.toString())
        val shared = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image_share.png")
        assertEquals(shown.width, BitmapFactory.decodeFile(shared.path).width)
        // Two more looper rounds let the share's later steps re-enable the button and hide the
        // loading view.
        TestApp.idle(2)
        assertTrue(view(R.id.btnShareFinishScreen).isEnabled && view(R.id.clLoadingHolder).visibility == View.GONE)
        shared.delete()
        // The chooser is started again, but the deleted file stays gone, so a second share does
        // not write the image again.
        click(R.id.btnShareFinishScreen)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertFalse("shared file written again", shared.exists())

        // Rate: the market page of this app
        click(R.id.btnRateFinishScreen)
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)

        // Back: to the editor, which keeps the avatar; a hair is put on for play again to clear
        click(R.id.btnBackFinishScreen)
        // Calls the editor's handlers directly to put on a hair.
        val editor = TestApp.currentFragment(activity) as EditorScreenFragment
        editor.onCategoryClick("c_hair")
        editor.onSubcategoryClick("p_hair_1")
        TestApp.idle()
        assertTrue(((view(R.id.avatarView) as AvatarView).getChildAt(1) as ImageView).drawable != null)
        // From the editor that is already showing, without relaunching from home.
        toFinishScreen()

        // Play again: no ad, so straight to a fresh editor
        click(R.id.btnPlayAgainFinishScreen)
        TestApp.idleUntil { TestApp.currentFragment(activity) is EditorScreenFragment }
        val avatar = view(R.id.avatarView) as AvatarView
        // Play again left child 1 empty but still drew child 0.
        assertNull((avatar.getChildAt(1) as ImageView).drawable)
        assertTrue((avatar.getChildAt(0) as ImageView).drawable != null)
    }

    @Test
    fun thirdBackGoesThroughTheInterstitialAndStillBack() {
        toFinishScreen(fromHome = true)
        // Set to 2 so the back press below is the third.
        UIApplication.onBackPressedCounterFinishScreen = 2 // two backs before
        activity.onBackPressedDispatcher.onBackPressed()
        TestApp.idle()
        assertTrue(TestApp.currentFragment(activity) is EditorScreenFragment)
        assertEquals(3, UIApplication.onBackPressedCounterFinishScreen) // no ad shown, so no restart
    }
}
