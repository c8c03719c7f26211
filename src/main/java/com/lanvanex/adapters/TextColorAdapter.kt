/*
 * Draws a swatch for each color string and reports the parsed color to the listener when a swatch
 * is clicked. No selection is kept, so the same swatch can be reported again and again.
 */
package com.lanvanex.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanvanex.R
import com.lanvanex.helpers.HelperManager
import com.lanvanex.utils.clickAnimation

@Suppress("PrivatePropertyName")
class TextColorAdapter(private var context: Context,
                       private var colors: List<String>,
                       private var listener: TextColorAdapterListener? = null) : RecyclerView.Adapter<TextColorAdapter.TextColorViewHolder>() {

    class TextColorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val btnTextColor: ImageView = view.findViewById(R.id.btnTextStyle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextColorViewHolder =
            TextColorViewHolder(LayoutInflater.from(context).inflate(R.layout.text_color_item, parent, false))

    override fun onBindViewHolder(holder: TextColorViewHolder, position: Int) {
        // Color.parseColor accepts forms like "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException on anything else, so every entry must be a valid color string.
        // Example: "#FF0000" gives the opaque int 0xFFFF0000.
        holder.btnTextColor.setBackgroundColor(Color.parseColor(colors[position]))
        holder.btnTextColor.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (!HelperManager.isCrazyTesterClickDetected()) {
                    view?.clickAnimation()
                    // The string is parsed again at click time. The listener receives the ARGB
                    // int, never the original string.
                    onTextColorClick(Color.parseColor(colors[position]))
                }
            }
        })
    }

    private fun onTextColorClick(color: Int) {
        listener?.onTextColorClick(color)
    }

    override fun getItemCount(): Int = colors.size

    interface TextColorAdapterListener {
        fun onTextColorClick(color: Int)
    }

}
