/*
 * Hosts CustomGalleryView in a bare AppCompatActivity backed by FakeMediaStore and checks listing
 * per source type, single, multi and combined selection, deletion, the folder menu, native ad
 * slots and the read-permission flow. Each show() builds a new activity and view, runs setup with
 * default style and ad settings, and idles so the first load finishes. The listener logs callbacks
 * in calls and keeps the last confirmed selection in selected. The store's rows, newest first, are
 * c.jpg (id 5, Camera), b.png (4, Shots), g.gif (3), v.mp4 (2) and a.jpg (1), and grid positions
 * follow that order after filtering.
 */
package com.lanvanex.gallery

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gallerylibrary.R
import com.example.gallerylibrary.model.GallerySetup
import com.example.gallerylibrary.model.GalleryStyle
import com.example.gallerylibrary.model.NativeAdSettings
import com.example.gallerylibrary.views.CustomGalleryView
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.lanvanex.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The gallery view as other callers use it: hosted in a plain activity and set up through setup(...). */
@RunWith(RobolectricTestRunner::class)
class GalleryViewTest {
    /**
     * Holds the store's files and the folders the filesystem checks add; removed after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Kept so the delete test can count the store's remaining rows.
     */
    private lateinit var store: FakeMediaStore
    /**
     * Replaced by each show(); permission and intent checks read the latest one.
     */
    private lateinit var activity: AppCompatActivity
    /**
     * Ordered log of click and denial callbacks, compared as a whole.
     */
    private val calls = ArrayList<String>()
    /**
     * Set only by onSelectedPhotos; null means no confirmation reached the listener.
     */
    private var selected: List<Any>? = null
    private val listener = object : CustomGalleryView.CustomGallery {
        override fun onPhotoClick(path: String, indexOfElement: Int) { calls += "path $path $indexOfElement" }
        override fun onPhotoUriClick(uri: Uri?, indexOfElement: Int) { calls += "uri $uri $indexOfElement" }
        override fun onSelectedPhotos(selectedPhotosPaths: List<Any>) { selected = selectedPhotosPaths }
        override fun onPermissionDenied() { calls += "denied" }
    }
    private val read = Manifest.permission.READ_EXTERNAL_STORAGE
    /**
     * With this filter the photos are c.jpg, b.png and a.jpg, at positions 0, 1 and 2.
     */
    private val jpegPng = arrayListOf("image/jpeg", "image/png")

    @Before fun setUp() {
        TestApp.resetClickGuards()
        store = FakeMediaStore.install(tmp.root)
        // Granted so show() loads at once; job16 denies read again before showing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun path(name: String) = File(tmp.root, name).path

    private fun show(setup: GallerySetup): CustomGalleryView {
        // A new activity per call, so several views in one test share only the store and the
        // listener.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = CustomGalleryView(activity)
        activity.setContentView(view)
        view.setup(activity, setup, GalleryStyle(), NativeAdSettings(), listener)
        // One idle second lets loading and layout finish before the test taps.
        TestApp.idle()
        return view
    }

    private fun CustomGalleryView.click(id: Int) { findViewById<View>(id).performClick(); TestApp.idle() }
    private fun CustomGalleryView.grid() = findViewById<RecyclerView>(R.id.rvGallery)
    /**
     * Throws if the position has no bound holder, so far cells must be scrolled into view first,
     * as job15 does.
     */
    private fun CustomGalleryView.cell(position: Int): View =
        grid().findViewHolderForAdapterPosition(position)!!.itemView
    private fun CustomGalleryView.tap(position: Int) {
        cell(position).findViewById<View>(R.id.ivPhoto).performClick(); TestApp.idle()
    }
    /**
     * Checked means the check mark is visible and drawn from R.drawable.selected, not merely
     * shown.
     */
    private fun CustomGalleryView.isChecked(position: Int) =
        cell(position).findViewById<ImageView>(R.id.ivCheckBoxPhoto).let {
            it.visibility == View.VISIBLE && shadowOf(it.drawable).createdFromResId == R.drawable.selected
        }
    private fun CustomGalleryView.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun CustomGalleryView.title() = findViewById<TextView>(R.id.tvSelectedFolderName).text.toString()
    /**
     * One view type per adapter position: 0 for a photo, 1 for a native ad slot, as job15 shows.
     */
    private fun CustomGalleryView.types() = grid().adapter!!.let { a -> (0 until a.itemCount).map { a.getItemViewType(it) } }

    /** What the grid lists (multi-select mode): select all, confirm, select all again to clear. */
    private fun CustomGalleryView.listed(): List<Any>? {
        // Cleared first, so a null result shows the confirm tap reported nothing.
        selected = null
        click(R.id.btnSelectAllPhotos); click(R.id.btnConfirmSelectedPhotos); click(R.id.btnSelectAllPhotos)
        return selected
    }

    private fun CustomGalleryView.folders() = findViewById<RecyclerView>(R.id.rvGalleryFolders)
    private fun CustomGalleryView.openFolder(name: String) {
        // Opens the folder menu, then clicks the row whose name matches; the row must be laid out
        // to be found.
        click(R.id.btnMenuGalleryFolders)
        val rows = folders()
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvFolderName).text.toString() == name }.performClick()
        TestApp.idle()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Taps the given button of the newest dialog and lets its action run.
     */
    private fun dialogButton(which: Int) {
        TestApp.tapDialogButton(ShadowAlertDialog.getLatestDialog() as AlertDialog, which)
        TestApp.idle()
    }

