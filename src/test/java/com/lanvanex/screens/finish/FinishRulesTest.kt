/*
 * Robolectric checks of three finish-screen rules, each called directly and not through the
 * screen. The first builds the avatar image from a background, one body layer and one sticker, and
 * probes its pixels at positions worked out from the screen width. The second drives the view
 * model's interstitial type through to a finish action. The third runs RequestPermissionManager
 * through its request, "never ask again", explanation and granted paths, recording the listener's
 * callbacks in order.
 */
package com.lanvanex.screens.finish

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import com.lanvanex.TestApp
import com.lanvanex.controllers.AvatarController
import com.lanvanex.helpers.RequestPermissionManager
import com.lanvanex.models.AvatarElement
import com.lanvanex.models.FinishScreenAction
import com.lanvanex.models.InterstitialType
import com.lanvanex.models.Sticker
import com.lanvanex.models.StickerData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FinishRulesTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels
    fun createImageScalesToScreenWidthAndPlacesLayersAndStickers() {
        val context = RuntimeEnvironment.getApplication()
        val width = context.resources.displayMetrics.widthPixels
        // Integer division, so on a 320 px wide screen scale is 2 and the image is expected at 320
        // x 640; on a width that is not a multiple of 160, the probe offsets below use the
        // rounded-down factor.
        val scale = width / 160 // editor holder 160 x 320
        // The background is half the holder's size, so green at both far corners shows it is
        // stretched over the whole output, not drawn at its own size.
        val background = Bitmap.createBitmap(80, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        // sticker_1 is an amber disc (radius ~0.46 of its side); 40 px wide, 40 right and 80 up of centre
        val sticker = StickerData(1, 1f, 1f, 40f, -80f, 0f, 40, 40, Sticker(1, "sticker_1"))
        // The holder size passed in is the 160 x 320 frame the layers and sticker are placed in;
        // the test expects the output widened to the screen width at the same 1:2 ratio.
        val image = AvatarController.createImage(context, listOf(AvatarElement(0, "body", "body_1")),
                listOf(sticker), Size(160, 320), background)

        assertEquals(width to 2 * width, image.width to image.height)
        assertEquals(Color.GREEN, image.getPixel(0, 0))
        assertEquals(Color.GREEN, image.getPixel(width - 1, 2 * width - 1))
        assertEquals(Color.rgb(224, 138, 60), image.getPixel(width / 2, width)) // body_1 over the middle
        // Sticker offsets are measured from the image centre, with negative y going up. With width
        // 320 and scale 2 the disc centre is at (160 + 80, 320 - 160) = (240, 160).
        val x = width / 2 + 40 * scale
        val y = width - 80 * scale
        assertEquals(Color.rgb(255, 193, 7), image.getPixel(x, y))
        // A radius of about 0.46 of the 40 px side is about 18 holder pixels, so 12 * scale lands
        // inside the disc and 22 * scale lands past it.
        assertEquals(Color.rgb(255, 193, 7), image.getPixel(x + 12 * scale, y)) // disc grown with the image
        assertEquals(Color.GREEN, image.getPixel(x + 22 * scale, y))
    }

    /**
     * Checks that each interstitial type maps to its own action and is used up by one call.
     */
    @Test
    fun interstitialTypeTurnsIntoItsActionOnce() {
        val viewModel = FinishScreenViewModel()
        val listener = object : com.lanvanex.helpers.InterstitialAdManager.InterstitialAdManagerListener {
            override fun onInterstitialAdClosed() {}
        }
        for ((type, action) in listOf(InterstitialType.SAVE to FinishScreenAction.SAVE,
                InterstitialType.PLAY_AGAIN to FinishScreenAction.PLAY_AGAIN,
                InterstitialType.BACK_TO_EDITOR to FinishScreenAction.BACK_TO_EDITOR)) {
            viewModel.currentInterstitialType = type
            viewModel.showInterstitial(listener) // no ad: the action follows at once
            assertEquals(action, viewModel.getFinishScreenAction().value)
            // Resetting to NONE means the next assertion sees only what the second call does, not
            // the value left by the first.
            viewModel.setFinishScreenAction(FinishScreenAction.NONE)
            viewModel.showInterstitial(listener) // the type was used up
            assertEquals(FinishScreenAction.NONE, viewModel.getFinishScreenAction().value)
        }
    }

    /**
     * Each callback appends one entry, so the assertions check which callbacks fired, how many
     * times and in what order. JUnit makes a fresh instance for each test, so the list starts
     * empty each time.
     */
    private val calls = mutableListOf<String>()
    private val listener = object : RequestPermissionManager.RequestPermissionListener {
        override fun onRequestPermissionsResultManager(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}
        override fun onPermissionAllowed(permission: String, permissionCode: Int) { calls += "allowed $permissionCode" }
        override fun onPermissionDenied(permission: String, permissionCode: Int) { calls += "denied $permissionCode" }
        override fun onNeverAskAgainPermissionShowed(permission: String, permissionCode: Int) { calls += "never $permissionCode" }
    }
    private val write = Manifest.permission.WRITE_EXTERNAL_STORAGE

    /**
     * Reads the latest dialog's message before tapping, because the tap dismisses it. Idling the
     * main looper then runs the work the button click posts.
     */
    private fun dialogButton(which: Int): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        TestApp.tapDialogButton(dialog, which)
        ShadowLooper.idleMainLooper()
        return message
    }

    @Test
    fun permissionGrantedExplainedOrNeverAskedAgain() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() // the app's theme
        // The listener is set on the manager object itself, not per activity, and is cleared at
        // the end.
        RequestPermissionManager.listener = listener
        // The two message strings tell the two dialogs apart: "why" is the explanation, "refused"
        // the settings prompt.
        val check = { RequestPermissionManager.checkPermission(activity, write, 7, "why", "refused") }

        // Not granted, no explanation due: the system is asked
        check()
        assertEquals(7, shadowOf(activity).lastRequestedPermission.requestCode)
        // Refused with "never ask again": the settings dialog, then the listener hears it
        RequestPermissionManager.handleRequestPermissionsResult(activity, 7, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("never 7"), calls)
        assertEquals("refused", dialogButton(DialogInterface.BUTTON_POSITIVE))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${activity.packageName}", settings.action to settings.dataString)

        // Explanation due: the dialog first; yes asks the system, no reports a denial
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(write, true)
        // Now that an explanation is due, no system request is made until the dialog's positive
        // button is tapped.
        check()
        assertEquals("why", dialogButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(write, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        RequestPermissionManager.handleRequestPermissionsResult(activity, 7, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("why", dialogButton(AlertDialog.BUTTON_NEGATIVE))
        assertEquals(listOf("never 7", "denied 7"), calls)

        // Granted: the listener at once, no dialog; a result for another request is ignored
        shadowOf(activity.application).grantPermissions(write)
        // Clears the recorded dialogs, so the null check below proves the granted path opens none.
        ShadowAlertDialog.reset()
        check()
        // Request code 8 does not match 7, so this result adds nothing to the list.
        RequestPermissionManager.handleRequestPermissionsResult(activity, 8, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("never 7", "denied 7", "allowed 7"), calls)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        RequestPermissionManager.listener = null
    }
}
