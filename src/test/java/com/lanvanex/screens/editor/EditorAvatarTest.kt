/*
 * Drives the avatar editor through the real MainActivity under Robolectric. Each UI test launches
 * to home, opens the editor, taps category and subcategory items, and reads back which drawable
 * resource each avatar layer and the background were built from. Every tap is followed by an idle
 * run, so each assertion sees the settled UI. The tests cover picking and clearing layers, the
 * predefined-avatar button, the unlock popup with its reward path and its persistence, and
 * createRandomAvatar's rules checked directly on AvatarController.
 */
package com.lanvanex.screens.editor

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanvanex.R
import com.lanvanex.TestApp
import com.lanvanex.activity.MainActivity
import com.lanvanex.controllers.AvatarController
import com.lanvanex.dialogs.unlock_element.UnlockElementPopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorAvatarTest {

    private lateinit var activity: MainActivity
    private lateinit var root: View

    /** The double-tap guard keeps the last click time across tests while the clock restarts. */
    @Before
    fun resetClickGuard() {
        TestApp.resetClickGuards()
    }

    /**
     * openEditor starts a fresh activity, while startEditor alone reopens the editor inside the
     * current one, as the unlock test does after going back.
     */
    private fun openEditor() {
        activity = TestApp.launchToHome().get()
        startEditor()
    }

    private fun startEditor() {
        tap(activity.findViewById(R.id.btnStartAvatarMaker))
        // idleUntil waits for navigation to reach the editor, and the extra idle lets the fragment
        // settle before its root view is kept for the helpers below.
        TestApp.idleUntil { destination() == R.id.editorScreenFragment }
        TestApp.idle()
        root = TestApp.currentFragment(activity).requireView()
    }

    private fun destination() = TestApp.navController(activity).currentDestination?.id

    private fun tap(view: View) {
        view.performClick()
        TestApp.idle()
    }

    /**
     * This taps the icon inside the view holder at that adapter position, not the item view
     * itself, and the !! fails the test if that position is not laid out.
     */
    private fun tapItem(list: Int, position: Int) = tap(root.findViewById<RecyclerView>(list)
        .findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.ivCategoryIcon))

    /**
     * Robolectric records the resource a drawable was created from; a null drawable gives 0, so an
     * empty layer compares as 0.
     */
    private fun res(drawable: Drawable?) = drawable?.let { shadowOf(it).createdFromResId } ?: 0

    /**
     * This gives one entry per avatar child in child order, which the tests read as body, hair and
     * hat.
     */
    private fun layers() = root.findViewById<ViewGroup>(R.id.avatarView).let { avatar ->
        (0 until avatar.childCount).map { res((avatar.getChildAt(it) as ImageView).drawable) }
    }

    private fun background() = res(root.findViewById<ImageView>(R.id.ivAvatarBackground).drawable)

    /**
     * The lock icon on a subcategory item is shown only when its visibility is VISIBLE, so
     * INVISIBLE and GONE both count as unlocked.
     */
    private fun lockShown(position: Int) = root.findViewById<RecyclerView>(R.id.rvSubCategory)
        .findViewHolderForAdapterPosition(position)!!.itemView
        .findViewById<View>(R.id.ivCategoryLockedIcon).visibility == View.VISIBLE

    @Test
    fun buildAvatar_elementsSetLayersClearForbiddenDeleteAndBackground() {
        openEditor()
        val button1 = root.findViewById<View>(R.id.btnSubcategory1)
        val holder = root.findViewById<View>(R.id.clSubCategoryHolder)
        assertEquals(4, root.findViewById<RecyclerView>(R.id.rvCategory).adapter!!.itemCount)
        // A fresh editor starts with body_1 and no hair or hat over a bgd_1 background.
        assertEquals(listOf(R.drawable.body_1, 0, 0), layers())
        assertEquals(R.drawable.bgd_1, background())

        // Category 2 is hair: position 2 sets hair_3 on the middle layer.
        tapItem(R.id.rvCategory, 2)
        tapItem(R.id.rvSubCategory, 2)
        assertEquals(listOf(R.drawable.body_1, R.drawable.hair_3, 0), layers())
        // Picking hat_1 in category 3 empties the hair layer, so hair_3 and hat_1 never stand
        // together.
        tapItem(R.id.rvCategory, 3)
        tapItem(R.id.rvSubCategory, 0)
        assertEquals(listOf(R.drawable.body_1, 0, R.drawable.hat_1), layers())
        assertEquals(View.VISIBLE, button1.visibility)
        // In the hat category button1 deletes the hat layer; in the body category (position 1) it
        // is hidden.
        tap(button1)
        assertEquals(listOf(R.drawable.body_1, 0, 0), layers())

        tapItem(R.id.rvCategory, 1)
        assertEquals(View.GONE, button1.visibility)
        tapItem(R.id.rvSubCategory, 1)
        assertEquals(listOf(R.drawable.body_2, 0, 0), layers())

        // Category 0 is backgrounds, and position 2 gives bgd_3.
        tapItem(R.id.rvCategory, 0)
        tapItem(R.id.rvSubCategory, 2)
        assertEquals(R.drawable.bgd_3, background())
        assertEquals(View.VISIBLE, holder.visibility)
        // The edit-screen button toggles the subcategory holder between VISIBLE and INVISIBLE.
        tap(root.findViewById(R.id.btnSubCategoryEditScreen))
        assertEquals(View.INVISIBLE, holder.visibility)
        tap(root.findViewById(R.id.btnSubCategoryEditScreen))
        assertEquals(View.VISIBLE, holder.visibility)

        // With the background category open, button1 leads to the gallery screen.
        tap(button1)
        assertEquals(R.id.galleryScreenFragment, destination())
    }

    @Test
    fun predefined_fillsBackgroundAndLayersByTheRules() {
        openEditor()
        tapItem(R.id.rvCategory, 2)
        tapItem(R.id.rvSubCategory, 1) // hair_2, with the hair list left open
        // Eight presses of the predefined button, each checked against the rules: background and
        // body from their three options, never both hair and hat, and no hat other than hat_1.
        // Each entry of avatars is built before the also block taps, so it records the random
        // avatar rather than the one with hair_2.
        val avatars = List(8) {
            tap(root.findViewById(R.id.btnPredefinedEditorScreen))
            val (body, hair, hat) = layers()
            assertTrue(background() in listOf(R.drawable.bgd_1, R.drawable.bgd_2, R.drawable.bgd_3))
            assertTrue(body in listOf(R.drawable.body_1, R.drawable.body_2, R.drawable.body_3))
            assertTrue(hair == 0 || hat == 0)
            assertTrue(hat == 0 || hat == R.drawable.hat_1)
            (listOf(background()) + layers()).also {
                tapItem(R.id.rvSubCategory, 1) // the open list follows the new avatar: hair_2 takes again
                assertEquals(R.drawable.hair_2, layers()[1])
            }
        }
        // More than one distinct result among the eight shows the button varies the avatar.
        assertTrue(avatars.toSet().size > 1)
        // With the background list open, re-picking position 1 sets bgd_2 again after every
        // randomisation.
        tapItem(R.id.rvCategory, 0)
        repeat(6) {
            tapItem(R.id.rvSubCategory, 1)
            assertEquals(R.drawable.bgd_2, background())
            tap(root.findViewById(R.id.btnPredefinedEditorScreen))
        }
    }

    @Test
    fun unlock_noCloses_watchAdFindsNone_rewardUnlocksAndIsSaved() {
        openEditor()
        // Hats at positions 1 and 2 start locked, so tapping one opens the unlock popup instead of
        // setting a layer.
        tapItem(R.id.rvCategory, 3)
        assertTrue(lockShown(1))
        tapItem(R.id.rvSubCategory, 1)
        assertEquals(R.id.unlockElementPopup, destination())
        // "No" closes the popup and returns to the editor with nothing changed.
        tap(TestApp.currentFragment(activity).requireView().findViewById(R.id.btnNoWatchAD))
        assertEquals(R.id.editorScreenFragment, destination())

        tapItem(R.id.rvSubCategory, 1)
        val popup = TestApp.currentFragment(activity) as UnlockElementPopup
        // "Yes" finds no ad here, so it shows the reward error toast and the avatar keeps only
        // body_1.
        tap(popup.requireView().findViewById(R.id.btnYesWatchAD))
        assertEquals(activity.getString(R.string.txtVideoRewardError), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(R.drawable.body_1, 0, 0), layers())

        // Calling onRewarded directly stands for a finished ad: it unlocks both locked hats,
        // returns to the editor, and lets hat_3 be worn.
        popup.onRewarded()
        TestApp.idle()
        assertEquals(R.id.editorScreenFragment, destination())
        assertTrue(!lockShown(1) && !lockShown(2))
        tapItem(R.id.rvSubCategory, 2)
        assertEquals(listOf(R.drawable.body_1, 0, R.drawable.hat_3), layers())

        // Leaving and reopening the editor shows that the unlock was saved, not just held by the
        // screen.
        tap(root.findViewById(R.id.btnBackEditorScreen))
        startEditor()
        tapItem(R.id.rvCategory, 3)
        assertTrue(!lockShown(1) && !lockShown(2))
    }

    @Test
    fun randomAvatar_requiredAlwaysForbiddenNeverTogetherLockedAndExcludedNeverPicked() {
        // Loads the categories straight into the controller, with no UI.
        AvatarController.loadCategories(RuntimeEnvironment.getApplication())
        val hat = AvatarController.getCategory("hat")!!
        val excluded = hat.cantBeWithResources
        // The category object is shared, so its exclusion list is swapped for one that excludes
        // hat_1 and restored in finally.
        hat.cantBeWithResources = mutableListOf("hat_1")
        try {
            // Two hundred draws with hashMapOf("hat" to 2) give the rules many chances to fail.
            val avatars = List(200) { AvatarController.createRandomAvatar(hashMapOf("hat" to 2)) }
            for (avatar in avatars) {
                // Each avatar has four entries in id order -1, 0, 1, 2: background, body, hair,
                // hat.
                assertEquals(listOf(-1, 0, 1, 2), avatar.map { it.id })
                assertTrue(avatar[0].value.startsWith("bgd_") && avatar[1].value.startsWith("body_"))
                // Background and body are always set, and hair and hat never both are.
                assertTrue(avatar[2].value.isEmpty() || avatar[3].value.isEmpty())
                // The hat is either empty or hat_2, since hat_1 is excluded.
                assertTrue(avatar[3].value in listOf("", "hat_2"))
            }
            // hat_2 must turn up at least once, so the hat is not simply always left empty.
            assertTrue(avatars.any { it[3].value == "hat_2" })
        } finally {
            hat.cantBeWithResources = excluded
        }
    }

    @Test
    fun predefinedIdsMatchAvatarChildren_forbiddenAndDeleteClearTheRightLayer() {
        openEditor()
        // After a predefined avatar, picks must still land on the right child views.
        tap(root.findViewById(R.id.btnPredefinedEditorScreen))
        tapItem(R.id.rvCategory, 2)
        tapItem(R.id.rvSubCategory, 1)
        // drop(1) skips the body, which the predefined avatar chose at random.
        assertEquals(listOf(R.drawable.hair_2, 0), layers().drop(1))
        tapItem(R.id.rvCategory, 3)
        tapItem(R.id.rvSubCategory, 0)
        assertEquals(listOf(0, R.drawable.hat_1), layers().drop(1))
        // Deleting the hat empties the hat child and leaves the hair child empty.
        tap(root.findViewById(R.id.btnSubcategory1))
        assertEquals(listOf(0, 0), layers().drop(1))
    }
}