    @Test fun job11_listsEachSourceByMethodType() {
        // Type 0 lists images newest first: the gif is included, the video is not.
        assertEquals(listOf("c.jpg", "b.png", "g.gif", "a.jpg").map(::path),
            show(GallerySetup(galleryGetMethodType = 0)).listed())
        // Type 1 lists videos only; type 2 lists images and videos together.
        assertEquals(listOf(path("v.mp4")), show(GallerySetup(galleryGetMethodType = 1)).listed())
        assertEquals(listOf("c.jpg", "b.png", "g.gif", "v.mp4", "a.jpg").map(::path),
            show(GallerySetup(galleryGetMethodType = 2)).listed())

        val pics = tmp.newFolder("pics")
        val x = store.png.copyTo(File(pics, "x.png"))
        // y.jpg holds text, not an image, and sits in a subfolder; z.txt has no listed extension.
        val y = File(tmp.newFolder("pics", "sub"), "y.jpg").apply { writeText("y") }
        File(pics, "z.txt").writeText("z")
        val more = tmp.newFolder("more")
        val w = File(more, "w.jpg").apply { writeText("w") }
        val png = arrayListOf(".png", ".jpg")
        val fromPath = show(GallerySetup(galleryGetMethodType = 3, path = pics.path, listOfExtension = png))
        // Type 3 walks path and its subfolders, keeping only the listed extensions, so z.txt is
        // left out while y.jpg is in.
        assertEquals(listOf(x.path, y.path), fromPath.listed())
        val thumb = fromPath.cell(0).findViewById<ImageView>(R.id.ivPhoto)
        // x.png is a real PNG, so its thumbnail must end up as something other than the error
        // drawable.
        TestApp.idleUntil { shadowOf(thumb.drawable).createdFromResId != R.drawable.default_error }
        // Type 4 reads each custom folder; y.jpg is absent here, so subfolders are not walked.
        assertEquals(listOf(x.path, w.path), show(GallerySetup(galleryGetMethodType = 4,
            listOfCustomPaths = arrayListOf(pics.path, more.path), listOfExtension = png)).listed())

        val ids = arrayListOf(R.drawable.folder_on, R.drawable.folder_off)
        // Type 5 returns the given drawable ids unchanged.
        assertEquals(ids, show(GallerySetup(galleryGetMethodType = 5, listOfDrawableIds = ids)).listed())
        assertEquals(listOf("file:///android_asset/fonts/font_2.ttf"), show(GallerySetup(galleryGetMethodType = 6,
            path = "fonts", prefixName = "font_2", listOfExtension = arrayListOf(".ttf"))).listed())
    }

