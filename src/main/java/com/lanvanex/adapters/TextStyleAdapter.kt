/*
 * Shows a list of style names as image buttons in a RecyclerView and reports which one the user
 * tapped. Each name is turned into a drawable id by HelperManager and loaded into the row with
 * Glide. A tap first passes a rapid-repeat check, then plays the click animation, and only then
 * reaches the optional listener.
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

class TextStyleAdapter(private var context: Context,
                       private var styles: List<String>,
                       private var listener: TextStyleAdapterListener?= null) : RecyclerView.Adapter<TextStyleAdapter.TextStyleViewHolder>() {

    class TextStyleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val btnTextStyle: ImageView = view.findViewById(R.id.btnTextStyle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextStyleViewHolder {
        return TextStyleViewHolder(LayoutInflater.from(context).inflate(R.layout.text_style_item, parent, false))
    }

    override fun onBindViewHolder(holder: TextStyleViewHolder, position: Int) {
        // The style string is used as a drawable resource name, so every entry in styles needs a
        // matching drawable.
        Glide.with(context).load(HelperManager.getDrawableIdentifier(context, styles[position]))
            .into(holder.btnTextStyle)

        holder.btnTextStyle.setOnClickListener {
            // Prevent spamming or double-tap
            if (HelperManager.isCrazyTesterClickDetected()) return@setOnClickListener

            it.clickAnimation()
            // Sends the style name at the row's bind-time position, not an index or id.
            onTextStyleClick(styles[position])
        }

    }

    private fun onTextStyleClick(style: String) {
        // With no listener set, a tap still animates but nothing else happens.
        listener?.onTextStyleClick(style)
    }

    override fun getItemCount(): Int {
        return styles.size
    }

    /**
     * Implemented by the host screen to receive the chosen style name.
     */
    interface TextStyleAdapterListener {
        fun onTextStyleClick(style:String)
    }
}
