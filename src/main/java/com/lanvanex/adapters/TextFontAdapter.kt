/*
 * Lists font buttons whose icons come from numbered drawables chosen by list position, while a
 * click reports the font name at that same position. Icon and name are linked only by order, so
 * the fonts list must be in the same order as the numbered icons.
 */
package com.lanvanex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanvanex.R
import com.lanvanex.helpers.HelperManager
import com.lanvanex.utils.clickAnimation

@Suppress("PrivatePropertyName")
class TextFontAdapter(private var context: Context,
                      private var fonts: List<String>,
                      private var listener: TextFontAdapterListener? = null) : RecyclerView.Adapter<TextFontAdapter.TextFontViewHolder>() {

    class TextFontViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val btnFont: ImageView = view.findViewById(R.id.btnTextFont)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextFontViewHolder =
            TextFontViewHolder(LayoutInflater.from(context).inflate(R.layout.text_font_item, parent, false))

    override fun onBindViewHolder(holder: TextFontViewHolder, position: Int) {
        // The icon depends only on the position, never on the font name.
        Glide.with(context).load(fontIconDrawableId(context, position)).into(holder.btnFont)
        holder.btnFont.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (!HelperManager.isCrazyTesterClickDetected()) {
                    view?.clickAnimation()
                    // The name comes from the same position that chose the icon.
                    onFontClick(fonts[position])
                }
            }
        })
    }

    private fun onFontClick(fontName: String) {
        // The listener receives the font name exactly as it appears in the list.
        listener?.onTextFontClick(fontName)
    }

    override fun getItemCount(): Int = fonts.size

    private fun fontIconDrawableId(context: Context, position: Int): Int {
        // Pads the number to at least two digits. Position 0 gives "01" (btn_font_01), position 8
        // gives "09", position 9 gives "10", and position 99 gives "100".
        val id = if (position < 9) "0" + (position + 1) else "" + (position + 1)
        return HelperManager.getDrawableIdentifier(context, "btn_font_$id")
    }

    interface TextFontAdapterListener {
        fun onTextFontClick(fontName: String)
    }

}