    @Test fun job12_singleMultiAndComboSelect() {
        // Single mode (2): a tap on b.png, position 1, calls both the path and the uri callback
        // with the same index.
        show(GallerySetup(gallerySelectMode = 2, listOfMimeTypes = jpegPng)).tap(1)
        assertEquals(listOf("path ${path("b.png")} 1", "uri content://media/external/images/media/4 1"), calls)
        calls.clear()
        show(GallerySetup(gallerySelectMode = 2, galleryGetMethodType = 1)).tap(0)
        show(GallerySetup(gallerySelectMode = 2, galleryGetMethodType = 2)).tap(3)
        // v.mp4 is at position 0 among videos and 3 among all media; both taps report its video
        // content uri, id 2.
        assertEquals(listOf(0, 3).flatMap { listOf("path ${path("v.mp4")} $it", "uri content://media/external/video/media/2 $it") }, calls)

        val multi = show(GallerySetup(gallerySelectMode = 1, listOfMimeTypes = jpegPng))
        // Tapped out of order: position 2 (a.jpg), then 0 (c.jpg).
        multi.tap(2); multi.tap(0)
        assertTrue(multi.isChecked(0) && multi.isChecked(2) && !multi.isChecked(1))
        multi.click(R.id.btnConfirmSelectedPhotos)
        // The confirmed list follows tap order, not grid order.
        assertEquals(listOf(path("a.jpg"), path("c.jpg")), selected)

        val combo = show(GallerySetup(gallerySelectMode = 0, listOfMimeTypes = jpegPng))
        // Combined mode (0) starts out browsing: confirm stays hidden until Select is tapped.
        assertFalse(combo.visible(R.id.btnConfirmSelectedPhotos))
        combo.click(R.id.btnSelectPhotos)
        assertTrue(combo.visible(R.id.btnConfirmSelectedPhotos) && !combo.visible(R.id.btnSelectPhotos))
        combo.tap(1)
        // Deselect-all unchecks position 1; pressed again with nothing selected, the view is back
        // in browse mode.
        combo.click(R.id.btnBtnDeselectAllPhotos)
        assertFalse(combo.isChecked(1))
        combo.click(R.id.btnBtnDeselectAllPhotos)
        assertTrue(combo.visible(R.id.btnSelectPhotos) && !combo.visible(R.id.btnConfirmSelectedPhotos))
    }

    @Test fun multiSelect_limitToastEmptyToastAndSelectAllToggle() {
        val limited = show(GallerySetup(listOfMimeTypes = jpegPng, maxSelectedItems = 1))
        limited.click(R.id.btnConfirmSelectedPhotos)
        // Confirming with nothing selected shows a toast instead of calling the listener.
        assertEquals("Select some photos first.", toast())
        limited.tap(0); limited.tap(1)
        // With a limit of 1, the second tap shows a toast and leaves position 1 unchecked.
        assertEquals("Maximum number of selected photos: 1", toast())
        assertFalse(limited.isChecked(1))
        limited.click(R.id.btnConfirmSelectedPhotos)
        assertEquals(listOf(path("c.jpg")), selected)
        val (delete, confirm) = listOf(R.id.btnDeletePhotos, R.id.btnConfirmSelectedPhotos).map { limited.findViewById<View>(it) }
        // A positive width and no overlap: delete sits fully left of confirm.
        assertTrue(delete.width > 0 && delete.right <= confirm.left) // each header button in its own place

        val all = show(GallerySetup(listOfMimeTypes = jpegPng))
        all.tap(1)
        // With one photo already checked, select-all checks all three rather than clearing.
        all.click(R.id.btnSelectAllPhotos)
        assertTrue((0..2).all { all.isChecked(it) })
        // With all three checked, it clears them all.
        all.click(R.id.btnSelectAllPhotos)
        assertTrue((0..2).none { all.isChecked(it) })
    }

    @Test fun job13_deleteSelectedAndOnClick() {
        // The store starts with 5 rows.
        val count = { store.rows.size }
        val view = show(GallerySetup(listOfMimeTypes = jpegPng))
        view.tap(1)
        view.click(R.id.btnDeletePhotos)
        assertEquals("Delete the selected file?", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message)
        // One selected file gives the singular message; confirming deletes b.png and its row, so 5
        // rows become 4 and the grid of 3 becomes 2.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(File(path("b.png")).exists())
        assertEquals(4, count())
        assertEquals(2, view.grid().adapter!!.itemCount)

        // deleteOnClick deletes the photo at a position at once, with no dialog: c.jpg goes and 1
        // is left.
        view.deleteOnClick(0)
        TestApp.idle()
        assertFalse(File(path("c.jpg")).exists())
        assertEquals(1, view.grid().adapter!!.itemCount)

        // With true it asks first: a.jpg stays until the positive button, then the grid is empty
        // and only the gif and video rows remain, 2 in all.
        view.deleteOnClick(0, true)
        TestApp.idle()
        assertTrue(File(path("a.jpg")).exists())
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(File(path("a.jpg")).exists())
        assertEquals(0, view.grid().adapter!!.itemCount)
        assertEquals(2, count())
    }

