/*
 * Goes from home to the editor, opens the gallery from the background category, picks the newest
 * fake photo, crops it and checks the editor's background, then checks the path where read access
 * is refused. Every step shares the activity field set by startEditor and the fake media store
 * installed in a temporary folder before each test. Each helper idles the looper after acting, so
 * the next screen or dialog is ready before the test goes on.
 */
package com.lanvanex.gallery

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanvanex.R
import com.lanvanex.TestApp
import com.lanvanex.activity.MainActivity
import com.theartofdev.edmodo.cropper.CropImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.example.gallerylibrary.R as GalleryR

/** Job 8: the editor's background from a device photo, through the gallery and crop screens. */
@RunWith(RobolectricTestRunner::class)
class BackgroundFromGalleryTest {
    /**
     * Holds the fake store's files; JUnit deletes it after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set by startEditor; every helper reads it, so startEditor must run first.
     */
    private lateinit var a: MainActivity
    private val read = Manifest.permission.READ_EXTERNAL_STORAGE

    @Before fun setUp() {
        TestApp.resetClickGuards()
        FakeMediaStore.install(tmp.root)
    }

    /**
     * Waits for the destination, then idles one more second so the new screen's content has
     * loaded.
     */
    private fun at(id: Int) {
        TestApp.idleUntil { TestApp.navController(a).currentDestination?.id == id }
        TestApp.idle()
    }

    private fun click(id: Int) { a.findViewById<View>(id).performClick(); TestApp.idle() }

    /** On the editor: the background category, then its gallery button. */
    private fun openGallery() {
        // getChildAt reads laid-out rows, so the category list must already be drawn.
        a.findViewById<RecyclerView>(R.id.rvCategory).getChildAt(0).findViewById<View>(R.id.ivCategoryIcon).performClick()
        TestApp.idle()
        click(R.id.btnSubcategory1)
        at(R.id.galleryScreenFragment)
    }

    private fun startEditor() {
        a = TestApp.launchToHome().get()
        click(R.id.btnStartAvatarMaker)
        at(R.id.editorScreenFragment)
    }

    private fun tapNewestPhoto() {
        // Adapter position 0 is the newest JPEG or PNG in the fake store: c.jpg, row 5.
        a.findViewById<RecyclerView>(GalleryR.id.rvGallery).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(GalleryR.id.ivPhoto).performClick()
        at(R.id.cropScreenFragment)
    }

    private fun background() = a.findViewById<ImageView>(R.id.ivAvatarBackground)

    @Test fun job8_photoCroppedToHolderBecomesBackground_backLeavesIt() {
        // Granted up front, so the gallery lists photos without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read)
        startEditor()
        val holder = a.findViewById<View>(R.id.clBackgroundHolder)
        // Recorded while the editor shows; the cropped bitmap must keep this width-to-height
        // ratio.
        val holderRatio = holder.width.toFloat() / holder.height
        openGallery()
        // Three: c.jpg, b.png and a.jpg; the store's gif and video rows are not listed.
        assertEquals(3, a.findViewById<RecyclerView>(GalleryR.id.rvGallery).adapter!!.itemCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(GalleryR.id.btnMenuGalleryFolders).visibility)
        tapNewestPhoto()
        // The crop screen receives row 5's content uri as its photoUri argument.
        assertEquals("content://media/external/images/media/5",
            TestApp.currentFragment(a).requireArguments().getString("photoUri"))
        // Waits until the crop view's image has loaded before confirming.
        TestApp.idleUntil { a.findViewById<CropImageView>(R.id.cropImageView).croppedImage != null }
        click(R.id.btnFinishCropScreen)
        at(R.id.editorScreenFragment)
        val cropped = (background().drawable as BitmapDrawable).bitmap
        // Within 0.02: for a 1000x800 holder (1.25), a 501x400 crop (about 1.2525) passes.
        assertEquals(holderRatio, cropped.width.toFloat() / cropped.height, 0.02f)
        assertEquals(ImageView.ScaleType.FIT_XY, background().scaleType)

        openGallery()
        tapNewestPhoto()
        click(R.id.btnBackCropScreen)
        at(R.id.galleryScreenFragment)
        a.onBackPressedDispatcher.onBackPressed()
        at(R.id.editorScreenFragment)
        // assertSame: the very bitmap from the first crop, so backing out of crop and gallery left
        // the background as it was.
        assertSame(cropped, (background().drawable as BitmapDrawable).bitmap)
    }

    private fun refuse(rationale: Boolean, message: Int) {
        // Opening the gallery without the permission has requested it with code 101.
        assertEquals(101, shadowOf(a).lastRequestedPermission.requestCode)
        // The rationale flag picks the message: true gives the explanation, false the refused one.
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(read, rationale)
        // The denial is delivered straight to the activity's callback, as the system would deliver
        // it.
        a.onRequestPermissionsResult(101, arrayOf(read), intArrayOf(PackageManager.PERMISSION_DENIED))
        TestApp.idle()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(message), shadowOf(dialog).message)
        TestApp.tapDialogButton(dialog, DialogInterface.BUTTON_NEGATIVE)
        // Either way, the negative button closes the gallery and returns to the editor.
        at(R.id.editorScreenFragment)
    }

    @Test fun job8_refusedReadPermissionClosesGallery() {
        startEditor()
        openGallery()
        refuse(rationale = true, message = GalleryR.string.permission_read_external_storage)
        // Nothing is granted in this test, so reopening the gallery asks again.
        openGallery()
        refuse(rationale = false, message = GalleryR.string.permission_read_external_storage_denied)
    }
}
