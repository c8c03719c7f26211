/*
 * Shows photos in a grid and lets the user tap or multi-select them. The adapter list mData can
 * also hold items that are not Photo, and bind draws only the Photo entries. Selection is kept in
 * selectedItems as indexes into items, not as adapter positions, so each lookup goes through
 * items.indexOf. onClick, selectAllPhotos and deselectAllPhotos change that list and then refresh
 * rows, and bind reads it back to draw the checkbox. getSelectedPaths turns the stored indexes
 * into paths, or into resource ids for drawable galleries.
 */
package com.example.gallerylibrary.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.gallerylibrary.R
import com.example.gallerylibrary.helpers.Constants
import com.example.gallerylibrary.helpers.HelperManager
import com.example.gallerylibrary.model.NativeAdSettings
import com.example.gallerylibrary.model.Photo
import com.example.gallerylibrary.views.CustomGalleryView

class PhotoAdapterGallery(private val activity: Activity, private val items: List<Photo>, private val imageSize: Int
                , private val galleryType: Int = Constants.GALLERY_REGULAR, private val clickListener: CustomGalleryView.CustomGallery? = null
                , private val maxSelectedItems: Int, private var mData: ArrayList<Any>, nativeAdSettings: NativeAdSettings ) : AdapterWithNativeGallery(activity, mData, nativeAdSettings), View.OnClickListener {

    /**
     * When true, taps toggle selection and every photo row shows a checkbox; when false, taps go
     * to clickListener.
     */
    private var isMultiSelectEnabled = false
    /**
     * Indexes into items in the order they were picked. A photo missing from items maps to index
     * -1.
     */
    private val selectedItems = ArrayList<Int>()

    /**
     * Provide a reference to the views for each data item.
     */
    class ThumbViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val clPhotoHolder: ConstraintLayout = view.findViewById(R.id.clPhotoHolder)
        val ivPhoto: ImageView = view.findViewById(R.id.ivPhoto)
        val ivCheckBox: ImageView = view.findViewById(R.id.ivCheckBoxPhoto)
        val ivPlayVideo: ImageView = view.findViewById(R.id.ivPlayVideo)


    }

    /**
     * Each row made here is a ThumbViewHolder, which bind relies on when it casts the holder.
     */
    override fun createViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val viewPhoto = inflater.inflate(R.layout.thumb_photo_item_lib, parent, false)
        return ThumbViewHolder(viewPhoto)
    }

    /**
     * Rows whose mData entry is not a Photo are left to super.bind only.
     */
    override fun bind(holder: RecyclerView.ViewHolder, position: Int) {
        super.bind(holder, position)
        if (mData[position] is Photo) {
            var viewHolder: ThumbViewHolder = holder as ThumbViewHolder
            var photo = mData[position] as Photo
            viewHolder.clPhotoHolder.layoutParams.width = imageSize
            viewHolder.clPhotoHolder.layoutParams.height = imageSize

            // The photo is drawn at imageSize scaled by Constants.PHOTO_SIZE inside its square
            // holder.
            viewHolder.ivPhoto.layoutParams.width = (imageSize * Constants.PHOTO_SIZE).toInt()
            viewHolder.ivPhoto.layoutParams.height = (imageSize * Constants.PHOTO_SIZE).toInt()

            // A photo in the selection shows the selected checkbox even when multi-select is off.
            // Otherwise the empty checkbox is shown only in multi-select mode.
            if (selectedItems.contains(items.indexOf(photo))) {
                viewHolder.ivCheckBox.visibility = View.VISIBLE
                viewHolder.ivCheckBox.setImageResource(R.drawable.selected)
            } else {
                if (isMultiSelectEnabled) {
                    viewHolder.ivCheckBox.visibility = View.VISIBLE
                    viewHolder.ivCheckBox.setImageResource(R.drawable.not_selected)
                } else viewHolder.ivCheckBox.visibility = View.INVISIBLE
            }

            val options = RequestOptions
                .overrideOf(
                    viewHolder.ivPhoto.width,
                    viewHolder.ivPhoto.height
                )
                .placeholder(R.drawable.default_error)
                .error(R.drawable.default_error)
            // The source depends on galleryType. Regular galleries load a GIF from path when the
            // path ends in ".gif" and load everything else from uri. Drawable galleries load
            // photo.id as a resource id. Asset galleries load from path.
            if (galleryType == Constants.GALLERY_REGULAR) {
                if (photo.path.endsWith(".gif")){
                    Glide.with(activity).asGif()
                        .apply(options)
                        .load(photo.path)
                        .into(viewHolder.ivPhoto)
                } else {
                Glide.with(activity).asBitmap()
                    .apply(options)
                    .load(photo.uri)
                    .into(viewHolder.ivPhoto)
                }
            } else if (galleryType == Constants.GALLERY_DRAWABLE) {
                Glide.with(activity).asBitmap()
                    .apply(options)
                    .load(photo.id.toInt())
                    .into(viewHolder.ivPhoto)
            } else if (galleryType == Constants.GALLERY_ASSETS) {
                Glide.with(activity).asBitmap()
                    .apply(options)
                    .load(photo.path)
                    .into(viewHolder.ivPhoto)
            }
            if (photo.mimeType.startsWith("video"))
                viewHolder.ivPlayVideo.visibility = View.VISIBLE
            else
                viewHolder.ivPlayVideo.visibility = View.GONE

            viewHolder.ivPhoto.setOnClickListener(this)
            // The adapter position stored here is what onClick reads back to find the tapped item.
            viewHolder.ivPhoto.setTag(R.string.imageTagPhotoAdapter, position)
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }


    override fun onClick(v: View?) {
        // posClick is the adapter position and pos is the photo's index in items. The two differ
        // when mData holds other entries or a subset of items.
        val posClick = v?.getTag(R.string.imageTagPhotoAdapter).toString().toInt()
        val pos = items.indexOf(mData[posClick] as Photo)
        if (isMultiSelectEnabled) {
            if (selectedItems.contains(pos)) {
                selectedItems.remove(pos)
                notifyItemChanged(posClick)
            } else {
                // A maxSelectedItems of 0 means no limit. For example, with a limit of 3 and 3
                // already picked, a fourth tap shows the toast and adds nothing.
                if (maxSelectedItems != 0 && selectedItems.size >= maxSelectedItems) {
                    Toast.makeText(
                        activity.applicationContext,
                        activity.resources.getString(R.string.txtMaximumSelectedPhotos) + " " + maxSelectedItems.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    selectedItems.add(pos)
                }

                notifyItemChanged(posClick)
            }
        } else {

            if (HelperManager.isCrazyTesterClickDetected()) return
            if (galleryType == Constants.GALLERY_DRAWABLE) {
                // Drawable galleries report the resource id as a string. The others report both
                // the path and the uri.
                clickListener?.onPhotoClick(items[pos].id.toString(), pos)
            } else {
                clickListener?.onPhotoClick(items[pos].path, pos)
                clickListener?.onPhotoUriClick(items[pos].uri,pos)
            }
        }
    }

    /**
     * The output follows selection order and holds Int resource ids for drawable galleries or path
     * strings otherwise.
     */
    fun getSelectedPaths(): List<Any> {
        val selectedItemsPaths = ArrayList<Any>()
        for (i in selectedItems) {
            if (galleryType == Constants.GALLERY_DRAWABLE) {
                selectedItemsPaths.add(items[i].id.toInt())
            } else {
                selectedItemsPaths.add(items[i].path)
            }
        }
        return selectedItemsPaths
    }

    fun setMultiSelect(isEnabled: Boolean) {
        this.isMultiSelectEnabled = isEnabled
        notifyDataSetChanged()
    }


    fun setNewData(newItems: ArrayList<Any>) {
        // Selection is keyed by index in items, so it carries over when the shown data changes.
        this.mData = newItems
        notifyDataSetChanged()
    }

    fun deselectAllPhotos() {
        selectedItems.clear()
        notifyDataSetChanged()
    }

    /**
     * Acts as a toggle over the photos currently in mData. If any shown photo is unselected, all
     * shown photos are added. If all were already selected, they are removed. For example, with
     * shown indexes 2 and 5 and selection {2}, the result is {2,5}. Calling again gives {}.
     * Selected photos that are not shown stay untouched.
     */
    fun selectAllPhotos() {
        var someUnselected = false
        val shownPhotoIndexes = arrayListOf<Int>()
        var item = 0
        repeat(mData.size) {
            if (mData[it] is Photo) {
                if (!selectedItems.contains(items.indexOf(mData[it] as Photo))) {
                    item = items.indexOf(mData[it] as Photo)
                    selectedItems.add(item)
                    someUnselected = true
                }
            }

            if (mData[it] is Photo) {
                shownPhotoIndexes.add(items.indexOf(mData[it] as Photo))
            }
        }
        // every photo was already selected, so toggle them all off
        if (!someUnselected)
            selectedItems.removeAll(shownPhotoIndexes)

        notifyDataSetChanged()
    }

    fun isSomePhotosSelected(): Boolean {
        return selectedItems.size > 0
    }

    fun numberOfSelectedPhotos(): Int {
        return selectedItems.size
    }

    /**
     * Returns the live list, so changes made by the caller alter the adapter's selection.
     */
    fun getSelectedItemsIndexes(): ArrayList<Int> {
        return selectedItems
    }

}
