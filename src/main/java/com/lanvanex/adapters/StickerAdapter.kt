/*
 * Lists sticker icons, each loaded from the drawable named by its sticker string, and reports the
 * clicked sticker's name to an optional listener. No selection is kept, so clicking the same
 * sticker again is reported again.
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

class StickerAdapter(private var context: Context,
                     private var stickers: List<String>,
                     private var listener: StickerAdapterListener? = null) : RecyclerView.Adapter<StickerAdapter.StickerViewHolder>() {

    class StickerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivStickerIcon: ImageView = view.findViewById(R.id.ivStickerIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder =
            StickerViewHolder(LayoutInflater.from(context).inflate(R.layout.sticker_item, parent, false))

    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        // The sticker string itself is the drawable name passed to
        // HelperManager.getDrawableIdentifier.
        Glide.with(context).load(HelperManager.getDrawableIdentifier(context, stickers[position])).into(holder.ivStickerIcon)
        holder.ivStickerIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Clicks that HelperManager flags are ignored. Every other click passes on the
                // position captured at bind time.
                if (!HelperManager.isCrazyTesterClickDetected())
                    onStickerClick(position)
            }
        })
    }

    private fun onStickerClick(position: Int) {
        // With no listener set, a click has no effect.
        listener?.onStickerClick(stickers[position])
    }

    override fun getItemCount(): Int = stickers.size

    interface StickerAdapterListener {
        fun onStickerClick(sticker: String)
    }

}
