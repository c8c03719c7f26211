/*
 * Shows a full-screen dialog listing every sticker name from StickerViewModel in a three-column
 * grid and returns the one the user taps. onCreate applies the style and creates the ViewModel
 * before onViewCreated reads it to build the adapter. Tapping a sticker stores a navigation result
 * under "selected_sticker" and pops the back stack, while the close button only pops.
 */
package com.lanvanex.dialogs.sticker

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvanex.R
import com.lanvanex.adapters.StickerAdapter
import com.lanvanex.constants.Constants
import com.lanvanex.helpers.HelperManager
import com.lanvanex.utils.setNavigationResult

class StickerPopup : DialogFragment(), StickerAdapter.StickerAdapterListener {

    private lateinit var viewModel: StickerViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.sticker_popup,
            container, false
        )
    }

    override fun onStart() {
        super.onStart()
        // This runs in onStart, once the dialog exists, so the window fills the screen instead of
        // keeping its default wrapped size.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(
            STYLE_NORMAL,
            R.style.full_screen_dialog
        )
        createViewModel()
    }

    private fun createViewModel() {
        viewModel = ViewModelProvider(this)[StickerViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStickers()
        setOnClickListeners()
    }

    private fun setOnClickListeners() {
        requireView().findViewById<ImageView>(R.id.btnCloseStickerPopup)
            .setOnClickListener {
                // The tap is ignored whenever HelperManager.isCrazyTesterClickDetected() returns
                // true.
                if (HelperManager.isCrazyTesterClickDetected()) return@setOnClickListener
                closePopup()
            }
    }

    private fun closePopup() {
        try {
            // findNavController throws when no NavController is found. The error is only logged,
            // and the dialog stays open.
            findNavController().popBackStack()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    private fun setStickers() {
        requireView().findViewById<RecyclerView>(R.id.rvStickers)
            .layoutManager = GridLayoutManager(requireContext(), 3)

        requireView().findViewById<RecyclerView>(R.id.rvStickers)
            .adapter = StickerAdapter(requireContext(), viewModel.getStickers(), this)
    }

    override fun onStickerClick(sticker: String) {
        // The result is stored before closePopup so that it exists before this destination leaves
        // the back stack.
        setNavigationResult(
            Constants.FragmentNavigationResultKeys.STICKER_POPUP,
            sticker
        )
        closePopup()
    }

    companion object {
        private const val TAG = "StickerPopup"
    }
}
