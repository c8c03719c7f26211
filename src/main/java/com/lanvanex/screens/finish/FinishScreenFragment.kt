/*
 * Shows the finished avatar bitmap from the activity-scoped MainViewModel and lets the user save,
 * share, rate, go back or start over. Save and share stay disabled until createdAvatar emits a
 * usable bitmap, and are disabled again with a loading holder while a save or share image is
 * prepared. Save, play again and repeated back presses go through an interstitial: the fragment
 * records an InterstitialType on FinishScreenViewModel and calls showInterstitial,
 * onInterstitialAdClosed asks the view model to set finishScreenAction, and that observer runs the
 * matching step. Saving first passes a storage permission check through RequestPermissionManager,
 * whose listener this fragment holds from onResume until onDetach. When ads are enabled, a native
 * ad is requested each time a valid avatar arrives.
 */
package com.lanvanex.screens.finish

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.lanvanex.R
import com.lanvanex.application.UIApplication
import com.lanvanex.constants.Constants
import com.lanvanex.controllers.AvatarController
import com.lanvanex.helpers.HelperManager
import com.lanvanex.helpers.InterstitialAdManager
import com.lanvanex.helpers.NativeAdHelperManager
import com.lanvanex.helpers.RequestPermissionManager
import com.lanvanex.models.FinishScreenAction
import com.lanvanex.models.InterstitialType
import com.lanvanex.screens.MasterScreenFragment
import com.lanvanex.shared_view_models.MainViewModel
import com.lanvanex.utils.clickAnimation
import com.lanvanex.utils.createCopy
import com.lanvanex.utils.disableWithAlpha
import com.lanvanex.utils.enableWithAlpha
import com.lanvanex.utils.setViewGone
import com.lanvanex.utils.setViewInvisible
import com.lanvanex.utils.setViewVisible
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Finish screen fragment
 */
