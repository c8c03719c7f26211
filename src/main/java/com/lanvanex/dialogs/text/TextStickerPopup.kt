/*
 * Shows a full-screen dialog where the user types a sticker's text and picks its style, font,
 * colour and size. Each choice is applied to the input field right away and also recorded on the
 * view model's textSticker. The three horizontal lists report taps back to this dialog, and a
 * slider rescales the field's text. The view model is created in onCreate and must exist before
 * onViewCreated builds the lists and applies the first font, colour and style as defaults. On Done
 * the trimmed text is stored, the whole sticker is returned as JSON through the navigation result,
 * and the dialog pops itself off the back stack.
 */
package com.lanvanex.dialogs.text

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvanex.R
import com.lanvanex.adapters.TextColorAdapter
import com.lanvanex.adapters.TextFontAdapter
import com.lanvanex.adapters.TextStyleAdapter
import com.lanvanex.constants.Constants
import com.lanvanex.custom_components.CMSAutoResizeTextView
import com.lanvanex.helpers.HelperManager
import com.lanvanex.utils.enableWithAlpha
import com.lanvanex.utils.disableWithAlpha
import com.lanvanex.utils.setNavigationResult
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

/**
 * The colour, font and style overrides below implement the three adapter listener interfaces, so a
 * tap in any list is handled by this dialog.
 */
