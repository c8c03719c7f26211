/*
 * Lists photo folders by name and highlights one selected folder with the colors from
 * GalleryStyle. A tap on a row makes that row the selection, redraws the old and new rows, and
 * passes the folder to CustomGalleryView.onFolderClick. The getters return whichever folder is
 * currently selected.
 */
package com.example.gallerylibrary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.example.gallerylibrary.R
import com.example.gallerylibrary.model.GalleryStyle
import com.example.gallerylibrary.model.PhotoFolder
import com.example.gallerylibrary.views.CustomGalleryView

import me.grantland.widget.AutofitTextView

class PhotoFolderAdapter(private val items: List<PhotoFolder>, private val customGallery: CustomGalleryView, private val galleryStyle: GalleryStyle) :
    RecyclerView.Adapter<PhotoFolderAdapter.PhotoFoldersViewHolder>(), View.OnClickListener {

    /**
     * Starts at 0, so the first folder is highlighted before any tap. The getters assume items is
     * not empty.
     */
    private var selectedFolderPosition = 0

    class PhotoFoldersViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvFolderName: AutofitTextView

        val clPhotoFolderHolder: ConstraintLayout

        init {
            tvFolderName = view.findViewById(R.id.tvFolderName)
            clPhotoFolderHolder = view.findViewById(R.id.clPhotoFolderHolder)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoFoldersViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.photo_folder_item_lib, parent, false)
        return PhotoFoldersViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: PhotoFoldersViewHolder, position: Int) {
        holder.tvFolderName.text = items[position].name // set folder name

        holder.tvFolderName.typeface = galleryStyle.typeface

        if (selectedFolderPosition == position) {
            holder.clPhotoFolderHolder.setBackgroundColor(galleryStyle.colorGallerySelectedFolder)
        } else
            holder.clPhotoFolderHolder.setBackgroundColor(galleryStyle.colorGalleryNotSelectedFolder)


        // The position is stored under the same tag key used by the photo adapter and is read back
        // in onClick.
        holder.clPhotoFolderHolder.setTag(R.string.imageTagPhotoAdapter, position)
        holder.clPhotoFolderHolder.setOnClickListener(this)
    }


    override fun onClick(v: View?) {

        val posClick = v?.getTag(R.string.imageTagPhotoAdapter).toString().toInt()

        val lastSelected: Int = selectedFolderPosition

        // update old and new selected
        selectedFolderPosition = posClick
        // Both rows are refreshed so the old row loses the highlight and the new one gains it.
        // Tapping the selected folder just redraws that row.
        notifyItemChanged(lastSelected)
        notifyItemChanged(selectedFolderPosition)

        // This runs after selectedFolderPosition is updated, so getSelectedFolder already returns
        // the tapped folder during the callback.
        customGallery.onFolderClick(items[selectedFolderPosition])
    }

    fun getSelectedFolderName(): String {
        return items[selectedFolderPosition].name
    }

    fun getSelectedFolder(): PhotoFolder {
        return items[selectedFolderPosition]
    }
}
