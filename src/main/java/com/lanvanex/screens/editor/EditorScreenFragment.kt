/*
 * Drives the avatar editor screen: the user picks a category from a horizontal list, then a part
 * or background from a sliding subcategory list, and each choice is written both to
 * EditorScreenViewModel and to the AvatarView. Backgrounds come either from a drawable id or from
 * a gallery bitmap kept in the activity-scoped MainViewModel, and the avatar holder is laid out
 * differently for each. Image and text stickers come back from popup destinations as navigation
 * results, which are read on NavController destination changes while this fragment is resumed, and
 * are added as child views of the sticker holder. Only one sticker at a time hands its movement to
 * the holder's OnStickerTouchListener, tracked by isStickerTouchListenerSet. On pause the stickers
 * are collected into the view model, and when the finish screen is the target the avatar image is
 * built from the elements, stickers and holder size.
 */
package com.lanvanex.screens.editor

import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanvanex.R
import com.lanvanex.adapters.CategoryAdapter
import com.lanvanex.adapters.SubcategoryAdapter
import com.lanvanex.application.UIApplication
import com.lanvanex.constants.Constants
import com.lanvanex.controllers.AvatarController
import com.lanvanex.custom_components.AvatarView
import com.lanvanex.custom_components.OnStickerTouchListener
import com.lanvanex.custom_components.StickerView
import com.lanvanex.custom_components.TextStickerView
import com.lanvanex.helpers.AdMobManager
import com.lanvanex.helpers.HelperManager
import com.lanvanex.helpers.InterstitialAdManager
import com.lanvanex.models.InterstitialType
import com.lanvanex.models.Sticker
import com.lanvanex.models.StickerData
import com.lanvanex.models.TextSticker
import com.lanvanex.screens.MasterScreenFragment
import com.lanvanex.shared_view_models.MainViewModel
import com.lanvanex.utils.clickAnimation
import com.lanvanex.utils.disable
import com.lanvanex.utils.enable
import com.lanvanex.utils.getNavigationResult
import com.lanvanex.utils.isVisible
import com.lanvanex.utils.removeNavigationResult
import com.lanvanex.utils.setViewGone
import com.lanvanex.utils.setViewInvisible
import com.lanvanex.utils.setViewVisible
import com.lanvanex.utils.startFadeInAnimation
import com.google.android.gms.ads.AdListener
import com.google.gson.Gson

/**
 * Acts as the listener for both category lists, for NavController destination changes, for sticker
 * touches and for interstitial closing, so each of those components calls back into this one
 * instance.
 */