class TextStickerPopup : DialogFragment(),
    TextColorAdapter.TextColorAdapterListener,
    TextFontAdapter.TextFontAdapterListener,
    TextStyleAdapter.TextStyleAdapterListener
{
    // Holds the option lists shown by the adapters and the textSticker that collects every choice
    // until Done. Because it is fetched with ViewModelProvider(this), it is scoped to this
    // fragment.
    private lateinit var viewModel: TextStickerViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.text_sticker_popup, container, false)
    }

    // The dialog window exists by onStart, so the MATCH_PARENT layout can be set here to make it
    // fill the screen.
    override fun onStart() {
        super.onStart()

        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle only takes effect if it is called before the dialog is built, which is why it
        // sits in onCreate rather than later.
        setStyle(STYLE_NORMAL, R.style.full_screen_dialog)

        createViewModel()
    }

    // This must run before onViewCreated. The adapters and the default-style step read
    // viewModel.fonts, colors and styles, and touching the lateinit property earlier would throw.
    private fun createViewModel() {
        viewModel = ViewModelProvider(this).get(TextStickerViewModel::class.java)
        viewModel.setLists(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapters are attached first and the defaults applied after them. The Done button is
        // disabled before the text watcher is added, so only later edits can enable it.
        setTextStyleAdapter()
        setTextFontAdapter()
        setTextColorAdapter()
        setTextSizeHolder()
        setInputTextDefaultStyle()
        setSliderOnChangeListener()
        setOnClickListener()
        setEditTextWatcher()
    }

    private fun setEditTextWatcher() {
        requireView().findViewById<TextInputEditText>(R.id.etTextPopup).addTextChangedListener(object  :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // Elvis binds tighter than the comparison, so this reads as (length ?: 0) > 0. A
                // null or whitespace-only text gives 0 and disables Done.
                if (s?.trim()?.length ?: 0 > 0) {
                    requireView().findViewById<ImageView>(R.id.btnDoneTextPopup).enableWithAlpha()
                }else {
                    requireView().findViewById<ImageView>(R.id.btnDoneTextPopup).disableWithAlpha()
                }

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })
    }

    // Each default goes through the same click handler a list tap would use, so the field and
    // textSticker start out in step. An empty list simply leaves that property unchanged.
    private fun setInputTextDefaultStyle() {

        requireView().findViewById<ImageView>(R.id.btnDoneTextPopup).disableWithAlpha()

        requireView().findViewById<TextInputEditText>(R.id.etTextPopup).setShadowLayer(
            20f,
            0f,
            0f,
            Color.TRANSPARENT
        )

        // The font is applied before the style, so the style step derives its typeface from the
        // freshly loaded font.
        if (viewModel.fonts.isNotEmpty()) {
            onTextFontClick(viewModel.fonts.first())
        }

        if (viewModel.colors.isNotEmpty()) {
            // Colours are held as strings and turned into colour ints here with Color.parseColor.
            onTextColorClick(Color.parseColor(viewModel.colors.first()))
        }

        if (viewModel.styles.isNotEmpty()) {
            onTextStyleClick(viewModel.styles.first())
        }
    }

    // Every holder layout reuses the ids tvHeader and rvList. Looking them up inside the specific
    // holder is what picks the right header and list.
    private fun setTextStyleAdapter() {
        requireView().findViewById<ConstraintLayout>(R.id.clStyleHolderTextPopup).findViewById<CMSAutoResizeTextView>(R.id.tvHeader).text = getString(R.string.txtStyle)
        requireView().findViewById<ConstraintLayout>(R.id.clStyleHolderTextPopup).findViewById<CMSAutoResizeTextView>(R.id.tvHeader).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextPopup))
        requireView().findViewById<ConstraintLayout>(R.id.clStyleHolderTextPopup).findViewById<RecyclerView>(R.id.rvList).setLayoutManager(
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false))
        requireView().findViewById<ConstraintLayout>(R.id.clStyleHolderTextPopup).findViewById<RecyclerView>(R.id.rvList).adapter = TextStyleAdapter(requireContext(), viewModel.styles, this)
    }

    private fun setTextColorAdapter() {
        requireView().findViewById<ConstraintLayout>(R.id.clColorHolderTextPopup).findViewById<CMSAutoResizeTextView>(R.id.tvHeader).text = getString(R.string.txtColor)
        requireView().findViewById<ConstraintLayout>(R.id.clColorHolderTextPopup).findViewById<CMSAutoResizeTextView>(R.id.tvHeader).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextPopup))
        requireView().findViewById<ConstraintLayout>(R.id.clColorHolderTextPopup).findViewById<RecyclerView>(R.id.rvList).setLayoutManager(
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false))
        requireView().findViewById<ConstraintLayout>(R.id.clColorHolderTextPopup).findViewById<RecyclerView>(R.id.rvList).adapter = TextColorAdapter(requireContext(), viewModel.colors, this)
    }

    private fun setTextFontAdapter() {
        requireView().findViewById<ConstraintLayout>(R.id.clFontHolderTextPopup).findViewById<CMSAutoResizeTextView>(R.id.tvHeader).text = getString(R.string.txtFont)
        requireView().findViewById<ConstraintLayout>(R.id.clFontHolderTextPopup).findViewById<CMSAutoResizeTextView>(R.id.tvHeader).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextPopup))
        requireView().findViewById<ConstraintLayout>(R.id.clFontHolderTextPopup).findViewById<RecyclerView>(R.id.rvList).setLayoutManager(
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false))
        requireView().findViewById<ConstraintLayout>(R.id.clFontHolderTextPopup).findViewById<RecyclerView>(R.id.rvList).adapter = TextFontAdapter(requireContext(), viewModel.fonts, this)
    }

    // The size holder gets only a header; its slider is wired separately in
    // setSliderOnChangeListener.
    private fun setTextSizeHolder() {
        requireView().findViewById<ConstraintLayout>(R.id.clSizeHolderTextPopup).findViewById<CMSAutoResizeTextView>(R.id.tvHeader).text = getString(R.string.txtSize)
        requireView().findViewById<ConstraintLayout>(R.id.clSizeHolderTextPopup).findViewById<CMSAutoResizeTextView>(R.id.tvHeader).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextPopup))
    }

    private fun setOnClickListener() {
        requireView().findViewById<ImageView>(R.id.btnCancelTextPopup).setOnClickListener {

            // The click is dropped whenever HelperManager.isCrazyTesterClickDetected() returns
            // true. The same check guards the Done button.
            if (!HelperManager.isCrazyTesterClickDetected()) {
                closePopup()
            }
        }

        requireView().findViewById<ImageView>(R.id.btnDoneTextPopup).setOnClickListener {

            if (!HelperManager.isCrazyTesterClickDetected()) {
                onDoneClick()
            }
        }
    }

    // Any failure from popBackStack is logged and swallowed, so the caller carries on whether or
    // not the dialog actually closed.
    private fun closePopup() {
        try {
            findNavController().popBackStack()
        }catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
        }
    }

    // Used both for list taps and for the initial default colour. The field shows the colour and
    // textSticker keeps the same int.
    override fun onTextColorClick(color: Int) {
        requireView().findViewById<TextInputEditText>(R.id.etTextPopup).setTextColor(color)

        viewModel.textSticker.color = color
    }

    override fun onTextFontClick(fontName: String) {
        try {

            // The font file is read from the assets folder Constants.FONTS_FOLDER_NAME, named by
            // fontName. If it cannot be loaded, the exception is logged and neither the field nor
            // textSticker.font changes.
            val textFace: Typeface = Typeface.createFromAsset(requireActivity().assets, "${Constants.FONTS_FOLDER_NAME}/$fontName")
            // The stored style is re-applied on top of the new font, so switching fonts keeps bold
            // or italic.
            requireView().findViewById<TextInputEditText>(R.id.etTextPopup).typeface = Typeface.create(textFace, viewModel.textSticker.style)

            viewModel.textSticker.font = fontName

        }catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
        }
    }

    // The new typeface is derived from the field's current one, keeping the chosen font. A string
    // matching none of the four constants changes nothing.
    override fun onTextStyleClick(style: String) {
        when (style) {
            Constants.TextStyle.NORMAL_TEXT -> {
                requireView().findViewById<TextInputEditText>(R.id.etTextPopup).typeface = Typeface.create(requireView().findViewById<TextInputEditText>(R.id.etTextPopup).typeface, Typeface.NORMAL)
                viewModel.textSticker.style = Typeface.NORMAL
            }
            Constants.TextStyle.BOLD_TEXT -> {
                requireView().findViewById<TextInputEditText>(R.id.etTextPopup).typeface = Typeface.create(requireView().findViewById<TextInputEditText>(R.id.etTextPopup).typeface, Typeface.BOLD)
                viewModel.textSticker.style = Typeface.BOLD
            }
            Constants.TextStyle.BOLD_ITALIC_TEXT -> {
                requireView().findViewById<TextInputEditText>(R.id.etTextPopup).typeface = Typeface.create(requireView().findViewById<TextInputEditText>(R.id.etTextPopup).typeface, Typeface.BOLD_ITALIC)
                viewModel.textSticker.style = Typeface.BOLD_ITALIC
            }
            Constants.TextStyle.ITALIC_TEXT -> {
                requireView().findViewById<TextInputEditText>(R.id.etTextPopup).typeface = Typeface.create(requireView().findViewById<TextInputEditText>(R.id.etTextPopup).typeface, Typeface.ITALIC)
                viewModel.textSticker.style = Typeface.ITALIC
            }
        }
    }

    private fun setSliderOnChangeListener() {
        requireView().findViewById<Slider>(R.id.slider).addOnChangeListener { _, value, _ ->

            if (viewModel.startedSizeEditText == 0f) {
                viewModel.startedSizeEditText = requireView().findViewById<TextInputEditText>(R.id.etTextPopup).textSize
            }

            // The two branches meet at value 50, where newSize equals the base size. With a base
            // of 40 px, value 25 gives 40 - 40·0.25 = 30 px and value 75 gives 40 + 120·0.25 = 70
            // px.
            val percent = value / 100f

            // Below the middle the size shrinks down to half, above it grows up to 2.5 times
            val newSize = if (value < 50) {
                viewModel.startedSizeEditText - ((viewModel.startedSizeEditText  * 1) * (0.5f - percent))
            }else {
                viewModel.startedSizeEditText + ((viewModel.startedSizeEditText  * 3) * (percent - 0.5f))
            }

            // The size is set in pixels to match the unit of textSize used for the base. With a 40
            // px base, value 75 stores a factor of 70/40 = 1.75.
            requireView().findViewById<TextInputEditText>(R.id.etTextPopup).setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize)
            // The sticker carries the size as a factor of the field's starting size (1 by default)
            viewModel.textSticker.size = newSize / viewModel.startedSizeEditText
        }
    }

    private fun onDoneClick() {
        // The text is trimmed before it is checked and stored, so surrounding whitespace never
        // reaches the sticker.
        viewModel.textSticker.text = requireView().findViewById<TextInputEditText>(R.id.etTextPopup).text.toString().trim()

        if (viewModel.textSticker.text.isNotEmpty()) {
            // The whole sticker, including text, font, style and colour, is passed back as JSON
            // under the text-sticker key.
            setNavigationResult(Constants.FragmentNavigationResultKeys.TEXT_STICKER_POPUP, Gson().toJson(viewModel.textSticker))
        }

        // The dialog closes whether or not a result was set, so empty text dismisses it without
        // returning anything.
        closePopup()
    }

    companion object {
        private const val TAG = "TextStickerPopup"
    }
}
