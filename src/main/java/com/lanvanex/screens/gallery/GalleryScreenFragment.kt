/*
 * Shows a single-select photo picker for JPEG and PNG images and opens the crop screen with the
 * picked photo's URI. The fragment builds the gallery's layout, colour and ad settings and hands
 * them to the CustomGalleryView, which calls back into this fragment for clicks and permission
 * results. When ads are enabled in resources, the shared GalleryScreenViewModel loads native ads,
 * and an observer passes them to the gallery once its flag turns true. The permission listener is
 * registered only between onResume and onStop.
 */
package com.lanvanex.screens.gallery

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.lanvanex.R
import com.lanvanex.helpers.RequestPermissionManager
import com.example.gallerylibrary.helpers.GalleryConfig
import com.example.gallerylibrary.model.GallerySetup
import com.example.gallerylibrary.model.GalleryStyle
import com.example.gallerylibrary.model.NativeAdSettings
import com.example.gallerylibrary.views.CustomGalleryView

class GalleryScreenFragment : Fragment(), CustomGalleryView.CustomGallery, RequestPermissionManager.RequestPermissionListener {

    private lateinit var viewModel: GalleryScreenViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createViewModel()
    }

    private fun createViewModel() {
        // Scoped to this fragment, so the same ViewModel, its loaded ads and its flag survive view
        // recreation and configuration changes.
        viewModel = ViewModelProvider(this).get(GalleryScreenViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.gallery_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The gallery must be set up before the observer can push ads into it.
        galleryInitialization()
        setViewModelObservers()

        // Ads load only when both this flag and the screen-specific flag in setGalleryNativeAds
        // are true.
        if (resources.getBoolean(R.bool.adsEnabled)) {
            setGalleryNativeAds()
        }
    }

    private fun setViewModelObservers() {
        // Tied to the view lifecycle so the observer is dropped with the view. The flag starts
        // false, so the first delivery does nothing until the ViewModel has finished loading.
        viewModel.nativeFlag.observe(viewLifecycleOwner, Observer { flag ->
            if (flag) {
                with(requireView()) {
                    // Hands over the ViewModel's live list itself, which may be empty if every ad
                    // failed to load.
                    findViewById<CustomGalleryView>(R.id.cvGallery).setNative(viewModel.nativeAds)
                }
            }
        })
    }

    private fun setGalleryNativeAds() {
        if (resources.getBoolean(R.bool.nativeAdGalleryScreen)) {
            // The activity, not the fragment, is passed as the ad loader's context.
            viewModel.loadNativeAd(
                requireActivity(),
                resources.getString(R.string.adMob_native_id)
            )
        }
    }

    private fun galleryInitialization() {
        val gallerySetup = GallerySetup()
        with(gallerySetup) {
            spanSize = 4
            nativeAfterXRows = 8
            isDeleteEnabled = false
            gallerySelectMode = GalleryConfig.GALLERY_SINGLE_SELECT_MODE
            galleryGetMethodType = GalleryConfig.GALLERY_GET_PHOTOS
            // Only these two MIME types are offered to the gallery.
            listOfMimeTypes = arrayListOf("image/jpeg", "image/png")
        }
        val galleryStyle = GalleryStyle()
        with(galleryStyle) {
            colorGalleryHeader = ContextCompat.getColor(requireContext(), R.color.colorHeaderGallery)
            colorGalleryBackground = ContextCompat.getColor(requireContext(), R.color.colorBackgroundGallery)
            colorGalleryFoldersBackground =
                ContextCompat.getColor(requireContext(), R.color.colorMenuBackgroundFolderName)
            colorGallerySelectedFolder = ContextCompat.getColor(requireContext(), R.color.colorSelectedFolder)
            colorGalleryNotSelectedFolder =
                ContextCompat.getColor(requireContext(), R.color.colorNotSelectedFolder)
        }

        val nativeSettings = NativeAdSettings()
        with(nativeSettings) {
            bgdColor = ContextCompat.getColor(requireContext(), R.color.nativeGalleryBgdColor)
            titleColor = ContextCompat.getColor(requireContext(), R.color.nativeGalleryTitleColor)
            ctaTextColor = ContextCompat.getColor(requireContext(), R.color.nativeGalleryCtaTextColor)
            ctaBgdColor = ContextCompat.getColor(requireContext(), R.color.nativeGalleryCtaBgdColor)
            ctaStrokeColor = ContextCompat.getColor(requireContext(), R.color.nativeGalleryCtaStrokeColor)
            bigNative = true
            strokeEnabled = requireContext().resources.getBoolean(R.bool.nativeAdGalleryScreenCtaStroke)
            radiusEnabled = requireContext().resources.getBoolean(R.bool.nativeAdGalleryScreenCtaRadius)
            // A fraction, so 0.01f means one percent.
            nativeContainerPaddingPercent = 0.01f
        }

        // requireView() throws if called before onCreateView returns, which is why this runs from
        // onViewCreated.
        with(requireView()) {
            findViewById<CustomGalleryView>(R.id.cvGallery).setup(
                requireActivity(),
                gallerySetup,
                galleryStyle,
                nativeSettings,
                this@GalleryScreenFragment
            )
        }
    }

    override fun onPermissionDenied() {
        closeGallery()
    }

    /**
     * Leaves the screen when permission is refused.
     */
    private fun closeGallery() {
        try {
            findNavController().popBackStack()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    override fun onRequestPermissionsResultManager(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Permission results arrive through the shared manager and are forwarded to the gallery
        // view, which made the request.
        requireView().findViewById<CustomGalleryView>(R.id.cvGallery)
            .onRequestPermissionsResult(requestCode, grantResults, requireActivity())
    }

    override fun onPhotoClick(path: String, indexOfElement: Int) {

    }

    override fun onPhotoUriClick(uri: Uri?, indexOfElement: Int) {
        Log.d(TAG, "uri: $uri")
        // A null URI is logged and ignored, so nothing opens.
        uri?.let {
            openCropPhoto(it.toString())
        }
    }

    private fun openCropPhoto(photoUri: String) {
        try {
            findNavController().navigate(
                GalleryScreenFragmentDirections.actionGalleryScreenFragmentToCropScreenFragment(
                    photoUri
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    override fun onSelectedPhotos(selectedPhotosPaths: List<Any>) {

    }

    override fun onResume() {
        super.onResume()
        RequestPermissionManager.listener = this
    }

    override fun onStop() {
        // Clearing the static listener here stops the manager from holding a stopped fragment and
        // calling it.
        RequestPermissionManager.listener = null
        super.onStop()
    }

    companion object {
        private const val TAG = "GalleryScreenFragment"
    }
}