class FinishScreenFragment : MasterScreenFragment(),
        RequestPermissionManager.RequestPermissionListener,
        InterstitialAdManager.InterstitialAdManagerListener {

    /**
     * Activity-scoped model whose createdAvatar supplies the bitmap that is shown, saved and
     * shared here.
     */
    private lateinit var mainViewModel: MainViewModel
    /**
     * Fragment-scoped model holding the save and share flags, the pending InterstitialType and the
     * finish action.
     */
    private lateinit var viewModel: FinishScreenViewModel

    /**
     * Init fragment view
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.finish_screen, container, false)

    /**
     * Both view models are created here, before onViewCreated, because onViewCreated registers
     * observers on both lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createViewModel()
    }

    private fun createViewModel(){
        // Scoping to requireActivity() returns the same MainViewModel instance that other
        // fragments of this activity get, which is how the created avatar reaches this screen.
        mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        viewModel = ViewModelProviders.of(this).get(FinishScreenViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The buttons start disabled because no bitmap is available until the createdAvatar
        // observer enables them.
        disableButtonsSaveAndShare()
        // The same loading drawable goes into both progress views; the first is hidden once an
        // avatar arrives, and the second sits in the loading holder used while saving or sharing.
        Glide.with(requireActivity()).load(R.drawable.loading).into(requireView().findViewById<ImageView>(R.id.ivLoadingProgress))
        Glide.with(requireActivity()).load(R.drawable.loading).into(requireView().findViewById<ImageView>(R.id.ivSaveProgressBar))
        setOnClickListeners()
        setViewModelObservers()
    }

    /**
     * Set view model observers
     */
    private fun setViewModelObservers() {
        //Avatar created observer
        mainViewModel.createdAvatar.observe(viewLifecycleOwner, Observer<Bitmap> { result ->
            if (result != null && !result.isRecycled) {
                //Hide loading GIF image
                requireView().findViewById<ImageView>(R.id.ivLoadingProgress).setViewGone()
                //Set created avatar image
                requireView().findViewById<ImageView>(R.id.ivAvatarBackground).setImageBitmap(result.createCopy())
                // Buttons are enabled only after a non-null, non-recycled bitmap has been
                // displayed; a null or recycled emission leaves the screen in its loading state.
                enableButtonsSaveAndShare()
                //Refresh banner
                if (resources.getBoolean(R.bool.adsEnabled)) {
                    // A new native ad is requested on every valid avatar emission, but only when
                    // adsEnabled is true; refreshNativeAd then checks a second, screen-specific
                    // flag.
                    refreshNativeAd(requireActivity())
                }
            }
        })
        //Image is saved observer
        viewModel.getIsImageSaved().observe(viewLifecycleOwner, Observer<Boolean> { result ->
            if (result) {
                //Success message
                Toast.makeText(requireContext(), getString(R.string.txtImageSavedSuccessfully), Toast.LENGTH_SHORT).show()
                //Hide loading and enable buttons
                onSaveImageFinished()
                //Need to re-init
                viewModel.setIsImageSaved(false)
            }
        })
        //Share image is ready to use: open the chooser, then hide loading and enable buttons
        viewModel.getIsShareImageReady().observe(viewLifecycleOwner, ShareImageReadyObserver(this, viewModel))
        //Click action observer. Needed because of 3 buttons which use the same interstitial
        viewModel.getFinishScreenAction().observe(viewLifecycleOwner, Observer<FinishScreenAction> { result ->
            if (result != FinishScreenAction.NONE) {
                //Handle action
                when (result) {
                    // These actions are set through setFinishScreenActionForInterstitial from
                    // onInterstitialAdClosed; BACK_TO_EDITOR and PLAY_AGAIN both pop the back
                    // stack, and PLAY_AGAIN first flags the avatar elements for clearing.
                    FinishScreenAction.SAVE -> {saveImageToGallery()}
                    FinishScreenAction.BACK_TO_EDITOR -> {backToEditorScreen()}
                    FinishScreenAction.PLAY_AGAIN -> {playAgain()}
                    else -> {}
                }
                //Reset to none to be executed only when we want
                viewModel.setFinishScreenAction(FinishScreenAction.NONE)
            }
        })
    }

    /**
     * Buttons click function
     */
    private fun setOnClickListeners() {
        //Back click
        requireView().findViewById<ImageView>(R.id.btnBackFinishScreen).setOnClickListener { v ->
            if (!HelperManager.isCrazyTesterClickDetected()) {
                // Clicks are ignored whenever HelperManager.isCrazyTesterClickDetected() returns
                // true; otherwise the view animates before the action runs. The same pattern is
                // used for all five buttons.
                v.clickAnimation()
                onBackClick()
            }
        }

        //Rate click
        requireView().findViewById<ImageView>(R.id.btnRateFinishScreen).setOnClickListener { v ->
            if (!HelperManager.isCrazyTesterClickDetected()) {
                v.clickAnimation()
                onRateClick()
            }
        }

        //Save click. Check if permission is granted and then show interstitial
        requireView().findViewById<ImageView>(R.id.btnSaveFinishScreen).setOnClickListener { v ->
            if (!HelperManager.isCrazyTesterClickDetected()) {
                v.clickAnimation()
                onSaveClick()
            }
        }

        //Share click
        requireView().findViewById<ImageView>(R.id.btnShareFinishScreen).setOnClickListener { v ->
            if (!HelperManager.isCrazyTesterClickDetected()) {
                v.clickAnimation()
                onShareClick()
            }
        }

        //Play again click
        requireView().findViewById<ImageView>(R.id.btnPlayAgainFinishScreen).setOnClickListener { v ->
            if (!HelperManager.isCrazyTesterClickDetected()) {
                v.clickAnimation()
                onPlayAgainClick()
            }
        }
    }

    /**
     * Called when user press back button or click back icon
     */
    private fun onBackClick(){
        // The shared counter is only ever incremented in this code, so once it reaches 3 every
        // later back press goes through the interstitial. For example, if it stood at 1, the next
        // press makes it 2 and navigates back at once, and the press after that makes it 3 and
        // shows the interstitial.
        UIApplication.onBackPressedCounterFinishScreen++
        //Check if interstitial will be shown
        if (UIApplication.onBackPressedCounterFinishScreen >= 3) {
            //Set current interstitial
            viewModel.currentInterstitialType = InterstitialType.BACK_TO_EDITOR
            //Initiate back to editor interstitial
            viewModel.showInterstitial(this)
        } else {
            backToEditorScreen()
        }
    }

    /**
     * Called when user back to editor screen
     */
    private fun backToEditorScreen() {
        // findNavController throws when the fragment has no NavController; the exception is logged
        // under TAG and the screen stays open.
        try {
            //Navigate back
            findNavController().popBackStack()
        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
        }
    }

    /**
     * Called when user click rate icon
     */
    private fun onRateClick() {
        //Open rate link
        HelperManager.rateApp(requireActivity())
    }

    /**
     * Called when user click save icon
     */
    private fun onSaveClick() {
        //Ask for save permission
        RequestPermissionManager.checkPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION, getString(R.string.permission_write_external_storage), getString(R.string.permission_write_external_storage_denied))
    }

    /**
     * Save image to gallery
     */
    private fun saveImageToGallery() {
        // The current avatar is read here rather than passed in, because this runs later from the
        // finishScreenAction observer; if the bitmap is null or recycled by then, nothing happens
        // and no loading is shown.
        val bitmap = mainViewModel.createdAvatar.value
        if (bitmap != null && !bitmap.isRecycled) {
            //On save image started
            onSaveImageStarted()

            //Save image to gallery
            viewModel.saveImageToGallery(requireContext(), bitmap.createCopy())
        }
    }

    /**
     * On share continue
     */
    private fun onShareClick() {
        val bitmap = mainViewModel.createdAvatar.value
        if (bitmap != null && !bitmap.isRecycled) {
            // The loading holder and disabled buttons are shown only when the view model reports
            // no saved share image yet; shareAvatarImage is called in both cases.
            if (!viewModel.isShareImageSaved) {
                //Disable buttons until the image is prepared
                disableButtonsSaveAndShare()
                //Show loading
                requireView().findViewById<View>(R.id.clLoadingHolder).setViewVisible()
            }
            viewModel.shareAvatarImage(requireActivity(), bitmap.createCopy())
        }
    }

    /**
     * Call when user click play again
     */
    private fun onPlayAgainClick() {
        //Set current interstitial
        viewModel.currentInterstitialType = InterstitialType.PLAY_AGAIN
        //Initiate interstitial
        viewModel.showInterstitial(this)
    }

    /**
     * Mark the avatar elements to be cleared and return to editor screen for new avatar creation
     */
    private fun playAgain() {
        //Set clear avatar elements to true
        AvatarController.clearAvatarElements = true
        //Return to editor screen
        backToEditorScreen()
    }

    /**
     * Call it from activity from onRequestPermissionsResult
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    override fun onRequestPermissionsResultManager(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Forwards the permission result from the activity to the manager; the outcome returns
        // through the RequestPermissionListener methods overridden below.
        RequestPermissionManager.handleRequestPermissionsResult(requireActivity(), requestCode, grantResults)
    }

    /**
     * When permission is allowed
     * @param permission - permission name
     * @param permissionCode - permission code
     */
    override fun onPermissionAllowed(permission: String, permissionCode: Int) {
        // This is the same request code that onSaveClick passes to checkPermission. The permission
        // is checked again with ContextCompat, so the SAVE interstitial starts only when
        // WRITE_EXTERNAL_STORAGE is actually granted.
        when (permissionCode) {
            Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION -> {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //Set to save
                    viewModel.currentInterstitialType = InterstitialType.SAVE
                    //Initiate interstitial and after that on save
                    viewModel.showInterstitial(this)
                }
            }
        }
    }

    /**
     * RequestPermissionManager holds a single listener property; setting it on every resume makes
     * this fragment the receiver again if anything replaced it while paused.
     */
    override fun onResume() {
        super.onResume()
        //Rest request permission manager listener
        RequestPermissionManager.listener = this
    }

    /**
     * The manager's pause handling runs before the fragment's own onPause.
     */
    override fun onPause() {
        RequestPermissionManager.onPause()
        super.onPause()
    }

    /**
     * Clearing the listener on detach drops the manager's reference to this fragment, so no
     * permission callback reaches it once it has no activity.
     */
    override fun onDetach() {
        //Rest request permission manager listener
        RequestPermissionManager.listener = null
        super.onDetach()
    }

    /**
     * When permission is denied
     * @param permission - permission name
     * @param permissionCode - permission code
     */
    override fun onPermissionDenied(permission: String, permissionCode: Int) {
        // A denial leaves the screen unchanged and no save is attempted.
        when (permissionCode) {

            //NOTHING TO DO...
        }
    }

    /**
     * When permission is denied and user check never ask again checkbox
     * @param permission - permission name
     * @param permissionCode - permission code
     */
    override fun onNeverAskAgainPermissionShowed(permission: String, permissionCode: Int) {
        // As with a plain denial, nothing happens for any request code.
        when (permissionCode) {

            //NOTHING TO DO...
        }
    }

    /**
     * When push the start save image starts
     */
    private fun onSaveImageStarted(){
        // Both steps are undone by onSaveImageFinished when getIsImageSaved emits true; that
        // observer then sets the flag back to false, so only a new successful save shows the
        // message again.
        requireView().findViewById<View>(R.id.clLoadingHolder).setViewVisible()
        disableButtonsSaveAndShare()
    }

    /**
     * When push the start save image finished
     */
    private fun onSaveImageFinished(){
        //Hide loading
        requireView().findViewById<View>(R.id.clLoadingHolder).setViewGone()
        //Enable function buttons
        enableButtonsSaveAndShare()
    }

    /**
     * Disable buttons save and share with alpha
     */
    private fun disableButtonsSaveAndShare(){
        //Disable function buttons while the image is saving
        requireView().findViewById<ImageView>(R.id.btnSaveFinishScreen).disableWithAlpha()
        requireView().findViewById<ImageView>(R.id.btnShareFinishScreen).disableWithAlpha()
    }

    /**
     * Enable buttons save and share with alpha
     */
    fun enableButtonsSaveAndShare(){
        //Enable function buttons
        requireView().findViewById<ImageView>(R.id.btnSaveFinishScreen).enableWithAlpha()
        requireView().findViewById<ImageView>(R.id.btnShareFinishScreen).enableWithAlpha()
    }

    /**
     * This method should be called when the ads has loaded
     */
    private fun populateNativeAd(adObject: Any) {
        // Colors are passed as resource ids, and the radius and stroke switches come from boolean
        // resources, so the call-to-action look of this screen's ad is set in resources.
        val nativeAdSettings = NativeAdHelperManager.NativeAdSettings()
        nativeAdSettings.radiusEnabled = resources.getBoolean(R.bool.nativeAdFinishScreenCtaRadius)
        nativeAdSettings.strokeEnabled = resources.getBoolean(R.bool.nativeAdFinishScreenCtaStroke)
        nativeAdSettings.ctaBgdColor = R.color.nativeFinishScreenCtaBgdColor
        nativeAdSettings.ctaTextColor = R.color.nativeFinishScreenCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeFinishScreenTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeFinishScreenCtaStrokeColor
        nativeAdSettings.bgdColor = R.color.nativeFinishScreenBgdColor

        //Set visible
        requireView().findViewById<RelativeLayout>(R.id.nativeContainer).setViewVisible()

        // Only a UnifiedNativeAd is handed to NativeAdHelperManager; objects of any other type add
        // no content to the container.
        if (adObject is UnifiedNativeAd) {
            NativeAdHelperManager.populateNativeAd(
                    requireActivity(), requireView().findViewById<RelativeLayout>(R.id.nativeContainer), nativeAdSettings,
                    adObject, false)
        }
    }

    /**
     * Refresh native ad banner
     */
    private fun refreshNativeAd(activity: Activity){
        //If enabled refresh native ads
        if (resources.getBoolean(R.bool.nativeAdFinishScreen)) {
            // A new AdLoader is built on every refresh with the native unit id from string
            // resources; no request is made when nativeAdFinishScreen is false.
            val builder = AdLoader.Builder(activity, activity.resources.getString(R.string.adMob_native_id))
            builder.forUnifiedNativeAd { unifiedNativeAd //onUnifiedNativeAdLoaded
                ->
                //When fragment/activity is destroyed while request is in process, we will receive unifiedNativeAd which is not nullable
                view?.let {
                    // view is null once the fragment's view is destroyed, so an ad that arrives
                    // late is dropped instead of reaching requireView, which would throw.
                    populateNativeAd(unifiedNativeAd)
                }
            }

            val adLoader = builder.withAdListener(object : AdListener() {
                /**
                 * Called when an ad request failed.
                 */
                override fun onAdFailedToLoad(errorCode: Int) {
                    // On failure the container becomes invisible, which keeps its space in the
                    // layout; the null checks skip this when the view is already gone.
                    view?.findViewById<RelativeLayout>(R.id.nativeContainer)?.let {
                        it.setViewInvisible()
                    }
                }
            }).build()
            // A default request with no extra parameters starts loading, and the result arrives
            // through the callbacks registered above.
            adLoader.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Activity back pressed
     */
    override fun onBackPressed() {
        // The system back button uses the same click filter and interstitial counter as the back
        // icon.
        if (!HelperManager.isCrazyTesterClickDetected()) {
            onBackClick()
        }
    }

    /**
     * The view model sets finishScreenAction from the pending InterstitialType, and the observer
     * registered in setViewModelObservers then runs the save, back or play-again step.
     */
    override fun onInterstitialAdClosed() {
        viewModel.setFinishScreenActionForInterstitial()
    }

    /**
     * TAG labels the log entry written when back navigation fails.
     */
    companion object {
        //Class name
        private const val TAG = "FinishScreenFragment"
    }
}