class EditorScreenFragment : MasterScreenFragment(), CategoryAdapter.CategoryAdapterListener,
    SubcategoryAdapter.SubcategoryAdapterListener, NavController.OnDestinationChangedListener,
    OnStickerTouchListener.StickerTouchListener, InterstitialAdManager.InterstitialAdManagerListener {

    /**
     * Fragment-scoped editor state: avatar elements, selected category, subcategory list, unlocked
     * elements and stickers.
     */
    internal lateinit var viewModel: EditorScreenViewModel
    /**
     * Activity-scoped, so the background id, gallery bitmap and created avatar it holds are shared
     * with the other screens of the activity.
     */
    private lateinit var mainViewModel: MainViewModel
    /**
     * Set just before navigating to the finish screen and read in onPause, where it decides
     * whether the avatar image gets built; reset to false once built.
     */
    private var isDirectionToFinishScreen = false
    /**
     * True while one sticker owns the holder's touch listener; touch-downs on any sticker skip the
     * setup until onStickerTouchRemoved or onStickerDeleted clears it. Reset on each view creation
     * because the old listener was set on the previous view's holder.
     */
    private var isStickerTouchListenerSet = false
    /**
     * Drawable currently loaded into btnSubcategory1 (gallery or delete icon); -1 matches neither
     * id, so the first category selection for this fragment instance always loads an icon and
     * fades the holder in.
     */
    private var lastDrawableIdBtnSubcategory1 = -1

    companion object {
        private const val TAG = "EditorScreenFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.editor_screen, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // View models are created here rather than in onViewCreated, so viewModel and
        // mainViewModel exist before any view callback uses them.
        createViewModel()
    }

    private fun createViewModel() {
        viewModel = ViewModelProvider(this).get(EditorScreenViewModel::class.java)
        mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)

        // Seeds the avatar elements in AvatarController's drawing order; checkAvatarElements
        // repeats this later if the list turns out empty.
        viewModel.initAvatarElements(AvatarController.categoriesDrawingOrder)

        // The rewarded video is only initialised when the adsEnabled resource flag is set; the
        // same flag gates the interstitial and banner in onViewCreated.
        if (resources.getBoolean(R.bool.adsEnabled)) {
            AdMobManager.initVideoReward(
                requireActivity(),
                resources.getString(R.string.adMob_video_reward_id)
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Calls removeCreatedAvatar on every view creation, including when coming back to this
        // screen from another destination.
        mainViewModel.removeCreatedAvatar()

        // AvatarController.clearAvatarElements is a one-shot request: when set, the background,
        // avatar and stickers are reset and the elements re-seeded, then the flag is cleared so
        // later returns to this screen keep the current work.
        if (AvatarController.clearAvatarElements) {
            mainViewModel.resetBackground()
            viewModel.clearAvatarAndStickers()
            viewModel.initAvatarElements(AvatarController.categoriesDrawingOrder)
            AvatarController.clearAvatarElements = false
        }

        isStickerTouchListenerSet = false

        setOnClickListeners()
        setCategoryList()

        setViewModelObservers()

        // Interstitial and banner are set up only when ads are enabled; the banner's listener
        // re-translates the stickers after each load.
        if (resources.getBoolean(R.bool.adsEnabled)) {
            InterstitialAdManager.initInterstitial(requireContext())
            setBanner(getString(R.string.adMob_banner_id), getAdListener())
        }

        // Applied before the avatar elements, and it also sets the holder's layout params that
        // decide the avatar's on-screen size.
        setAvatarBackground()

        // The AvatarView gets the view model's element list, so the chosen parts carry over to a
        // recreated view as long as the fragment's view model lives.
        requireView().findViewById<AvatarView>(R.id.avatarView)
            .setElements(viewModel.getAvatarElements())

        // RedrawStickersOnPreDraw receives avatarView and this fragment and runs once, just before
        // avatarView's next draw, when its size is known.
        OneShotPreDrawListener.add(
            requireView().findViewById<View>(R.id.avatarView),
            RedrawStickersOnPreDraw(
                requireView().findViewById<View>(R.id.avatarView),
                this
            )
        )
    }

    /**
     * Picks the background source: a gallery bitmap in mainViewModel wins over any drawable id.
     * Example: bitmap null, stored id 0 → the defaultBackground name is resolved to an id, stored,
     * and that stored id is drawn; if the name resolves to 0 too, no image is set but the default
     * layout still applies.
     */
    private fun setAvatarBackground() {
        val bitmap = mainViewModel.bitmapFromGallery

        if (bitmap != null) {
            requireView().findViewById<ImageView>(R.id.ivAvatarBackground)?.run {
                setImageBitmap(bitmap)
            }
            setBackgroundForGalleryImage()
        } else {
            var backgroundDrawableId = mainViewModel.getBackgroundDrawableId()
            if (backgroundDrawableId == 0) {
                backgroundDrawableId = HelperManager.getDrawableIdentifier(
                    requireContext(),
                    viewModel.defaultBackground
                )
                mainViewModel.setBackgroundDrawableId(backgroundDrawableId)
            }

            if (backgroundDrawableId != 0) {
                requireView().findViewById<ImageView>(R.id.ivAvatarBackground)?.run {
                    // Reads the id back from mainViewModel, which here equals backgroundDrawableId
                    // because a 0 was replaced in the store just above.
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            mainViewModel.getBackgroundDrawableId()
                        )
                    )
                }
            }

            setBackgroundForDefaultImage()
        }
    }

    /**
     * Gallery bitmaps fill the whole parent and are stretched with FIT_XY, so the bitmap's own
     * aspect ratio is not kept.
     */
    private fun setBackgroundForGalleryImage() {
        val avatarHolderLayoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT, //width
            ConstraintLayout.LayoutParams.MATCH_PARENT //height
        )

        requireView().findViewById<ConstraintLayout>(R.id.clAvatarHolder).layoutParams =
            avatarHolderLayoutParams

        requireView().findViewById<ImageView>(R.id.ivAvatarBackground).scaleType =
            ImageView.ScaleType.FIT_XY
    }

    /**
     * Drawable backgrounds use a 0x0 (match constraints) holder pinned to all four parent sides
     * with ratio 720:1280, so it becomes the largest 9:16 box that fits. Example: parent 1080x2400
     * gives 1080x1920; parent 1200x1600 gives 900x1600. FIT_CENTER then keeps the drawable's ratio
     * inside that box.
     */
    private fun setBackgroundForDefaultImage() {
        val avatarHolderLayoutParams = ConstraintLayout.LayoutParams(
            0, //width
            0 //height
        )
        avatarHolderLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
        avatarHolderLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        avatarHolderLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        avatarHolderLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID

        avatarHolderLayoutParams.dimensionRatio = "720:1280"

        requireView().findViewById<ConstraintLayout>(R.id.clAvatarHolder).layoutParams =
            avatarHolderLayoutParams

        requireView().findViewById<ImageView>(R.id.ivAvatarBackground).scaleType =
            ImageView.ScaleType.FIT_CENTER
    }

    private fun setViewModelObservers() {
        // Both observers are tied to viewLifecycleOwner, so they stop with the view and are
        // registered anew on each onViewCreated.
        viewModel.getCloseEditorScreen().observe(viewLifecycleOwner, CloseEditorScreenObserver(this))
        // When the shared view model reports that categories are loaded, the avatar elements are
        // re-checked; null and false values are ignored.
        mainViewModel.getIsCategoryLoaded().observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t == true) checkAvatarElements()
            }
        })
    }

    /**
     * Fills gaps only: the elements are re-seeded if the view model's list is null or empty, and
     * handed to the AvatarView if it shows none. Because ?: binds tighter than ==, a missing view
     * counts as 0 elements, and the safe call then makes setElements a no-op.
     */
    private fun checkAvatarElements() {
        if (viewModel.getAvatarElements().isNullOrEmpty()) {
            viewModel.initAvatarElements(AvatarController.categoriesDrawingOrder)
        }

        if (requireView().findViewById<AvatarView>(R.id.avatarView)?.getNumberOfElements() ?: 0== 0) {
            requireView().findViewById<AvatarView>(R.id.avatarView)
                ?.setElements(viewModel.getAvatarElements())
        }
    }

    /**
     * Set OnClick Listeners for the editor screen buttons:
     * - Back, Add sticker, Predefined, Add text and Finish buttons
     * - Sub Category button (opens or closes the subcategory holder)
     * - Sub Category button 1 (gallery or delete)
     */
    private fun setOnClickListeners() {
        // Every handler below ignores the click when HelperManager.isCrazyTesterClickDetected()
        // returns true, and plays clickAnimation before acting.
        requireView().findViewById<ImageView>(R.id.btnBackEditorScreen)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (!HelperManager.isCrazyTesterClickDetected()) {
                        view.clickAnimation()
                        onBackClick()
                    }
                }

            })

        requireView().findViewById<ImageView>(R.id.btnAddStickerEditorScreen)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (!HelperManager.isCrazyTesterClickDetected()) {
                        view.clickAnimation()
                        openStickerPopup()
                    }
                }

            })

        // Unlike the other buttons, this one gets a PredefinedClickListener built with this
        // fragment instead of an inline listener.
        requireView().findViewById<ImageView>(R.id.btnPredefinedEditorScreen)
            .setOnClickListener(PredefinedClickListener(this))

        requireView().findViewById<ImageView>(R.id.btnAddTextEditorScreen)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (!HelperManager.isCrazyTesterClickDetected()) {
                        view.clickAnimation()
                        openTextPopup()
                    }
                }

            })

        requireView().findViewById<ImageView>(R.id.btnFinishEditorScreen)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (!HelperManager.isCrazyTesterClickDetected()) {
                        view.clickAnimation()
                        finishAvatar()
                    }
                }
            })

        requireView().findViewById<ImageView>(R.id.btnSubCategoryEditScreen)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (!HelperManager.isCrazyTesterClickDetected()) {
                        view.clickAnimation()
                        // Toggles the subcategory holder by its visibility; it only opens when a
                        // category is selected, since setCategoryList leaves selectedCategory
                        // empty until a category is tapped.
                        if (requireView().findViewById<ConstraintLayout>(R.id.clSubCategoryHolder).isVisible()) {
                            closeSubcategoryAnimation()
                        } else {
                            if (viewModel.selectedCategory.isNotEmpty()) {
                                openSubcategoryAnimation()
                            }
                        }
                    }
                }

            })

        requireView().findViewById<ImageView>(R.id.btnSubcategory1)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (!HelperManager.isCrazyTesterClickDetected()) {
                        view.clickAnimation()
                        // The same button serves two roles: with the background category it opens
                        // the gallery, otherwise it deletes the selected element;
                        // setSubcategoryList loads the icon that matches the role.
                        if (viewModel.isBackgroundCategorySelected()) {
                            onDefaultBackgroundClick()
                        } else onDeleteElementClick()
                    }
                }

            })
    }

    internal fun onPredefinedClick() {
        // The button is disabled for the duration of this call and enabled again at its end.
        requireView().findViewById<ImageView>(R.id.btnPredefinedEditorScreen).disable()

        val avatarElements = AvatarController.createRandomAvatar(viewModel.unlockedElementsHashMap)
        // createRandomAvatar's first entry is the background; removeAt(0) takes it out so only the
        // avatar parts remain, and its value is the drawable name to resolve.
        val background = avatarElements.removeAt(0)
        val backgroundDrawableId = HelperManager.getDrawableIdentifier(requireContext(), background.value)

        // Clearing the gallery bitmap makes setAvatarBackground take the drawable path with the id
        // just stored.
        mainViewModel.bitmapFromGallery = null
        mainViewModel.setBackgroundDrawableId(backgroundDrawableId)

        setAvatarBackground()

        // The view model's list is refilled in place rather than replaced, then handed to the
        // AvatarView and refreshed; the subcategory adapter is then given the view model's
        // selected index.
        viewModel.getAvatarElements().clear()
        viewModel.getAvatarElements().addAll(avatarElements)

        requireView().findViewById<AvatarView>(R.id.avatarView).setElementsAndRefresh(
            viewModel.getAvatarElements()
        )
        ((requireView().findViewById<RecyclerView>(R.id.rvSubCategory)
            .adapter) as? SubcategoryAdapter)?.setIndexOfSelectedElement(viewModel.indexOfSelectedElement)

        requireView().findViewById<ImageView>(R.id.btnPredefinedEditorScreen).enable()
    }

    /**
     * The counter is kept on UIApplication, not in this fragment, so it counts across visits to
     * this screen and is never reset here: taps 1 and 2 open the finish screen directly, tap 3 and
     * every later tap show the ad first.
     */
    private fun finishAvatar() {
        //From the 3rd click on finish button on, show an interstitial
        UIApplication.onFinishAvatarCounterEditScreen++
        if (UIApplication.onFinishAvatarCounterEditScreen >= 3) {
            // The interstitial type is stored before the ad is shown; once the ad closes,
            // onInterstitialAdClosed hands the next step to the view model.
            viewModel.setCurrentInterstitialType(InterstitialType.FINISH)
            viewModel.showInterstitial(this)
        } else {
            openFinishScreen()
        }
    }

    /**
     * Go back to the home screen, showing an interstitial from the 3rd back click on
     */
    private fun onBackClick() {
        // Same counting as finishAvatar with its own UIApplication counter: the first two back
        // taps pop the back stack directly, later ones go through the interstitial.
        UIApplication.onBackPressedCounterEditScreen++
        if (UIApplication.onBackPressedCounterEditScreen >= 3) {
            viewModel.setCurrentInterstitialType(InterstitialType.BACK_TO_HOME)
            viewModel.showInterstitial(this)
        } else {
            backToHomeScreen()
        }
    }

    private fun backToHomeScreen() {
        try {
            // Any exception from popBackStack is logged and the fragment stays where it is.
            findNavController().popBackStack()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * When the background category is selected, the user goes to the Gallery Screen
     * to select a background from gallery.
     */
    private fun onDefaultBackgroundClick() {
        // Re-checks the category, so a tap while another category is selected does nothing here.
        if (viewModel.isBackgroundCategorySelected()) {
            onGalleryBackgroundClick()
        }
    }

    /**
     * From this button the user will navigate to GalleryScreenFragment to select a picture
     * from gallery.
     */
    private fun onGalleryBackgroundClick() {
        openGalleryScreen()
    }

    /**
     * Deletes the element returned by the view model from the AvatarView
     * and resets the selected element of the subcategory list
     */
    private fun onDeleteElementClick() {
        // deleteElement returns the index removed from the view model, or null when there is
        // nothing to delete; only a non-null index is mirrored in the AvatarView and clears the
        // list's selection.
        viewModel.deleteElement()?.let { indexOfElement ->
            requireView().findViewById<AvatarView>(R.id.avatarView).deleteElement(indexOfElement)

            ((requireView().findViewById<RecyclerView>(R.id.rvSubCategory)
                .adapter) as? SubcategoryAdapter)?.resetIndexOfSelectedElement()
        }
    }

    /**
     * Set the list of categories for retrieving category names, according to predefined order
     */
    private fun setCategoryList() {
        // An empty selectedCategory means no category chosen; the subcategory toggle button checks
        // for this before opening.
        viewModel.selectedCategory = ""

        // The footer and both subcategory holders start invisible (still laid out), and only the
        // footer fades in here; the subcategory parts appear once a category is tapped.
        requireView().findViewById<ConstraintLayout>(R.id.clFooterHolderEditorScreen).setViewInvisible()
        requireView().findViewById<ConstraintLayout>(R.id.clSubCategoryHolder).setViewInvisible()
        requireView().findViewById<ConstraintLayout>(R.id.clDefaultSubcategoryButtonsHolder)
            .setViewInvisible()

        requireView().findViewById<RecyclerView>(R.id.rvCategory).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        // Categories are listed in categoriesViewOrder, a separate list from the
        // categoriesDrawingOrder used to seed the avatar elements.
        requireView().findViewById<RecyclerView>(R.id.rvCategory).adapter = CategoryAdapter(
            requireContext(), AvatarController.categoriesViewOrder, this)

        requireView().findViewById<ConstraintLayout>(R.id.clFooterHolderEditorScreen)
            .startFadeInAnimation(500, 500)
    }

    /**
     * Set the subcategory list for the selected category
     * @param category - the category name
     */
    private fun setSubcategoryList(category: String) {
        // Maps a category name to its resource prefix: "c_abc" becomes "p_abc", and a name without
        // "c_" just gets "p_" in front.
        val subcategory = "p_" + category.removePrefix("c_")
        val subcategoryList = HelperManager.getAllResForName(subcategory)

        // The button holder is shown before the icon is chosen; both icon setters read
        // viewModel.selectedCategory, so onCategoryClick must set it first.
        requireView().findViewById<ConstraintLayout>(R.id.clDefaultSubcategoryButtonsHolder)
            .setViewVisible()
        if (viewModel.isBackgroundCategorySelected()) {
            setBackgroundSubcategoryButtons()
        } else {
            setDeleteSubcategoryButton()
        }

        // Refilled in place: this is the same list object passed to SubcategoryAdapter when the
        // adapter is first created below.
        viewModel.subcategoryList.clear()
        viewModel.subcategoryList.addAll(subcategoryList)

        requireView().findViewById<RecyclerView>(R.id.rvSubCategory).startFadeInAnimation(150, 150)

        // Reuse path: the existing adapter only needs the new selection and unlock count, then a
        // full rebind. First time: a horizontal layout manager and a new adapter are set up.
        if (requireView().findViewById<RecyclerView>(R.id.rvSubCategory).adapter != null) {
            (requireView().findViewById<RecyclerView>(R.id.rvSubCategory).adapter as? SubcategoryAdapter)
                ?.setIndexOfSelectedElement(viewModel.indexOfSelectedElement)
            (requireView().findViewById<RecyclerView>(R.id.rvSubCategory).adapter as? SubcategoryAdapter)
                ?.setNumberOfUnlockedElements(viewModel.unlockedElementsForSelectedCategory)
            requireView().findViewById<RecyclerView>(R.id.rvSubCategory).adapter?.notifyDataSetChanged()
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvSubCategory).layoutManager =
                LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.rvSubCategory).adapter =
                SubcategoryAdapter(requireContext(), viewModel.subcategoryList, this).apply {
                    setIndexOfSelectedElement(viewModel.indexOfSelectedElement)
                    setNumberOfUnlockedElements(viewModel.unlockedElementsForSelectedCategory)
                }
        }

        // Opens the holder only if it is hidden, so switching categories while it is open just
        // swaps the list.
        if (!requireView().findViewById<ConstraintLayout>(R.id.clSubCategoryHolder).isVisible()) {
            openSubcategoryAnimation()
        }
    }

    /** Set the button subcategory 1 for background category. */
    private fun setBackgroundSubcategoryButtons() {
        // Loads the gallery icon only when it is not already shown, avoiding a repeated fade and
        // Glide load; unlike the delete variant, visibility is set only when the icon changes.
        if (lastDrawableIdBtnSubcategory1 != R.drawable.sub_c_gallery) {
            requireView().findViewById<ConstraintLayout>(R.id.clDefaultSubcategoryButtonsHolder)
                .startFadeInAnimation(150, 150)
            Glide.with(requireActivity())
                .load(R.drawable.sub_c_gallery)
                .into(requireView().findViewById<ImageView>(R.id.btnSubcategory1))

            requireView().findViewById<ImageView>(R.id.btnSubcategory1).setViewVisible()

            lastDrawableIdBtnSubcategory1 = R.drawable.sub_c_gallery
        }
    }

    /** Set the button subcategory 1 for delete category. */
    private fun setDeleteSubcategoryButton() {
        // Icon reload and fade happen only when switching from another icon; the visibility check
        // below runs on every call.
        if (lastDrawableIdBtnSubcategory1 != R.drawable.btn_delete) {
            requireView().findViewById<ConstraintLayout>(R.id.clDefaultSubcategoryButtonsHolder)
                .startFadeInAnimation(150, 150)
            Glide.with(requireActivity())
                .load(R.drawable.btn_delete)
                .into(requireView().findViewById<ImageView>(R.id.btnSubcategory1))

            lastDrawableIdBtnSubcategory1 = R.drawable.btn_delete
        }

        // Categories flagged isOnStartRequired, and names AvatarController returns null for, get
        // the button removed with setViewGone; all others show it.
        val category = AvatarController.getCategory(viewModel.selectedCategory)
        if (category != null && !category.isOnStartRequired) {
            requireView().findViewById<ImageView>(R.id.btnSubcategory1).setViewVisible()
        } else {
            requireView().findViewById<ImageView>(R.id.btnSubcategory1).setViewGone()
        }
    }

    /**
     * Set the element created to AvatarView (set drawableId to the ImageView inside
     * and change the AvatarElement at the current position inside the list)
     * @param element - the element name (remove the prefix "p_")
     */
    private fun setAvatarElement(element: String) {
        // Names come from the subcategory list with the "p_" prefix: "p_abc_1" becomes "abc_1".
        val elementName = element.removePrefix("p_")

        // Background choices never touch the avatar elements: the gallery bitmap is cleared, the
        // new drawable id stored, then the background is redrawn.
        if (viewModel.isBackgroundCategorySelected()) {
            val backgroundId = HelperManager.getDrawableIdentifier(
                requireContext(), elementName
            )
            mainViewModel.bitmapFromGallery = null
            mainViewModel.setBackgroundDrawableId(backgroundId)
            setAvatarBackground()
        } else {
            // setAvatarElement returns the updated element or null; null leaves the AvatarView as
            // is.
            viewModel.setAvatarElement(elementName)?.let {
                requireView().findViewById<AvatarView>(R.id.avatarView).setElement(it)

                // Picking an element can rule out other categories: for each forbidden index the
                // view model deletes first, and the AvatarView deletes only when the model reports
                // a removal, keeping the two in step.
                AvatarController.getIndexesOfForbiddenCategories(viewModel.selectedCategory)
                    .forEach { index ->
                        if (viewModel.deleteElement(index)) requireView().findViewById<AvatarView>(
                            R.id.avatarView
                        ).deleteElement(index)
                    }
            }
        }
    }

    /** Callback which triggers when User clicks on a category item */
    override fun onCategoryClick(category: String) {
        Log.d(TAG, "onCategoryClick -> $category")

        // selectedCategory is stored without the "c_" prefix, while setSubcategoryList gets the
        // full name: "c_abc" stores "abc" and loads "p_abc" resources. It must be set first
        // because setSubcategoryList reads it.
        viewModel.selectedCategory = category.removePrefix("c_")

        setSubcategoryList(category)
    }

    /** Callback which triggers when User clicks on back press button */
    override fun onBackPressed() {
        // Hardware back goes through the same counter and interstitial logic as the on-screen back
        // button.
        if (!HelperManager.isCrazyTesterClickDetected()) onBackClick()
    }

    /**
     * Open subcategory animation
     */
    private fun openSubcategoryAnimation() {
        // Starts one holder height below its place and slides up to 0 over 700 ms; a 300 px holder
        // moves from +300 to 0.
        val translate: TranslateAnimation =
            TranslateAnimation(
                0f, //fromXDelta
                0f, //toXDelta
                requireView().findViewById<ConstraintLayout>(R.id.clSubCategoryHolder).height.toFloat(), //fromYDelta
                0f //toYDelta
            )
        translate.duration = 700

        translate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
                // The toggle button is disabled for the whole animation so a second tap cannot
                // start the opposite animation mid-way; the holder is made visible at the start so
                // it is seen while sliding in.
                requireView().findViewById<ImageView>(R.id.btnSubCategoryEditScreen).disable()
                requireView().findViewById<ConstraintLayout>(R.id.clSubCategoryHolder)
                    .setViewVisible()

                requireView().findViewById<ImageView>(R.id.btnSubCategoryEditScreen)
                    .setImageDrawable(
                        ContextCompat.getDrawable(requireContext(), R.drawable.btn_down_arrow)
                    )
            }

            override fun onAnimationEnd(p0: Animation?) {
                requireView().findViewById<ImageView>(R.id.btnSubCategoryEditScreen).enable()
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }

        })

        requireView().findViewById<ConstraintLayout>(R.id.clSubCategoryHolder)
            .startAnimation(translate)
    }

    /** Callback which triggers when User clicks on sub-category item */
    override fun onSubcategoryClick(category: String) {
        setAvatarElement(category)
    }

    /** Callback which fires after user clicks on locked sub-category item */
    override fun onLockedElementClick() {
        openUnlockElementPopup()
    }

    /**
     * Close subcategory animation
     */
    private fun closeSubcategoryAnimation() {
        // Mirror of the open animation: slides from 0 down by its own height. No fillAfter is set,
        // so the holder would snap back at the end; making it invisible in onAnimationEnd hides
        // that and marks it closed for the toggle check.
        val translate: TranslateAnimation =
            TranslateAnimation(
                0f, //fromXDelta
                0f, //toXDelta
                0f, //fromYDelta
                requireView().findViewById<ConstraintLayout>(R.id.clSubCategoryHolder).height.toFloat() //toYDelta
            )
        translate.duration = 700

        translate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
                requireView().findViewById<ImageView>(R.id.btnSubCategoryEditScreen).disable()

                requireView().findViewById<ImageView>(R.id.btnSubCategoryEditScreen)
                    .setImageDrawable(
                        ContextCompat.getDrawable(requireContext(), R.drawable.btn_up_arrow)
                    )
            }

            override fun onAnimationEnd(p0: Animation?) {
                requireView().findViewById<ImageView>(R.id.btnSubCategoryEditScreen).enable()

                requireView().findViewById<ConstraintLayout>(R.id.clSubCategoryHolder)
                    .setViewInvisible()
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }

        })

        requireView().findViewById<ConstraintLayout>(R.id.clSubCategoryHolder)
            .startAnimation(translate)
    }

    /** Open finish screen */
    internal fun openFinishScreen() {
        // Clears any created avatar and raises isDirectionToFinishScreen before navigating; the
        // onPause that follows the navigation then builds the new avatar image.
        try {
            mainViewModel.removeCreatedAvatar()
            isDirectionToFinishScreen = true
            findNavController().navigate(
                EditorScreenFragmentDirections.actionEditorScreenFragmentToFinishScreenFragment()
            )
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /** Open Gallery screen */
    private fun openGalleryScreen() {
        try {
            // The size of clBackgroundHolder is stored in mainViewModel before navigating, so it
            // is already there when the gallery destination starts.
            val backgroundWidth = requireView().findViewById<ConstraintLayout>(R.id.clBackgroundHolder).width
            val backgroundHeight = requireView().findViewById<ConstraintLayout>(R.id.clBackgroundHolder).height
            mainViewModel.setBackgroundSize(width = backgroundWidth, height = backgroundHeight)
            findNavController().navigate(
                EditorScreenFragmentDirections.actionEditorScreenFragmentToGalleryScreenFragment()
            )
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /** Open Unlock Item Screen */
    private fun openUnlockElementPopup() {
        // Each popup opener catches and logs exceptions from navigate, which NavController throws
        // when the current destination has no such action, for example on a quick second tap after
        // navigation already happened.
        try {
            findNavController().navigate(
                EditorScreenFragmentDirections.actionEditorScreenFragmentToUnlockElementPopup()
            )
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /** Open Text Popup Screen */
    private fun openTextPopup() {
        try {
            findNavController().navigate(
                EditorScreenFragmentDirections.actionEditorScreenFragmentToTextStickerPopup()
            )
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /** Open Sticker Popup Screen */
    private fun openStickerPopup() {
        try {
            findNavController().navigate(
                EditorScreenFragmentDirections.actionEditorScreenFragmentToStickerPopup()
            )
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    override fun onResume() {
        super.onResume()
        // The destination listener is registered only while resumed. NavController calls a newly
        // added listener at once with the current destination, so results left by a popup are read
        // as soon as this screen resumes.
        findNavController().addOnDestinationChangedListener(this)
    }

    override fun onPause() {
        // Unregistered first, so destination changes while paused do not trigger result handling.
        findNavController().removeOnDestinationChangedListener(this)

        // Stickers are collected from the holder before the avatar image is requested, because
        // createAvatarImage is given the view model's stickers.
        viewModel.collectStickers(requireView().findViewById(R.id.clStickerHolder))

        if (isDirectionToFinishScreen) {
            // Both branches record the avatarView size as lastStickerHolderSize; only the finish
            // branch also builds the avatar image, from copies of the element and sticker lists
            // (toMutableList) and the avatar holder's current size.
            viewModel.lastStickerHolderSize =
                Size(
                    requireView().findViewById<AvatarView>(R.id.avatarView).width,
                    requireView().findViewById<AvatarView>(R.id.avatarView).height
                )

            mainViewModel.createAvatarImage(
                context = requireContext(),
                avatarElements = viewModel.getAvatarElements().toMutableList(),
                stickers = viewModel.getStickers().toMutableList(),
                avatarImageSize = Size(
                    requireView().findViewById<ConstraintLayout>(R.id.clAvatarHolder).width,
                    requireView().findViewById<ConstraintLayout>(R.id.clAvatarHolder).height
                )
            )

            // Reset so later pauses, such as for a popup, do not build the image again.
            isDirectionToFinishScreen = false
        } else {
            viewModel.lastStickerHolderSize =
                Size(
                    requireView().findViewById<AvatarView>(R.id.avatarView).width,
                    requireView().findViewById<AvatarView>(R.id.avatarView).height
                )
        }

        super.onPause()
    }

    private fun checkNavigationResults() {
        // The unlock result is consumed only when its value is the string "true"; after unlocking,
        // the adapter gets the new unlock count and rebinds.
        getNavigationResult("unlock_elements")?.let { living ->
            if (living.value == "true") {
                viewModel.unlockElements(requireContext())

                (requireView().findViewById<RecyclerView>(R.id.rvSubCategory).adapter as? SubcategoryAdapter)
                    ?.setNumberOfUnlockedElements(viewModel.unlockedElementsForSelectedCategory)
                requireView().findViewById<RecyclerView>(R.id.rvSubCategory).adapter?.notifyDataSetChanged()

                removeNavigationResult("unlock_elements")
            }
        }

        // Text sticker results arrive as JSON and are parsed with Gson into a TextSticker; null or
        // empty values are left in place and ignored.
        getNavigationResult(Constants.FragmentNavigationResultKeys.TEXT_STICKER_POPUP)?.let { textStickerResult ->
            textStickerResult.value?.let {
                if (it.isNotEmpty()) {
                    val textSticker = Gson().fromJson(it, TextSticker::class.java)
                    addTextSticker(textSticker)
                    // Each result is removed after handling, since this method runs on every
                    // destination change and would otherwise add the same sticker again.
                    removeNavigationResult(Constants.FragmentNavigationResultKeys.TEXT_STICKER_POPUP)
                }
            }
        }

        getNavigationResult(Constants.FragmentNavigationResultKeys.STICKER_POPUP)?.let { stickerResult ->
            stickerResult.value?.let {
                if (it.isNotEmpty()) {
                    // Image sticker results carry only the sticker name.
                    addSticker(it)
                    removeNavigationResult(Constants.FragmentNavigationResultKeys.STICKER_POPUP)
                }
            }
        }
    }

    /**
     * Re-draw Stickers (Text or Images)
     */
    internal fun redrawStickers() {
        // Rebuilds each stored sticker as a view, passing its saved StickerData so addSticker and
        // addTextSticker treat it as existing (text size is not rescaled); entries that are
        // neither Sticker nor TextSticker are skipped.
        viewModel.getStickers().forEach {
            val sticker = it.sticker
            if (sticker is Sticker) {
                addSticker(stickerName = sticker.sticker, data = it)
            } else if (sticker is TextSticker) {
                addTextSticker(textSticker = sticker, data = it)
            }
        }
    }

    /**
     * This class never assigns these two; addSticker and addTextSticker base all sticker sizes on
     * firstStickerHolderSize, so while it is 0x0 every computed width is 0.
     */
    internal var reDrawStickerHolderSize = Size(0, 0)
    internal var firstStickerHolderSize = Size(0, 0)

    /**
     * Create a new text sticker and adds a touch listener which handles the position
     * of the sticker on screen.
     * @param textSticker - will be used to set the content of the text sticker
     */
    private fun addTextSticker(textSticker: TextSticker, data: StickerData? = null) {
        // Any selected sticker in the holder is deselected first, so the new one starts as the
        // only candidate for selection.
        OnStickerTouchListener.deselectSticker(requireView().findViewById(R.id.clStickerHolder))

        val width = firstStickerHolderSize.width
        val height = firstStickerHolderSize.height

        // Text size and max width are relative to the sticker holder width; a new sticker's size is
        // the popup's factor of this base, and a redrawn one keeps the size it was given
        val size = 0.05f * width
        // Example: holder width 1000 gives a base of 50, and a popup factor of 1.2 becomes 60. A
        // redrawn sticker (data non-null) already holds the scaled value, so it is not multiplied
        // twice.
        if (data == null) textSticker.size *= size

        // Text is limited to 90% of the holder width: 1000 gives 900.
        val maxHolderWidth = (width * 0.9f).toInt()

        val stickerView = TextStickerView(
            context = requireContext(),
            textSticker = textSticker,
            maxHolderWidth = maxHolderWidth
        )

        setStickerClickListener(
            stickerView = stickerView,
            parent = requireView().findViewById(R.id.clStickerHolder),
            viewPadding = 0f
        )

        // The view model records the view, its saved data (null for new stickers) and the base
        // holder size before the view is added.
        viewModel.setLastStickerData(stickerView, data, Size(width, height))

        // Stored on the model after the view is built, so the saved sticker carries the same width
        // limit the view uses.
        textSticker.maxHolderWidth = maxHolderWidth

        requireView().findViewById<ConstraintLayout>(R.id.clStickerHolder).addView(stickerView)
    }

    /**
     * Create a new sticker and adds a touch listener which handles the position
     * of the sticker on screen.
     * @param stickerName - the name of the sticker
     */
    private fun addSticker(stickerName: String, data: StickerData? = null) {
        OnStickerTouchListener.deselectSticker(requireView().findViewById(R.id.clStickerHolder))

        val width = firstStickerHolderSize.width

        val height = firstStickerHolderSize.height

        // Image stickers are 30% of the holder width: a 1000 px base gives 300 px.
        val stickerView = StickerView(
            context = requireContext(),
            sticker = stickerName,
            stickerWidth = (width * 0.3f).toInt()
        )
        setStickerClickListener(
            stickerView = stickerView,
            parent = requireView().findViewById(R.id.clStickerHolder),
            viewPadding = 0f
        )

        viewModel.setLastStickerData(stickerView, data, Size(width, height))

        requireView().findViewById<ConstraintLayout>(R.id.clStickerHolder).addView(stickerView)
    }

    /**
     * Set Sticker Click Listener: on touch down the sticker is selected and the parent
     * handles its movement.
     */
    private fun setStickerClickListener(stickerView: TextStickerView, parent: ConstraintLayout, viewPadding: Float) {
        // On ACTION_DOWN, if no sticker owns the holder yet, the holder gets an
        // OnStickerTouchListener for this view (given padding, 0.2f) and the sticker is raised and
        // marked selected. Returning false for that DOWN lets it continue to the holder's listener
        // unless the view's own onTouchEvent takes it; every other action returns true.
        stickerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent?): Boolean {
                var isHandled = false
                motionEvent?.let {
                    if (it.action == MotionEvent.ACTION_DOWN) {
                        if (!isStickerTouchListenerSet) {
                            parent.setOnTouchListener(
                                OnStickerTouchListener(
                                    this@EditorScreenFragment,
                                    view,
                                    viewPadding,
                                    0.2f
                                )
                            )
                            // bringToFront draws the selected sticker above its siblings in the
                            // holder.
                            view.bringToFront()
                            isStickerTouchListenerSet = true
                            stickerView.setIsViewSelected(true)
                        }
                        isHandled = true
                    }
                }
                return !isHandled
            }
        })
    }

    /**
     * Set Sticker Click Listener: on touch down the sticker is selected and the parent
     * handles its movement.
     */
    private fun setStickerClickListener(stickerView: StickerView, parent: ConstraintLayout, viewPadding: Float) {
        // Same logic as the TextStickerView overload; it exists separately because
        // setIsViewSelected is called on the concrete view type.
        stickerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent?): Boolean {
                var isHandled = false
                motionEvent?.let {
                    if (it.action == MotionEvent.ACTION_DOWN) {
                        if (!isStickerTouchListenerSet) {
                            parent.setOnTouchListener(
                                OnStickerTouchListener(
                                    this@EditorScreenFragment,
                                    view,
                                    viewPadding,
                                    0.2f
                                )
                            )
                            view.bringToFront()
                            isStickerTouchListenerSet = true
                            stickerView.setIsViewSelected(true)
                        }
                        isHandled = true
                    }
                }

                return !isHandled
            }
        })
    }

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        // Every destination change, including the immediate call on registration, checks for popup
        // results.
        checkNavigationResults()
    }

    override fun onStickerClick() { }

    override fun onStickerTouchRemoved(stickerView: View?) {
        // Ends the current sticker's ownership so the next touch-down on any sticker can take the
        // holder; the view is deselected through its concrete type.
        isStickerTouchListenerSet = false
        (stickerView as? TextStickerView)?.setIsViewSelected(false)
        (stickerView as? StickerView)?.setIsViewSelected(false)
    }

    override fun onStickerChanged() {

    }

    override fun onStickerDeleted(stickerView: View?) {
        // Removes the sticker view from the holder and frees ownership for another sticker.
        requireView().findViewById<ConstraintLayout>(R.id.clStickerHolder)
            ?.removeView(stickerView)
        isStickerTouchListenerSet = false
    }

    override fun onInterstitialAdClosed() {
        // Called when an interstitial closes; the view model, which got the interstitial type
        // before the ad was shown, handles the next step.
        viewModel.setEditorScreenDirectionForInterstitial()
    }

    /**
     * The banner listener overrides only onAdLoaded; other callbacks keep AdListener's defaults.
     */
    private fun getAdListener() : AdListener {
        return object: AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                checkReTranslateStickers()
            }
        }
    }

    private fun checkReTranslateStickers() {
        // Defers to a one-shot pre-draw on avatarView, so ReTranslateStickersOnPreDraw runs with
        // the layout that follows the banner load.
        OneShotPreDrawListener.add(
            requireView().findViewById<View>(R.id.avatarView),
            ReTranslateStickersOnPreDraw(
                requireView().findViewById<View>(R.id.avatarView),
                this
            )
        )
    }

}
