/*
 * Tests image and text stickers on the editor's sticker holder. The UI tests open the editor, add
 * stickers through the sticker and text popups, and drive them with synthetic MotionEvents
 * dispatched to the holder, checking selection, drag, pinch scale and rotation, corner delete, and
 * survival across the finish screen. The other tests call EditorScreenViewModel and
 * AvatarController directly: restoring saved transforms for a changed holder size, collecting
 * sticker views into StickerData, and exporting an image that holds an empty text sticker. The
 * @Before step zeroes two UIApplication counters that persist between tests.
 */
package com.lanvanex.screens.editor

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.util.Size
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.lanvanex.R
import com.lanvanex.TestApp
import com.lanvanex.activity.MainActivity
import com.lanvanex.application.UIApplication
import com.lanvanex.controllers.AvatarController
import com.lanvanex.custom_components.CustomTextView
import com.lanvanex.custom_components.StickerView
import com.lanvanex.custom_components.TextStickerView
import com.lanvanex.dialogs.sticker.StickerPopup
import com.lanvanex.dialogs.text.TextStickerPopup
import com.lanvanex.helpers.PreferencesManager
import com.lanvanex.models.Sticker
import com.lanvanex.models.StickerData
import com.lanvanex.models.TextSticker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 6 and 7: image and text stickers on the avatar, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class StickerTest {

    private lateinit var activity: MainActivity
    /**
     * A getter, so it re-finds the holder in the current view each time, including after
     * navigating away and back.
     */
    private val holder get() = activity.findViewById<ConstraintLayout>(R.id.clStickerHolder)

    @Before
    fun resetCounters() {
        UIApplication.onFinishAvatarCounterEditScreen = 0
        UIApplication.onBackPressedCounterFinishScreen = 0
        // the click filter's last time survives from an earlier test, whose clock ran further on
        TestApp.resetClickGuards()
    }

    /**
     * Idling before the click as well as after lets pending layout and posted work finish first.
     */
    private fun click(v: View) {
        TestApp.idle()
        v.performClick()
        TestApp.idle()
    }

    private fun click(id: Int) = click(activity.findViewById<View>(id))

    /**
     * Unlike the editor test's tapItem, this clicks the whole item view.
     */
    private fun clickItem(list: RecyclerView, position: Int) = click(list.findViewHolderForAdapterPosition(position)!!.itemView)

    private fun openEditor() {
        activity = TestApp.launchToHome().get()
        click(R.id.btnStartAvatarMaker)
        TestApp.idleUntil { TestApp.navController(activity).currentDestination?.id == R.id.editorScreenFragment }
    }

    /** Picks sticker_[n] from the editor's sticker popup; returns its view on the holder. */
    private fun pickSticker(n: Int = 1): StickerView {
        // The popup grid holds exactly three stickers, and n is 1-based, so sticker_2 is position
        // 1; the new sticker is the holder's last child.
        click(R.id.btnAddStickerEditorScreen)
        val grid = (TestApp.currentFragment(activity) as StickerPopup).requireView()
            .findViewById<RecyclerView>(R.id.rvStickers)
        assertEquals(3, grid.adapter!!.itemCount)
        clickItem(grid, n - 1)
        TestApp.idle()
        return holder.getChildAt(holder.childCount - 1) as StickerView
    }

    /** Sends one touch event to the sticker holder, one (x, y) pair per finger. */
    private fun touch(action: Int, vararg xy: Float) {
        // One pointer per (x, y) pair with ids 0, 1, … in order, and an odd trailing value is
        // ignored. For example, touch(ACTION_MOVE, 1f, 2f, 3f, 4f) moves two fingers to (1, 2) and
        // (3, 4). Down time and event time are both the current uptime.
        val n = xy.size / 2
        val props = Array(n) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { i -> MotionEvent.PointerCoords().apply { x = xy[2 * i]; y = xy[2 * i + 1] } }
        val t = SystemClock.uptimeMillis()
        holder.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    /**
     * Down and up follow with no delay, so this always counts as a quick tap to the holder's
     * listener.
     */
    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
        TestApp.idle()
    }

    /** Selects the sticker at (cx, cy) with a tap, then puts two fingers down 40 px apart across it. */
    private fun pinchStart(cx: Float, cy: Float) {
        tap(cx, cy)
        touch(MotionEvent.ACTION_DOWN, cx - 20, cy)
        // The pointer index 1 shifted into the action marks the second finger going down, and both
        // fingers' positions are sent. The starting 40 px horizontal span is the baseline against
        // which pinch distance and angle are measured.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy)
    }

    /**
     * This is the centre of the layout bounds in holder coordinates, so it ignores translation and
     * is taken before any move.
     */
    private fun centre(v: View) = floatArrayOf(v.left + v.width / 2f, v.top + v.height / 2f)

    /**
     * A sticker counts as selected when its second child is shown and it has a background.
     */
    private fun isSelected(sticker: StickerView) =
        sticker.getChildAt(1).visibility == View.VISIBLE && sticker.background != null

    /**
     * Lists each StickerView's sticker name in child order, and fails if a child is another view
     * type.
     */
    private fun names() = (0 until holder.childCount).map { (holder.getChildAt(it) as StickerView).sticker }

    @Test
    fun pickedStickerIsSelectedByATapMovedAndKeptAcrossPopupAndFinishScreen() {
        openEditor()
        val sticker = pickSticker(2)
        assertEquals(listOf("sticker_2"), names())
        assertEquals(false, isSelected(sticker))
        val (cx, cy) = centre(sticker)
        tap(cx, cy)
        assertEquals(true, isSelected(sticker))
        touch(MotionEvent.ACTION_DOWN, cx, cy)
        // A one-finger drag moves the sticker by the finger's offset: +30 and +20.
        touch(MotionEvent.ACTION_MOVE, cx + 30, cy + 20)
        touch(MotionEvent.ACTION_UP, cx + 30, cy + 20)
        assertEquals(listOf(30f, 20f), listOf(sticker.translationX, sticker.translationY))

        // The new sticker is appended, the first one is deselected, and its translation stays.
        pickSticker(1)
        assertEquals(listOf("sticker_2", "sticker_1"), names())
        assertEquals(false, isSelected(sticker))
        assertEquals(30f, sticker.translationX)
        // A round trip through the finish screen rebuilds the holder, and both the order and the
        // first sticker's (30, 20) offset must survive it.
        click(R.id.btnFinishEditorScreen)
        TestApp.idleUntil { TestApp.navController(activity).currentDestination?.id == R.id.finishScreenFragment }
        click(R.id.btnBackFinishScreen)
        TestApp.idleUntil { TestApp.navController(activity).currentDestination?.id == R.id.editorScreenFragment }
        TestApp.idle()
        assertEquals(listOf("sticker_2", "sticker_1"), names())
        val back = holder.getChildAt(0)
        assertEquals(listOf(30f, 20f), listOf(back.translationX, back.translationY))
    }

    @Test
    fun onlyAQuickTapOutsideDeselectsAndATapOnTheCornerDeletes() {
        openEditor()
        val sticker = pickSticker()
        val (cx, cy) = centre(sticker)
        tap(cx, cy)
        // held over 100 ms of wall-clock time (what the listener reads): no tap, still selected
        touch(MotionEvent.ACTION_DOWN, 5f, 5f)
        // The sleep advances the real clock that the listener reads, so this press lasts longer
        // than a tap.
        Thread.sleep(110)
        touch(MotionEvent.ACTION_UP, 5f, 5f)
        assertEquals(true, isSelected(sticker))
        // A quick tap at the same outside point now deselects.
        tap(5f, 5f)
        assertEquals(false, isSelected(sticker))
        // once deselected, the holder ignores taps until the sticker is touched again
        tap(sticker.right.toFloat(), sticker.top.toFloat())
        assertEquals(1, holder.childCount)

        // Fingers go from a horizontal 40 px span to (±20, ±40), a span of about 89.4 px at about
        // 63°, so the sticker grows about 2.24 times and turns. The sleep keeps the lift from
        // counting as a tap.
        pinchStart(cx, cy)
        touch(MotionEvent.ACTION_MOVE, cx - 20, cy - 40, cx + 20, cy + 40)
        Thread.sleep(110)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy - 40, cx + 20, cy + 40)
        touch(MotionEvent.ACTION_UP, cx - 20, cy - 40)
        // the top-right corner, where the delete button is drawn, after scale and rotation
        val corner = floatArrayOf(sticker.width.toFloat(), 0f).also { sticker.matrix.mapPoints(it) }
        // The view matrix includes translation, scale and rotation relative to left and top, so
        // adding left and top gives the corner in holder coordinates.
        tap(sticker.left + corner[0], sticker.top + corner[1])
        assertEquals(0, holder.childCount)
    }

    @Test
    fun pinchScalesBetweenPointThreeAndThreeAndRotates() {
        openEditor()
        val sticker = pickSticker()
        val (cx, cy) = centre(sticker)
        pinchStart(cx, cy)
        // The span vector goes from (40, 0) to (40, -40): length 56.57 / 40 = 1.414 for the scale,
        // and an angle of -45°.
        touch(MotionEvent.ACTION_MOVE, cx - 20, cy + 20, cx + 20, cy - 20)
        assertEquals(1.414f, sticker.scaleX, 0.001f)
        assertEquals(-45f, sticker.rotation, 0.01f)
        // A span of 400 / 40 would give 10, so the scale is capped at 3, and the level fingers
        // bring the rotation back to 0.
        touch(MotionEvent.ACTION_MOVE, cx - 200, cy, cx + 200, cy)
        assertEquals(3f, sticker.scaleY)
        assertEquals(0f, sticker.rotation, 0.01f)
        // A span of 12 / 40 gives 0.3, the bottom of the allowed range.
        touch(MotionEvent.ACTION_MOVE, cx - 6, cy, cx + 6, cy)
        assertEquals(0.3f, sticker.scaleX)
    }

    @Test
    fun textPopupReturnsTheStyledTextDrawnOnTheAvatarAndCancelReturnsNothing() {
        openEditor()
        click(R.id.btnAddTextEditorScreen)
        var popup = (TestApp.currentFragment(activity) as TextStickerPopup).requireView()
        val text = popup.findViewById<TextInputEditText>(R.id.etTextPopup)
        val done = popup.findViewById<View>(R.id.btnDoneTextPopup)
        fun list(holderId: Int) = popup.findViewById<View>(holderId).findViewById<RecyclerView>(R.id.rvList)
        assertEquals(false, done.isEnabled)
        // Blank text keeps Done disabled, while " Hi " enables it; the sticker later holds the
        // trimmed "Hi".
        text.setText("   ")
        assertEquals(false, done.isEnabled)
        text.setText(" Hi ")
        assertEquals(true, done.isEnabled)
        // No colour chip may match the popup's fill, so every chip shows against it.
        val fill = ((popup.background ?: popup.rootView.background) as ColorDrawable).color
        val chips = list(R.id.clColorHolderTextPopup)
        assertTrue((0 until chips.childCount).none { (chips.getChildAt(it).background as ColorDrawable).color == fill })
        // Chip 4 sets blue text, font item 1 changes the typeface, and style item 1 makes it bold.
        clickItem(chips, 4)
        assertEquals(Color.BLUE, text.currentTextColor)
        val firstFont = text.typeface
        clickItem(list(R.id.clFontHolderTextPopup), 1)
        assertNotSame(firstFont, text.typeface)
        clickItem(list(R.id.clStyleHolderTextPopup), 1)
        assertEquals(Typeface.BOLD, text.typeface.style)
        val size = text.textSize
        val slider = popup.findViewById<Slider>(R.id.slider)
        // The slider at 100 scales the text size by 2.5.
        slider.value = 100f
        assertEquals(size * 2.5f, text.textSize, 0.01f)
        TestApp.idle()
        val (_, sliderTop) = IntArray(2).also { slider.getLocationInWindow(it) }.toList()
        // The slider's bottom must lie within the root's height after layout.
        assertTrue(sliderTop + slider.height <= popup.rootView.height) // still whole on screen
        click(done)
        TestApp.idle()

        assertEquals(R.id.editorScreenFragment, TestApp.navController(activity).currentDestination?.id)
        val sticker = holder.getChildAt(0) as TextStickerView
        // The returned sticker carries id 0, blue, the trimmed text, bold and font_2.ttf, a size
        // of 5% of the holder width times 2.5, and a width of 90% of the holder width. For a 400
        // px holder that is 50f and 360.
        assertEquals(TextSticker(0, Color.BLUE, "Hi", Typeface.BOLD, "font_2.ttf", holder.width * 0.05f * 2.5f,
            (holder.width * 0.9f).toInt()), sticker.getSticker())
        // the text's own width is 0 here (the host measures no glyphs); its height is the line's
        assertTrue(sticker.getChildAt(0) is CustomTextView && sticker.height > 0)
        val (cx, cy) = centre(sticker)
        tap(cx, cy)
        assertEquals(View.VISIBLE, sticker.getChildAt(1).visibility)

        click(R.id.btnAddTextEditorScreen)
        popup = (TestApp.currentFragment(activity) as TextStickerPopup).requireView()
        popup.findViewById<TextInputEditText>(R.id.etTextPopup).setText("No")
        // Cancelling with "No" typed returns to the editor and adds no second sticker.
        click(popup.findViewById<View>(R.id.btnCancelTextPopup))
        assertEquals(R.id.editorScreenFragment, TestApp.navController(activity).currentDestination?.id)
        assertEquals(1, holder.childCount)
    }

    @Test
    fun emptyTextStickerIsMeasuredAndExported() {
        val context = RuntimeEnvironment.getApplication()
        val empty = TextSticker(font = "font_1.ttf")
        // Building the view for an empty text sticker at width 100 must not throw.
        CustomTextView(context, empty, 100)
        // Exports with no avatar layers and one unscaled empty text sticker on a 90×160 canvas.
        // The result's width must equal the display width, not the canvas's 90.
        val image = AvatarController.createImage(context, emptyList(), listOf(StickerData(scaleX = 1f, scaleY = 1f, sticker = empty)),
            Size(90, 160), Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888))
        assertEquals(context.resources.displayMetrics.widthPixels, image.width)
    }

    /**
     * scale is checked on both axes, and every value is compared exactly.
     */
    private fun assertTransform(v: View, scale: Float, x: Float, y: Float, rotation: Float) =
        assertEquals(listOf(scale, scale, x, y, rotation), listOf(v.scaleX, v.scaleY, v.translationX, v.translationY, v.rotation))

    /** The editor's view model; it reads the preferences, which MainActivity initialises. */
    private fun viewModel(): EditorScreenViewModel {
        PreferencesManager.init(RuntimeEnvironment.getApplication())
        return EditorScreenViewModel()
    }

    @Test
    fun savedTransformIsRestoredAsIsOrRescaledByTheHolderSizeRatio() {
        val vm = viewModel()
        // The saved holder size is 200×400, and restoring into that same size keeps the transform
        // exactly as saved.
        vm.lastStickerHolderSize = Size(200, 400)
        val data = StickerData(scaleX = 1.5f, scaleY = 1.5f, translateX = 20f, translateY = -40f, rotation = 30f)
        val v = View(RuntimeEnvironment.getApplication())
        vm.setLastStickerData(v, data, Size(200, 400))
        assertTransform(v, 1.5f, 20f, -40f, 30f)
        // scale follows the width ratio on both axes, translation each axis's own ratio
        vm.setLastStickerData(v, data, Size(100, 300))
        // For 100×300 the width ratio is 0.5 and the height ratio 0.75: scale 1.5 → 0.75, x 20 →
        // 10, y -40 → -30, and rotation stays 30.
        assertTransform(v, 0.75f, 10f, -30f, 30f)
        // Going from 100×300 to 200×900 gives ratios of 2 and 3: scale 1.5, x 20, y -90.
        vm.reTranslateSticker(v, Size(200, 900), Size(100, 300))
        assertTransform(v, 1.5f, 20f, -90f, 30f)
        // An old width of 0 leaves the transform unchanged rather than dividing by zero.
        vm.reTranslateSticker(v, Size(50, 50), Size(0, 300))
        assertTransform(v, 1.5f, 20f, -90f, 30f)
    }

    @Test
    fun collectStickersKeepsStickerViewsWithTheirTransformsAndIndexes() {
        val context = RuntimeEnvironment.getApplication()
        val holder = ConstraintLayout(context)
        val text = TextSticker(text = "Hi")
        // Laid out at 50×50 with a translationX of 7 and a rotation of 90.
        holder.addView(StickerView(context, "sticker_3", 50).apply { translationX = 7f; rotation = 90f })
        // A plain View is skipped, but each StickerData keeps its holder index, so the two entries
        // are 0 and 2.
        holder.addView(View(context))
        // The text sticker keeps its scale of 2 and, never laid out, a size of 0×0.
        holder.addView(TextStickerView(context, text, 100).apply { scaleX = 2f; scaleY = 2f })
        holder.getChildAt(0).layout(0, 0, 50, 50)
        val vm = viewModel()
        vm.collectStickers(holder)
        assertEquals(listOf(
            StickerData(0, 1f, 1f, 7f, 0f, 90f, 50, 50, Sticker(0, "sticker_3")),
            StickerData(2, 2f, 2f, 0f, 0f, 0f, 0, 0, text)), vm.getStickers())
        // The collected text sticker is the same instance, not an equal copy.
        assertSame(text, vm.getStickers()[1].sticker)
    }
}