    @Test fun deleteSeveralInAFolder_cancelKeepsThem() {
        val view = show(GallerySetup(listOfMimeTypes = jpegPng))
        // With the JPEG/PNG filter, Camera holds c.jpg and a.jpg, at positions 0 and 1.
        view.openFolder("Camera")
        view.tap(0); view.tap(1)
        view.click(R.id.btnDeletePhotos)
        assertEquals("Delete the selected files?", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message)
        // Cancel keeps both files and the selection too, since delete is tapped again below with
        // no new taps.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(File(path("c.jpg")).exists() && File(path("a.jpg")).exists())
        view.click(R.id.btnDeletePhotos)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(File(path("c.jpg")).exists() || File(path("a.jpg")).exists())
        assertTrue(File(path("b.png")).exists())
        // Deleting every file in a folder keeps that folder chosen, now with an empty grid.
        assertEquals("Camera", view.title())
        assertEquals(0, view.grid().adapter!!.itemCount)
    }

    @Test fun job14_folderMenuFiltersByFolder() {
        val view = show(GallerySetup(listOfMimeTypes = jpegPng))
        assertEquals("All photos", view.title())
        view.click(R.id.btnMenuGalleryFolders)
        assertTrue(view.visible(R.id.rvGalleryFolders))
        val rows = view.folders()
        // An all entry first, then one row per folder name from the store's bucket names.
        assertEquals(listOf("All photos", "Camera", "Shots"),
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvFolderName).text.toString() })
        // Closes the menu again, since openFolder taps the same toggle to open it.
        view.click(R.id.btnMenuGalleryFolders)
        view.openFolder("Shots")
        // Picking a folder closes the menu and renames the title after it.
        assertFalse(view.visible(R.id.rvGalleryFolders))
        assertEquals("Shots", view.title())
        assertEquals(listOf(path("b.png")), view.listed())
        view.openFolder("All photos")
        assertEquals(3, view.listed()!!.size)
    }

    @Test fun allEntryNamedByMethodType() {
        // The all entry's name follows the method type; type 4, a filesystem source, shows plain
        // All.
        assertEquals("All videos", show(GallerySetup(galleryGetMethodType = 1)).title())
        assertEquals("All photos and videos", show(GallerySetup(galleryGetMethodType = 2)).title())
        assertEquals("All", show(GallerySetup(galleryGetMethodType = 4,
            listOfCustomPaths = arrayListOf(tmp.root.path), listOfExtension = arrayListOf(".png"))).title())
    }

    @Test fun selectionKeptAsItemIndexesAcrossFolders() {
        val view = show(GallerySetup(listOfMimeTypes = jpegPng))
        view.openFolder("Shots")
        // b.png is at position 0 in Shots and at 1 in All photos.
        view.tap(0)
        view.openFolder("All photos")
        // The check carries over to b.png's position in the other folder.
        assertTrue(view.isChecked(1))
        view.tap(2)
        view.click(R.id.btnConfirmSelectedPhotos)
        // The picks from both folders come back in tap order.
        assertEquals(listOf(path("b.png"), path("a.jpg")), selected)
    }

    @Test fun mediaStoreSelectionFromMimeTypes() {
        // Only rows whose mime type is in the list are shown, in store order.
        assertEquals(listOf("c.jpg", "b.png", "a.jpg").map(::path), show(GallerySetup(listOfMimeTypes = jpegPng)).listed())
        assertEquals(listOf(path("g.gif")), show(GallerySetup(listOfMimeTypes = arrayListOf("image/gif"))).listed())
        // With type 2, image and video mime types can be mixed.
        assertEquals(listOf(path("b.png"), path("v.mp4")), show(GallerySetup(galleryGetMethodType = 2,
            listOfMimeTypes = arrayListOf("image/png", "video/mp4"))).listed())
    }

    /**
     * xhdpi has a density of 2, so 5dp is 10 pixels.
     */
    @Config(qualifiers = "xhdpi")
    @Test fun job15_nativeSlotsFilledAndRemoved() {
        val view = show(GallerySetup(spanSize = 1, nativeAfterXRows = 1))
        // One column with nativeAfterXRows 1: four photos give six items, with slots at positions
        // 1 and 3.
        assertEquals(listOf(0, 1, 0, 1, 0, 0), view.types())
        // One ad of each network: the first fills slot 1, the second slot 3.
        view.setNative(listOf(object : UnifiedNativeAd() {
            override val headline = "Headline"
            override val callToAction = "Install"
        }, object : NativeAd() {
            override val advertiserName = "Advertiser"
            override val adCallToAction = "Open"
        }))
        val slots = listOf(1, 3).map {
            (view.grid().layoutManager as GridLayoutManager).scrollToPositionWithOffset(it, 0)
            TestApp.idle()
            (view.cell(it) as RelativeLayout).run {
                assertEquals(View.VISIBLE, visibility)
                assertEquals(10, findViewById<ViewGroup>(R.id.nativeAdLabelContainer).getChildAt(0).paddingTop) // 5dp
                // The slot's first child shows which ad layout was used; the title shows the
                // headline or the advertiser name.
                getChildAt(0).javaClass.simpleName + " " + findViewById<TextView>(R.id.nativeTitle).text
            }
        }
        assertEquals(listOf("UnifiedNativeAdView Headline", "NativeAdLayout Advertiser"), slots)
        // Removing the ads drops the slots and leaves the four photos.
        view.removeNativeAds()
        TestApp.idle()
        assertEquals(listOf(0, 0, 0, 0), view.types())
    }

    @Test fun nativePositionsFromRowsAndSpan() {
        val dir = tmp.newFolder("six")
        (1..6).forEach { File(dir, "$it.png").writeText("$it") }
        val view = show(GallerySetup(spanSize = 2, nativeAfterXRows = 1, galleryGetMethodType = 3,
            path = dir.path, listOfExtension = arrayListOf(".png")))
        // Two columns with one row per slot: six photos give slots after the first and second
        // rows, at positions 2 and 5, and none after the last.
        assertEquals(listOf(0, 0, 1, 0, 0, 1, 0, 0), view.types())
        val lookup = (view.grid().layoutManager as GridLayoutManager).spanSizeLookup
        // A photo takes one span and a slot takes both, so the slot fills its own row.
        assertEquals(listOf(1, 1, 2), (0..2).map { lookup.getSpanSize(it) })
    }

    @Test fun job16_readPermissionFlow() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(read)
        val view = show(GallerySetup(listOfMimeTypes = jpegPng))
        // Showing without the permission asks for it with request code 101 and builds no adapter.
        assertEquals(101, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNull(view.grid().adapter)

        val first = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(read, true)
        // Rationale on: the explanation dialog shows after each denial; the first time its
        // positive button is pressed, the second time its negative.
        repeat(2) {
            // The host must forward the result with the code, the grant results and the activity.
            view.onRequestPermissionsResult(101, intArrayOf(PackageManager.PERMISSION_DENIED), activity)
            TestApp.idle()
            assertEquals("The gallery needs to read your photos.",
                shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message)
            dialogButton(if (it == 0) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
        }
        // A new request object, for read access alone.
        assertNotSame(first, shadowOf(activity).lastRequestedPermission)
        assertEquals(read, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // One denial callback in all across the two dialogs.
        assertEquals(listOf("denied"), calls)

        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(read, false)
        // Rationale off: the refused dialog, whose positive button opens the app's settings page.
        view.onRequestPermissionsResult(101, intArrayOf(PackageManager.PERMISSION_DENIED), activity)
        TestApp.idle()
        assertEquals("Reading photos was refused. You can allow it in the app settings.",
            shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The same action and package uri that OpenAppSettingsClickListener builds.
        assertEquals("package:" + activity.packageName, settings.data.toString())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read)
        // Once granted, the grid loads the three JPEG and PNG photos.
        view.onRequestPermissionsResult(101, intArrayOf(PackageManager.PERMISSION_GRANTED), activity)
        TestApp.idle()
        assertEquals(3, view.grid().adapter!!.itemCount)
    }
}
