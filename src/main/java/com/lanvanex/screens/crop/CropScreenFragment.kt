/*
 * Lets the user crop a photo passed in through navigation arguments and hands the result to the
 * activity-scoped MainViewModel. The view model is fetched in onCreate. In onViewCreated the crop
 * view is locked to the view model's backgroundSize proportions. The finish button stores the
 * cropped bitmap and then pops back to the editor screen. Both buttons ignore clicks that
 * HelperManager flags.
 */
package com.lanvanex.screens.crop

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.lanvanex.R
import com.lanvanex.helpers.HelperManager
import com.lanvanex.screens.MasterScreenFragment
import com.lanvanex.shared_view_models.MainViewModel
import com.theartofdev.edmodo.cropper.CropImageView

class CropScreenFragment : MasterScreenFragment() {

    /**
     * Scoped to the activity, so other fragments of that activity get the same instance and the
     * bitmap stored here.
     */
    private lateinit var mainViewModel: MainViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createViewModel()
    }

    private fun createViewModel() {
        mainViewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]
    }


    private fun initCropImage() {
        // With no arguments bundle nothing is loaded and the crop view stays empty.
        arguments?.let {

            CropScreenFragmentArgs.fromBundle(it).run {
                // The crop frame keeps the background's proportions, so a size of (1080, 1920)
                // gives a 9:16 frame.
                val backgroundSize = mainViewModel.getBackgroundSize()


                requireView().findViewById<CropImageView>(R.id.cropImageView)
                    .setAspectRatio(backgroundSize.x, backgroundSize.y)

                // The load is asynchronous, so the image may appear only after this returns.
                requireView().findViewById<CropImageView>(R.id.cropImageView)
                    .setImageUriAsync(Uri.parse(photoUri))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.crop_screen, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (resources.getBoolean(R.bool.adsEnabled)) {
            setBanner(getString(R.string.adMob_banner_id))
        }
        initCropImage()
        setOnClickListeners()
    }

    private fun setOnClickListeners() {
        requireView().findViewById<ImageView>(R.id.btnBackCropScreen).setOnClickListener {
            if (!HelperManager.isCrazyTesterClickDetected()) {
                findNavController().popBackStack()
            }
        }

        requireView().findViewById<ImageView>(R.id.btnFinishCropScreen).setOnClickListener {
            if (!HelperManager.isCrazyTesterClickDetected()) {
                // hand the cropped image to the shared view model
                requireView().findViewById<CropImageView>(R.id.cropImageView).croppedImage.let { bitmap ->
                    mainViewModel.bitmapFromGallery = bitmap
                }

                backToEditorScreen()
            }
        }
    }

    private fun backToEditorScreen() {
        try {
            // Pops every destination above editorScreenFragment but keeps it; a navigation error
            // is only logged, leaving this screen shown.
            findNavController().popBackStack(R.id.editorScreenFragment, false)

        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
        }
    }

    companion object {
        private const val TAG = "GalleryScreenFragment"
    }
}
