/*
 * Provides a ConstraintLayout widget that shows a grid of photos and videos, a slide-in folder
 * list, header buttons for selecting, deleting and confirming items, and full-width native ad
 * placeholders between rows. A host calls setup, which resets state, styles the header and checks
 * the storage read permission. Once permission is granted, onPermissionGranted loads items from
 * MediaStore, one or more directory paths, drawable ids or assets into listOfPhotos and
 * listOfPhotoFolders; setAdapter then builds the grid and selectMode sets up the header. mData is
 * the list the grid shows: it is refilled from listOfPhotos on every folder change or delete, and
 * setData then inserts ad placeholders at positions kept in nativePositions. The host must forward
 * permission results to onRequestPermissionsResult, may pass ads through setNative, and receives
 * selections and denials through the CustomGallery interface.
 */
package com.example.gallerylibrary.views

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import android.content.ContentUris
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gallerylibrary.R
import com.example.gallerylibrary.adapter.AdapterWithNativeGallery
import com.example.gallerylibrary.adapter.PhotoAdapterGallery
import com.example.gallerylibrary.adapter.PhotoFolderAdapter
import com.example.gallerylibrary.helpers.Constants
import com.example.gallerylibrary.helpers.GalleryConfig
import com.example.gallerylibrary.helpers.HelperManager
import com.example.gallerylibrary.helpers.HelperManager.Companion.isCrazyTesterClickDetected
import com.example.gallerylibrary.helpers.HelperManager.Companion.startTranslateAnimation
import com.example.gallerylibrary.model.GallerySetup
import com.example.gallerylibrary.model.GalleryStyle
import com.example.gallerylibrary.model.NativeAdSettings
import com.example.gallerylibrary.model.Photo
import com.example.gallerylibrary.model.PhotoFolder
import java.io.File
import java.net.URLConnection
import me.grantland.widget.AutofitTextView

class CustomGalleryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Set only in setup. An Activity that implements CustomGallery takes precedence over the
     * customGallery argument, and the field stays null when neither applies, so every callback is
     * made with ?.
     */
    private var listener: CustomGallery? = null
    /**
     * Passed to PhotoAdapterGallery. The drawable and asset loaders switch it to their own type,
     * and they run before setAdapter reads it.
     */
    private var galleryType: Int = Constants.GALLERY_REGULAR
    /**
     * Holds the size of the last list given to setNative.
     */
    private var numberOfAds = 0
    /**
     * Ascending positions in mData that hold ad placeholders. setData rebuilds it, removeNativeAds
     * empties it, and both setData and setNative hand it to the adapter.
     */
    private var nativePositions = ArrayList<Int>()

    /**
     * The last dialog shown, kept so that onActivityPaused can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * These lateinit fields are assigned in setup. Any method that reads them earlier throws
     * UninitializedPropertyAccessException, so setup must be the first call.
     */
    private lateinit var galleryStyle: GalleryStyle
    private lateinit var gallerySetup: GallerySetup
    private lateinit var nativeAdSettings: NativeAdSettings

    /**
     * Every item loaded from the configured source, unfiltered and without ads. Deletes remove
     * items from here, and mData is always rebuilt from this list.
     */
    private val listOfPhotos = ArrayList<Photo>()
    /**
     * Folders found while loading. When the list is not empty, setAdapter inserts an "all" entry
     * with id -1 at index 0.
     */
    private val listOfPhotoFolders = ArrayList<PhotoFolder>()
    /**
     * What the grid shows: the Photo items of the current folder with NativeAdItem placeholders
     * mixed in. This list object is passed to the adapter and to setNewData, and it is cleared and
     * refilled in place rather than reassigned.
     */
    private var mData: ArrayList<Any> = ArrayList()

    init {
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls in this class resolve against them.
        LayoutInflater.from(context).inflate(R.layout.custom_gallery_layout_lib, this, true)
    }

    fun setup(
        activity: Activity,
        gallerySetup: GallerySetup,
        galleryStyle: GalleryStyle,
        nativeAdSettings: NativeAdSettings,
        customGallery: CustomGallery? = null
    ) {
        // Clearing first means a second call to setup reloads the data instead of appending
        // duplicates.
        listOfPhotoFolders.clear()
        listOfPhotos.clear()
        mData.clear()
        if (activity is CustomGallery) {
            setListener(activity)
        } else if (customGallery != null) setListener(customGallery)

        this.gallerySetup = gallerySetup
        this.galleryStyle = galleryStyle
        this.nativeAdSettings = nativeAdSettings

        // The header controls start hidden; after loading, selectMode shows the ones the
        // configured mode needs.
        setGalleryColors()
        hideButtonsOnHeader()
        // Loading starts here: either at once, or later after the permission request returns
        // through onRequestPermissionsResult.
        checkPermission(activity)
    }

    /**
     * Applies the GalleryStyle colours to the header, the grid and the folder list, and applies
     * its typeface to the folder-name title.
     */
    private fun setGalleryColors() {
        findViewById<ConstraintLayout>(R.id.clHeader)
            .setBackgroundColor(galleryStyle.colorGalleryHeader)
        findViewById<RecyclerView>(R.id.rvGallery)
            .setBackgroundColor(galleryStyle.colorGalleryBackground)
        findViewById<RecyclerView>(R.id.rvGalleryFolders)
            .setBackgroundColor(galleryStyle.colorGalleryFoldersBackground)
        findViewById<AutofitTextView>(R.id.tvSelectedFolderName)
            .typeface = galleryStyle.typeface
    }

    /**
     * Called only after permission is granted, so the header buttons do nothing before items are
     * loaded.
     */
    private fun setButtonClickListener() {
        findViewById<ImageView>(R.id.btnMenuGalleryFolders).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnSelectPhotos).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnBtnDeselectAllPhotos).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnDeletePhotos).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnSelectAllPhotos).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clRightEmptyHolderOfGalleryFolder)
            .setOnClickListener(this)
    }

    private fun setListener(listener: CustomGallery) {
        this.listener = listener
    }

    /**
     * Must run after a loader has filled listOfPhotos and listOfPhotoFolders. It fills mData,
     * attaches the grid, and attaches the folder list when folders exist.
     */
    private fun setAdapter(activity: Activity) {

        // Cell width in pixels. For example, a 1080 px wide screen with spanSize 3 gives 360;
        // integer division drops any remainder.
        val size = HelperManager.getScreenWidth(activity) / gallerySetup.spanSize

        // mData is empty here because setup cleared it, so the grid starts with every item;
        // setData then inserts the ad placeholders.
        mData.addAll(listOfPhotos)
        setData()

        val manager = GridLayoutManager(context, gallerySetup.spanSize)
        // An ad placeholder spans all columns so that it fills a whole row, while each photo takes
        // one column. The lookup reads mData each time it is asked, so it stays correct after
        // folder changes refill the list.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (mData[position]) {
                    is AdapterWithNativeGallery.NativeAdItem -> gallerySetup.spanSize
                    else -> 1
                }
            }
        }
        findViewById<RecyclerView>(R.id.rvGallery).layoutManager = manager

        val photoAdapter = PhotoAdapterGallery(
            activity,
            listOfPhotos,
            size,
            galleryType,
            listener,
            gallerySetup.maxSelectedItems,
            mData,
            nativeAdSettings
        )
        findViewById<RecyclerView>(R.id.rvGallery).adapter = photoAdapter

        // The "all" entry goes first so it is the default choice, and its id -1 is what
        // onFolderClick treats as "show everything". Its label follows the load type.
        if (listOfPhotoFolders.isEmpty().not()) {
            when (gallerySetup.galleryGetMethodType) {
                GalleryConfig.GALLERY_GET_PHOTOS -> {
                    listOfPhotoFolders.add(
                        0,
                        PhotoFolder(-1, context.resources.getString(R.string.txtAllPhotos))
                    )
                    findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text =
                        context.resources.getString(R.string.txtAllPhotos)
                }
                GalleryConfig.GALLERY_GET_VIDEOS -> {
                    listOfPhotoFolders.add(
                        0,
                        PhotoFolder(-1, context.resources.getString(R.string.txtAllVideos))
                    )
                    findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text =
                        context.resources.getString(R.string.txtAllVideos)
                }
                GalleryConfig.GALLERY_GET_PHOTOS_AND_VIDEOS -> {
                    listOfPhotoFolders.add(
                        0,
                        PhotoFolder(
                            -1,
                            context.resources.getString(R.string.txtAllPhotosAndVideos)
                        )
                    )
                    findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text =
                        context.resources.getString(R.string.txtAllPhotosAndVideos)
                }
                else -> {
                    // Any other load type, such as the directory path sources, gets the generic
                    // label.
                    listOfPhotoFolders.add(
                        0,
                        PhotoFolder(-1, context.resources.getString(R.string.txtAll))
                    )
                    findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text =
                        context.resources.getString(R.string.txtAll)
                }
            }
            findViewById<RecyclerView>(R.id.rvGalleryFolders).layoutManager =
                LinearLayoutManager(context)
            val adapter = PhotoFolderAdapter(listOfPhotoFolders, this, galleryStyle)
            findViewById<RecyclerView>(R.id.rvGalleryFolders).adapter = adapter
        } else {
            // With no folders there is nothing to choose, so the folder button is hidden and the
            // title is left empty.
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = GONE
            findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text =
                ""
        }
    }

    /**
     * Runs once read permission is held. It wires the buttons, loads items for the configured
     * type, builds the adapters and applies the non-selecting header state. A load type that
     * matches no branch loads nothing and leaves an empty grid.
     */
    private fun onPermissionGranted(activity: Activity) {
        setButtonClickListener()

        when (gallerySetup.galleryGetMethodType) {
            GalleryConfig.GALLERY_GET_PHOTOS -> getPhotos(gallerySetup.listOfMimeTypes)
            GalleryConfig.GALLERY_GET_VIDEOS -> getVideos(gallerySetup.listOfMimeTypes)
            GalleryConfig.GALLERY_GET_PHOTOS_AND_VIDEOS -> getPhotosAndVideos(gallerySetup.listOfMimeTypes)
            GalleryConfig.GALLERY_GET_PHOTOS_AND_VIDEOS_FROM_PATH -> getPhotosAndVideosByDirectoryPath(gallerySetup.path, gallerySetup.listOfExtension)
            GalleryConfig.GALLERY_GET_PHOTOS_AND_VIDEOS_FROM_PATHS -> getPhotosAndVideosByDirectoryPaths(gallerySetup.listOfCustomPaths, gallerySetup.listOfExtension)
            GalleryConfig.GALLERY_GET_PHOTOS_AND_VIDEOS_FROM_DRAWABLE -> getPhotosFromDrawable(gallerySetup.listOfDrawableIds)
            GalleryConfig.GALLERY_GET_PHOTOS_AND_VIDEOS_FROM_ASSETS -> getPhotosFromAssets(gallerySetup.path, gallerySetup.prefixName, gallerySetup.listOfExtension)
        }

        // The order matters: the loaders fill the lists and may change galleryType and
        // isDeleteEnabled, and setAdapter and selectMode then read those values.
        setAdapter(activity)
        selectMode(false)
    }

    /**
     * Queries the MediaStore Files table for images, newest first. It adds one Photo per row and
     * records each distinct bucket as a folder.
     */
    private fun getPhotos(listOfMimeType: ArrayList<String>) {
        val uri = MediaStore.Files.getContentUri(Constants.EXTERNAL_VOLUME_NAME)

        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )
        // Adds one MIME_TYPE placeholder per requested type, joined by "or". For ["image/jpeg",
        // "image/png"] this gives two placeholders, which the selection args below fill one for
        // one.
        var selection = ""
        if (listOfMimeType.isNotEmpty())
            for (i in listOfMimeType) {
                selection += if (selection.isEmpty()) "${MediaStore.Images.Media.MIME_TYPE} =?" else "or ${MediaStore.Images.Media.MIME_TYPE} =?"
            }

        // The image media-type test is ANDed with the bracketed MIME alternatives, so only image
        // rows of the listed types come back. An empty list leaves just the image test.
        selection =
            if (selection.isEmpty())
                "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}"
            else "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} and ($selection)"

        // An empty MIME list produces an empty args array, which matches a selection with no
        // placeholders.
        val cursor = context.contentResolver.query(
            uri,
            projection,
            selection,
            listOfMimeType.toTypedArray(),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )

        // A null cursor means no rows are added.
        cursor?.let {
            val dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            val idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
            val mimeTypeColumn = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
            val folderIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
            val folderNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            while (cursor.moveToNext()) {
                // Each Photo gets the row id, the data path, the bucket id and name, the MIME
                // type, and a content Uri built from the id against the images collection.
                listOfPhotos.add(
                    Photo(
                        cursor.getLong(idColumn),
                        cursor.getString(dataColumn),
                        cursor.getLong(folderIdColumn),
                        cursor.getString(folderNameColumn),
                        cursor.getString(mimeTypeColumn),
                        ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(idColumn)
                        )
                    )
                )

                // A folder is added only when contains finds no equal PhotoFolder already listed.
                // Because rows come newest first, each bucket appears once, in the order of its
                // newest item.
                val photoFolder =
                    PhotoFolder(cursor.getLong(folderIdColumn), cursor.getString(folderNameColumn))
                if (listOfPhotoFolders.contains(photoFolder).not()) {
                    listOfPhotoFolders.add(photoFolder)
                }
            }
            cursor.close()
        }
    }

    /**
     * Follows the same flow as getPhotos, but builds each Uri against the video collection.
     */
    private fun getVideos(listOfMimeType: ArrayList<String>) {
        val uri = MediaStore.Files.getContentUri(Constants.EXTERNAL_VOLUME_NAME)

        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )
        // When MIME types are given, the selection consists only of the MIME alternatives, with no
        // media-type test. Otherwise it is the video media-type test alone.
        val selection =
            if (listOfMimeType.isNotEmpty()) {
                var mimeTypeSelection = ""
                for (i in listOfMimeType) {
                    mimeTypeSelection += if (mimeTypeSelection.isEmpty()) "${MediaStore.Images.Media.MIME_TYPE} =?" else "or ${MediaStore.Images.Media.MIME_TYPE} =?"
                }
                mimeTypeSelection
            } else {
                "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
            }

        val cursor = context.contentResolver.query(
            uri,
            projection,
            selection,
            listOfMimeType.toTypedArray(),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )

        cursor?.let {
            val dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            val idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
            val mimeTypeColumn = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
            val folderIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
            val folderNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            while (cursor.moveToNext()) {
                listOfPhotos.add(
                    Photo(
                        cursor.getLong(idColumn),
                        cursor.getString(dataColumn),
                        cursor.getLong(folderIdColumn),
                        cursor.getString(folderNameColumn),
                        cursor.getString(mimeTypeColumn),
                        ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(idColumn)
                        )
                    )
                )

                val photoFolder =
                    PhotoFolder(cursor.getLong(folderIdColumn), cursor.getString(folderNameColumn))
                if (listOfPhotoFolders.contains(photoFolder).not()) {
                    listOfPhotoFolders.add(photoFolder)
                }
            }
            cursor.close()
        }
    }

    /**
     * Loads images and videos together. Each row's MEDIA_TYPE decides whether its Uri is built on
     * the video collection or the images collection.
     */
    private fun getPhotosAndVideos(listOfMimeType: ArrayList<String>) {
        val uri = MediaStore.Files.getContentUri(Constants.EXTERNAL_VOLUME_NAME)

        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE
        )
        // When MIME types are given, only they filter the rows. Otherwise the image and video
        // media types are ORed.
        val selection = if (listOfMimeType.isNotEmpty()) {
            var mimeTypeSelection = ""
            for (i in listOfMimeType) {
                mimeTypeSelection += if (mimeTypeSelection.isEmpty()) "${MediaStore.Images.Media.MIME_TYPE} =?" else "or ${MediaStore.Images.Media.MIME_TYPE} =?"
            }
            mimeTypeSelection
        } else {
            "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} or ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
        }

        val cursor = context.contentResolver.query(
            uri,
            projection,
            selection,
            listOfMimeType.toTypedArray(),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )

        cursor?.let {
            val dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            val idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
            val mimeTypeColumn = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
            val folderIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
            val folderNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            // Read for each row to choose the Uri collection below.
            val mediaTypeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)

            while (cursor.moveToNext()) {
                listOfPhotos.add(
                    Photo(
                        cursor.getLong(idColumn),
                        cursor.getString(dataColumn),
                        cursor.getLong(folderIdColumn),
                        cursor.getString(folderNameColumn),
                        cursor.getString(mimeTypeColumn),
                        ContentUris.withAppendedId(
                            if (cursor.getInt(mediaTypeColumn) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(idColumn)
                        )
                    )
                )

                val photoFolder =
                    PhotoFolder(cursor.getLong(folderIdColumn), cursor.getString(folderNameColumn))
                if (listOfPhotoFolders.contains(photoFolder).not()) {
                    listOfPhotoFolders.add(photoFolder)
                }
            }
            cursor.close()
        }
    }

    /**
     * Walks a directory tree recursively and adds each file whose name ends in one of the
     * extensions. Each directory with at least one match becomes one folder, named after the
     * directory.
     */
    private fun getPhotosAndVideosByDirectoryPath(directoryPath: String, listOfExtension: ArrayList<String>) {
        // The candidate id for this directory is one past the current folder count. For example,
        // with two folders listed it is 3. The first matching file adds folder 3; after that size
        // + 1 is 4, so the test in the loop fails and the folder is added only once.
        var folderId = listOfPhotoFolders.size + 1L

        // listFiles returns null when the path is not a readable directory; in that case the
        // method logs and adds nothing.
        val dirList = File(directoryPath).listFiles()
        if (dirList == null) {
            Log.e("GalleryWithNative", "Incorrect custom path")
            return
        }

        // sortedWith is stable, so the second sort keeps the first sort's order among entries it
        // ranks as equal.
        val sortedFiles = dirList
            .sortedWith(NewestFirstComparator())
            .sortedWith(DirectoriesLastComparator())

        sortedFiles.forEach { file ->
            if (file.isDirectory) {
                // A subdirectory takes its own id from the folder count at the moment of this
                // call.
                getPhotosAndVideosByDirectoryPath(file.path, listOfExtension)
            } else {
                // The break stops at the first matching extension, so each file is added once.
                // Matching is a case-sensitive suffix test on the file name.
                for (extension in listOfExtension) {
                    if (file.name.endsWith(extension)) {
                        if (folderId == listOfPhotoFolders.size + 1L) {
                            listOfPhotoFolders.add(PhotoFolder(
                                folderId,
                                File(directoryPath).name
                            ))
                        }
                        // Guessed from the file name; the result is null when the extension is
                        // unknown.
                        val mimeType =
                            URLConnection.guessContentTypeFromName(file.path)
                        // Path-based items use id -1 and a file Uri instead of a MediaStore
                        // content Uri.
                        listOfPhotos.add(
                            Photo(
                                -1,
                                file.path,
                                folderId,
                                File(directoryPath).name,
                                mimeType,
                                Uri.fromFile(file)
                            )
                        )
                        break
                    }
                }
            }
        }
    }

    /**
     * Works like the single-path loader but takes a list of directories and does not descend into
     * subdirectories. Each listed directory with a match becomes its own folder.
     */
    private fun getPhotosAndVideosByDirectoryPaths(directoryPaths: ArrayList<String>, listOfExtension: ArrayList<String>) {
        directoryPaths.forEach {
            // Computed separately for each directory, so no two directories share an id.
            var folderId = listOfPhotoFolders.size + 1L

            val dirList = File(it).listFiles()
            if (dirList == null) {
                Log.e("GalleryWithNative", "Incorrect custom path -> $it")
                // Skips a bad path and moves on to the next one instead of ending the whole load.
                return@forEach
            }

            val sortedFiles = dirList.sortedWith(NewestFirstComparator())

            sortedFiles.forEach { file ->
                if (file.isDirectory.not()) {
                    for (extension in listOfExtension) {
                        if (file.name.endsWith(extension)) {
                            if (folderId == listOfPhotoFolders.size + 1L) {
                                listOfPhotoFolders.add(PhotoFolder(
                                    folderId,
                                    File(it).name
                                ))
                            }
                            val mimeType =
                                URLConnection.guessContentTypeFromName(file.path)
                            listOfPhotos.add(
                                Photo(
                                    -1,
                                    file.path,
                                    folderId,
                                    File(it).name,
                                    mimeType,
                                    Uri.fromFile(file)
                                )
                            )
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Each drawable id becomes a Photo whose id is the resource id and whose path is the resource
     * entry name. No folders are created, so the folder menu stays hidden. getResourceEntryName
     * throws if an id is not a resource.
     */
    private fun getPhotosFromDrawable(listOfDrawableIds: ArrayList<Int>) {
        listOfDrawableIds.forEach {
            val name = context.resources.getResourceEntryName(it)
            listOfPhotos.add(Photo(it.toLong(), name, -1L, "", "", null))
        }
        // isDeleteEnabled is cleared on the shared GallerySetup, and the delete button is hidden
        // for drawable items.
        galleryType = Constants.GALLERY_DRAWABLE
        gallerySetup.isDeleteEnabled = false
        findViewById<ImageView>(R.id.btnDeletePhotos).visibility =
            GONE
    }

    /**
     * Recursively lists an asset directory and adds each entry that starts with prefixName and
     * ends with one of the extensions. The default empty path lists the asset root.
     */
    private fun getPhotosFromAssets(path: String = "", prefixName: String = "", listOfExtension: ArrayList<String>) {
        val dirList: Array<String>? = context.assets.list(path)
        dirList?.forEach {
            // For example, path "pics" and entry "img1.png" give "pics/img1.png"; at the root, the
            // entry name is used on its own.
            val filePath = if (path.isEmpty()) it else "$path/$it"
            var isPhotoDetected = false

            if (it.startsWith(prefixName)) {
                for (extension in listOfExtension) {
                    if (it.endsWith(extension)) {
                        // The stored path is the assets prefix constant followed by the asset
                        // path. These items carry no id, folder, MIME type or Uri.
                        listOfPhotos.add(
                            Photo(
                                -1,
                                "${Constants.ASSETS_START_PATH}$filePath",
                                -1L,
                                "",
                                "",
                                null
                            )
                        )
                        isPhotoDetected = true
                        break
                    }
                }
            }

            // Entries that are not matching photos are treated as sub-folders
            if (isPhotoDetected.not())
                // Entries that do not match are listed again as directories; for a plain file the
                // listing returns no entries, so the call adds nothing.
                getPhotosFromAssets(filePath, prefixName, listOfExtension)
        }
        // This runs at the end of every recursive call as well as the outer one, and each time it
        // sets the same values.
        galleryType = Constants.GALLERY_ASSETS
        gallerySetup.isDeleteEnabled = false
        findViewById<ImageView>(R.id.btnDeletePhotos).visibility =
            GONE
    }

    /**
     * Public, so the host can retry. When read permission is already held, it requests write
     * permission without waiting for the answer and loads at once. Otherwise it shows the
     * explanation dialog or asks the system, and loading resumes in onRequestPermissionsResult.
     */
    fun checkPermission(activity: Activity){
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                showPermissionExplanationDialog(activity)
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    Constants.READ_EXTERNAL_STORAGE_REQ
                )
            }
        } else {
            checkWritePermission(activity)
            onPermissionGranted(activity)
        }
    }

    /**
     * The host must forward its permission callback here. A granted read request loads the
     * gallery. A denied one shows either the explanation dialog again or, when the system will no
     * longer show its prompt, a dialog that points to the app settings.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        grantResults: IntArray, activity: Activity
    ) {
        when (requestCode) {
            Constants.READ_EXTERNAL_STORAGE_REQ -> {
                // An empty grantResults array, which occurs when the request is interrupted,
                // counts as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkWritePermission(activity)
                    onPermissionGranted(activity)
                } else {
                    // If shouldShowRequestPermissionRationale is false right after a denial, the
                    // system prompt will not appear again, so only the app settings can grant the
                    // permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ).not()
                    ) {
                        val builder =
                            AlertDialog.Builder(activity, R.style.CustomDialogTheme)
                        builder.setTitle(resources.getString(R.string.permission_denied))
                        builder.setMessage(resources.getString(R.string.permission_read_external_storage_denied))
                        builder.setPositiveButton(
                            resources.getString(R.string.goToSettings),
                            OpenAppSettingsClickListener(activity)
                        )

                        builder.setNegativeButton(context.getText(R.string.no)) { _: DialogInterface?, _: Int ->
                            listener?.onPermissionDenied()
                        }
                        // The dialog cannot be cancelled, so the user must pick one of the two
                        // buttons.
                        builder.setCancelable(false)
                        dialog = builder.show()
                    } else {
                        showPermissionExplanationDialog(activity)
                    }
                }
                return
            }
            Constants.WRITE_EXTERNAL_STORAGE_REQ -> if (grantResults.isNotEmpty()) {
                val result = grantResults[0]
            }
            else -> {
            }
        }
    }

    /**
     * The dialog cannot be cancelled. Yes is handled by RequestReadPermissionClickListener, and No
     * reports onPermissionDenied to the listener.
     */
    private fun showPermissionExplanationDialog(activity: Activity) {
        val builder =
            AlertDialog.Builder(activity, R.style.CustomDialogTheme)
        builder.setTitle(resources.getString(R.string.permission_denied))
        builder.setMessage(resources.getString(R.string.permission_read_external_storage))
        builder.setPositiveButton(
            resources.getString(R.string.yes),
            RequestReadPermissionClickListener(activity)
        )
        builder.setNegativeButton(resources.getString(R.string.no)) { _: DialogInterface?, _: Int ->
            listener?.onPermissionDenied()
        }
        builder.setCancelable(false)
        dialog = builder.show()
    }

    /**
     * Requests write permission only when it is missing. The result arrives under
     * WRITE_EXTERNAL_STORAGE_REQ and does not hold up loading.
     */
    private fun checkWritePermission(activity: Activity) {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Constants.WRITE_EXTERNAL_STORAGE_REQ
            )
        }
    }

    /**
     * Casts the grid adapter to PhotoAdapterGallery; the cast throws if no such adapter is
     * attached.
     */
    private fun getSelectedPaths() = findViewById<RecyclerView>(R.id.rvGallery).let {
        (it.adapter as PhotoAdapterGallery).getSelectedPaths()
    }

    /**
     * Rebuilds mData for the chosen folder. Id -1 restores every item; any other id keeps only
     * items whose folderId matches, so folder 3 keeps just the items loaded from that bucket or
     * directory. setData then re-inserts ads for the new size, the adapter receives the list, and
     * the folder panel closes if it is open.
     */
    fun onFolderClick(photoFolder: PhotoFolder) {
        val folderId = photoFolder.id
        if (photoFolder.id == -1L) {
            mData.clear()
            mData.addAll(listOfPhotos)
            setData()
            findViewById<RecyclerView>(R.id.rvGallery).let {
                (it.adapter as PhotoAdapterGallery).setNewData(mData)
            }
        } else {
            mData.clear()
            mData.addAll(listOfPhotos.filter { it.folderId == folderId })
            setData()
            findViewById<RecyclerView>(R.id.rvGallery).let {
                (it.adapter as PhotoAdapterGallery).setNewData(mData)
            }
        }
        if (findViewById<RecyclerView>(R.id.rvGalleryFolders).visibility == VISIBLE) {
            onClickMenuGalleryBtn()
        }
    }

    /**
     * Each guarded button ignores the click when isCrazyTesterClickDetected returns true. The
     * empty area to the right of the folder panel has no guard and only toggles the panel.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSelectPhotos -> {
                if (isCrazyTesterClickDetected()) return
                // A visible select button switches combo mode into selecting.
                if (findViewById<ImageView>(R.id.btnSelectPhotos).visibility == VISIBLE) {
                    selectMode(true)
                } else {
                    selectMode(false)
                }
            }

            R.id.btnConfirmSelectedPhotos -> {
                if (isCrazyTesterClickDetected()) return
                // An empty selection shows a toast instead of calling the listener.
                if (getSelectedPaths().isEmpty().not()) {
                    listener?.onSelectedPhotos(getSelectedPaths())
                } else {
                    Toast.makeText(
                        context,
                        resources.getString(R.string.txtSelectSomePhotos),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            R.id.btnSelectAllPhotos -> {
                if (isCrazyTesterClickDetected()) return
                findViewById<RecyclerView>(R.id.rvGallery)?.adapter.let {
                    (it as PhotoAdapterGallery).selectAllPhotos()
                }
            }

            R.id.btnDeletePhotos -> {
                if (isCrazyTesterClickDetected()) return
                onClickDeletePhotoBtn()
            }

            // Deselect-all has two roles: with items selected it clears them, and with none
            // selected it leaves selecting through selectMode(false).
            R.id.btnBtnDeselectAllPhotos -> {
                if (isCrazyTesterClickDetected()) return
                findViewById<RecyclerView>(R.id.rvGallery)?.adapter.let {
                    if ((it as PhotoAdapterGallery).isSomePhotosSelected()) {
                        findViewById<RecyclerView>(R.id.rvGallery)?.adapter.let { galleryAdapter ->
                            (galleryAdapter as PhotoAdapterGallery).deselectAllPhotos()
                        }
                    } else {
                        selectMode(false)
                    }
                }
            }

            R.id.btnMenuGalleryFolders -> {
                if (isCrazyTesterClickDetected()) return
                onClickMenuGalleryBtn()
            }

            R.id.clRightEmptyHolderOfGalleryFolder -> {
                onClickMenuGalleryBtn()
            }
        }
    }

    /**
     * Asks for confirmation, then deletes the selected items from disk and MediaStore and
     * refreshes the grid; with nothing selected it shows a toast instead. The message is singular
     * when exactly one item is selected.
     */
    private fun onClickDeletePhotoBtn() {
        if ((findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).isSomePhotosSelected()) {
            val builder =
                AlertDialog.Builder(context, R.style.CustomDialogTheme)

            if ((findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).numberOfSelectedPhotos() == 1) {
                builder.setMessage(resources.getString(R.string.txtDeleteSelectedFile))
            } else {
                builder.setMessage(resources.getString(R.string.txtDeleteSelectedFiles))
            }
            builder.setPositiveButton(resources.getString(R.string.txtDelete)) { _, _ ->
                val listOfPaths = ArrayList<String>()
                // The adapter's selected indexes are sorted in descending order and used as
                // positions in listOfPhotos, first to collect the paths and then to pick the Photo
                // objects to remove. Paths are gathered before the removal because removal changes
                // the positions.
                listOfPaths.addAll(
                    (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).getSelectedItemsIndexes().sortedDescending()
                        .map { listOfPhotos[it.toInt()].path })

                listOfPhotos.removeAll(
                    (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).getSelectedItemsIndexes().sortedDescending()
                        .map { listOfPhotos[it.toInt()] })

                deleteFile(listOfPaths)

                // When folders exist, the current folder is reapplied through onFolderClick, which
                // rebuilds mData and the ads. Otherwise mData is rebuilt from every item here.
                if (listOfPhotoFolders.isNotEmpty()) {
                    onFolderClick(
                        (findViewById<RecyclerView>(R.id.rvGalleryFolders).adapter as PhotoFolderAdapter).getSelectedFolder()
                    )
                    (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).deselectAllPhotos()
                } else {
                    mData.clear()
                    mData.addAll(listOfPhotos)
                    setData()
                    (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).apply {
                        deselectAllPhotos()
                        setNewData(mData)
                    }
                }
            }
            builder.setNegativeButton(
                context.getText(R.string.cancel),
                CancelDeleteClickListener
            )

            dialog = builder.show()
        } else {
            Toast.makeText(
                context,
                resources.getString(R.string.txtSelectSomePhotos),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Toggles the folder panel with a 300 ms slide across its own width. Closing slides it left by
     * its width and hides it when the animation ends; opening slides it in from that offset and
     * shows it at the end. The header title is refreshed from the folder adapter first.
     */
    private fun onClickMenuGalleryBtn() {
        findViewById<AutofitTextView>(R.id.tvSelectedFolderName).text =
            (findViewById<RecyclerView>(R.id.rvGalleryFolders).adapter as PhotoFolderAdapter).getSelectedFolderName()

        if (findViewById<RecyclerView>(R.id.rvGalleryFolders).visibility == VISIBLE) {
            startTranslateAnimation(
                findViewById<RecyclerView>(R.id.rvGalleryFolders),
                300L,
                0f,
                -findViewById<RecyclerView>(R.id.rvGalleryFolders).width.toFloat(),
                0f,
                0f
            ) { findViewById<RecyclerView>(R.id.rvGalleryFolders)?.visibility = INVISIBLE }
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).setImageResource(R.drawable.folder_off)
            // The empty area beside the panel is shown only while the panel is open, so tapping it
            // closes the panel.
            findViewById<ConstraintLayout>(R.id.clRightEmptyHolderOfGalleryFolder).visibility =
                GONE
            // In multi-select mode the header actions are disabled while the panel is open and
            // enabled again when it closes.
            if (gallerySetup.gallerySelectMode == GalleryConfig.GALLERY_MULTI_SELECT_MODE) {
                findViewById<ImageView>(R.id.btnDeletePhotos).isEnabled = true
                findViewById<ImageView>(R.id.btnSelectAllPhotos).isEnabled = true
                findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).isEnabled = true
            }
        } else {
            startTranslateAnimation(
                findViewById<RecyclerView>(R.id.rvGalleryFolders),
                300L,
                -findViewById<RecyclerView>(R.id.rvGalleryFolders).width.toFloat(),
                0f,
                0f,
                0f
            ) { findViewById<RecyclerView>(R.id.rvGalleryFolders)?.visibility = VISIBLE }
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).setImageResource(R.drawable.folder_on)
            findViewById<ConstraintLayout>(R.id.clRightEmptyHolderOfGalleryFolder).visibility =
                VISIBLE
            if (gallerySetup.gallerySelectMode == GalleryConfig.GALLERY_MULTI_SELECT_MODE) {
                findViewById<ImageView>(R.id.btnDeletePhotos).isEnabled = false
                findViewById<ImageView>(R.id.btnSelectAllPhotos).isEnabled = false
                findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).isEnabled = false
            }
        }
    }

    /**
     * Hides every header control and leaves the folder list INVISIBLE. Used before loading and
     * whenever there are no items.
     */
    private fun hideButtonsOnHeader() {
        findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = GONE
        findViewById<ImageView>(R.id.btnSelectPhotos).visibility = GONE
        findViewById<AutofitTextView>(R.id.tvSelectedFolderName).visibility =
            GONE
        findViewById<RecyclerView>(R.id.rvGalleryFolders).visibility = INVISIBLE
        findViewById<ConstraintLayout>(R.id.clRightEmptyHolderOfGalleryFolder).visibility =
            GONE

        findViewById<ImageView>(R.id.btnBtnDeselectAllPhotos).visibility = GONE
        findViewById<ImageView>(R.id.btnDeletePhotos).visibility = GONE
        findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = GONE
        findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).visibility = GONE
    }

    /**
     * Applies the header and adapter state for the configured mode; the flag matters only in combo
     * mode. The mode setup runs first so that the delete and empty checks after it can override
     * it.
     */
    private fun selectMode(isSelectModeChecked: Boolean) {
        when {
            gallerySetup.gallerySelectMode == GalleryConfig.GALLERY_COMBO_SELECT_MODE -> {
                setComboSelectMode(isSelectModeChecked)
            }
            gallerySetup.gallerySelectMode == GalleryConfig.GALLERY_MULTI_SELECT_MODE -> {
                setMultiSelectMode()
            }
        }

        if (gallerySetup.gallerySelectMode == GalleryConfig.GALLERY_SINGLE_SELECT_MODE) {
            setSingleSelectMode()
        }

        if (gallerySetup.isDeleteEnabled.not())
            findViewById<ImageView>(R.id.btnDeletePhotos).visibility = GONE

        // With nothing loaded, every header control is hidden whatever the mode.
        if (listOfPhotos.isEmpty()) {
            hideButtonsOnHeader()
        }
    }

    /**
     * Combo mode switches between browsing, which shows the folder button, title and select
     * button, and selecting, which shows deselect, delete, select-all and confirm.
     */
    private fun setComboSelectMode(isSelectModeChecked: Boolean) {
        if (isSelectModeChecked) {
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = GONE
            findViewById<ImageView>(R.id.btnSelectPhotos).visibility = GONE
            findViewById<AutofitTextView>(R.id.tvSelectedFolderName).visibility =
                GONE
            findViewById<RecyclerView>(R.id.rvGalleryFolders).visibility = INVISIBLE
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).setImageResource(R.drawable.folder_off)
            findViewById<ConstraintLayout>(R.id.clRightEmptyHolderOfGalleryFolder).visibility =
                GONE

            findViewById<ImageView>(R.id.btnBtnDeselectAllPhotos).visibility = VISIBLE
            findViewById<ImageView>(R.id.btnDeletePhotos).visibility = VISIBLE
            findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = VISIBLE
            findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).visibility = VISIBLE
            // With a selection limit, select-all is hidden and the guidelines move to close the
            // gap: the title ends at 70% of the width, delete starts at 70%, and the select-all
            // slot starts at 85%.
            if (gallerySetup.maxSelectedItems > 0) {
                findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility =
                    GONE
                findViewById<Guideline>(R.id.rightOfTvSelectedFolderNameGallery).setGuidelinePercent(
                    0.7f
                )
                findViewById<Guideline>(R.id.leftOfHeaderBtnDelete).setGuidelinePercent(
                    0.7f
                )
                findViewById<Guideline>(R.id.leftOfHeaderBtnSelectAll).setGuidelinePercent(
                    0.85f
                )
            }
            // The adapter call is skipped when no adapter is attached.
            if (findViewById<RecyclerView>(R.id.rvGallery)?.adapter != null) {
                (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setMultiSelect(
                    true
                )
            }
        } else {
            // The folder button appears only when folders were loaded.
            if (listOfPhotoFolders.size > 0)
                findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = VISIBLE
            findViewById<ImageView>(R.id.btnSelectPhotos).visibility = VISIBLE
            findViewById<AutofitTextView>(R.id.tvSelectedFolderName).visibility =
                VISIBLE

            findViewById<ImageView>(R.id.btnBtnDeselectAllPhotos).visibility = GONE
            findViewById<ImageView>(R.id.btnDeletePhotos).visibility = GONE
            findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = GONE
            findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).visibility = GONE
            if (findViewById<RecyclerView>(R.id.rvGallery).adapter != null) {
                (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setMultiSelect(
                    false
                )
            }
        }
    }

    /**
     * Single mode shows the folder menu and the title and turns multi-select off in the adapter.
     * The select and delete buttons end up hidden.
     */
    private fun setSingleSelectMode() {
        if (listOfPhotoFolders.size > 0)
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = VISIBLE
        findViewById<ImageView>(R.id.btnSelectPhotos).visibility = VISIBLE
        findViewById<AutofitTextView>(R.id.tvSelectedFolderName).visibility =
            VISIBLE
        if (findViewById<RecyclerView>(R.id.rvGallery).adapter != null) {
            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setMultiSelect(
                false
            )
        }
        findViewById<ImageView>(R.id.btnSelectPhotos).visibility = GONE
        findViewById<ImageView>(R.id.btnDeletePhotos).visibility = GONE
    }

    /**
     * Multi mode has no browse/select toggle, so delete, select-all and confirm are always shown.
     * The title's right guideline sits at 55% of the width when delete is enabled and at 70% when
     * it is not. A selection limit hides select-all and sets the 70%, 70%, 85% layout.
     */
    private fun setMultiSelectMode() {
        if (listOfPhotoFolders.size > 0)
            findViewById<ImageView>(R.id.btnMenuGalleryFolders).visibility = VISIBLE
        findViewById<AutofitTextView>(R.id.tvSelectedFolderName).visibility =
            VISIBLE

        findViewById<ImageView>(R.id.btnDeletePhotos).visibility = VISIBLE
        findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = VISIBLE
        findViewById<ImageView>(R.id.btnConfirmSelectedPhotos).visibility = VISIBLE

        if (gallerySetup.isDeleteEnabled)
            findViewById<Guideline>(R.id.rightOfTvSelectedFolderNameGallery).setGuidelinePercent(
                0.55f
            )
        else
            findViewById<Guideline>(R.id.rightOfTvSelectedFolderNameGallery).setGuidelinePercent(
                0.7f
            )

        if (gallerySetup.maxSelectedItems > 0) {
            findViewById<ImageView>(R.id.btnSelectAllPhotos).visibility = GONE
            findViewById<Guideline>(R.id.rightOfTvSelectedFolderNameGallery).setGuidelinePercent(
                0.7f
            )
            findViewById<Guideline>(R.id.leftOfHeaderBtnDelete).setGuidelinePercent(
                0.7f
            )
            findViewById<Guideline>(R.id.leftOfHeaderBtnSelectAll).setGuidelinePercent(
                0.85f
            )
        }

        if (findViewById<RecyclerView>(R.id.rvGallery).adapter != null) {
            (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setMultiSelect(
                true
            )
        }
    }

    /**
     * Deletes each path that exists. The matching MediaStore row is removed by its DATA path only
     * after File.delete succeeds; paths that are missing or fail to delete are skipped.
     */
    private fun deleteFile(listOfPaths: List<String>) {
        if (listOfPaths.isNotEmpty()) {
            listOfPaths.forEach { path ->
                val file = File(path)

                if (file.exists()) {
                    if (file.delete()) {
                        context.contentResolver.delete(
                            MediaStore.Files.getContentUri(Constants.EXTERNAL_VOLUME_NAME),
                            "${MediaStore.MediaColumns.DATA}=?",
                            arrayOf(file.path)
                        )

                        Log.d("CustomGalleryView", "File $path deleted")
                    }
                }
            }
        }
    }

    /**
     * Public single-item delete by index into listOfPhotos, with an optional confirmation dialog.
     * removeAt throws IndexOutOfBoundsException for an index outside the list. After removal the
     * grid is refreshed the same way as after a multi-delete.
     */
    fun deleteOnClick(indexOfElement: Int, showConfirmDialogForDelete: Boolean = false) {
        if (showConfirmDialogForDelete) {
            val builder =
                AlertDialog.Builder(context, R.style.CustomDialogTheme)

            builder.setMessage(resources.getString(R.string.txtDeleteSelectedFile))
            builder.setPositiveButton(resources.getString(R.string.txtDelete)) { _, _ ->
                deleteFile(arrayListOf(listOfPhotos[indexOfElement].path))

                listOfPhotos.removeAt(indexOfElement)

                if (listOfPhotoFolders.isNotEmpty()) {
                    onFolderClick((findViewById<RecyclerView>(R.id.rvGalleryFolders).adapter as PhotoFolderAdapter).getSelectedFolder())
                } else {
                    mData.clear()
                    mData.addAll(listOfPhotos)
                    setData()
                    (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setNewData(
                        mData
                    )
                }
            }
            builder.setNegativeButton(
                context.getText(R.string.cancel),
                CancelDeleteClickListener
            )

            dialog = builder.show()
        } else {
            deleteFile(arrayListOf(listOfPhotos[indexOfElement].path))

            listOfPhotos.removeAt(indexOfElement)

            if (listOfPhotoFolders.isNotEmpty()) {
                onFolderClick((findViewById<RecyclerView>(R.id.rvGalleryFolders).adapter as PhotoFolderAdapter).getSelectedFolder())
            } else {
                mData.clear()
                mData.addAll(listOfPhotos)
                setData()
                (findViewById<RecyclerView>(R.id.rvGallery).adapter as PhotoAdapterGallery).setNewData(
                    mData
                )
            }
        }
    }

    /**
     * Lets the host match the request code in its permission callback.
     */
    fun getReadPermissionCode() = Constants.READ_EXTERNAL_STORAGE_REQ

    /**
     * Dismisses the last dialog shown, if there is one.
     */
    fun onActivityPaused() {
        dialog?.dismiss()
    }

    /**
     * Hands the ads to the grid adapter together with the placeholder positions from the last
     * setData, then redraws. It does nothing before an adapter is attached, and the cast throws if
     * the adapter is not an AdapterWithNativeGallery.
     */
    fun setNative(nativeAds: List<Any>) {
        numberOfAds = nativeAds.size

        findViewById<RecyclerView>(R.id.rvGallery)?.adapter?.let {
            (it as AdapterWithNativeGallery).apply {
                setNativeAds(nativeAds)
                setNativePositions(nativePositions)
                notifyDataSetChanged()
            }
        }
    }

    // Computes the native ad positions and inserts placeholder items into mData at them
    private fun setData() {
        // Positions are recomputed from scratch for the current contents of mData.
        nativePositions.clear()

        // Each ad is preceded by k = nativeAfterXRows * spanSize items. The step adds one because
        // each inserted ad shifts the items after it. For example, 2 rows of 3 columns give k = 6
        // and a step of 7.
        val numberOfItemsToDropBeforeNativeAd =
            gallerySetup.nativeAfterXRows * gallerySetup.spanSize + 1
        // An upper bound on the number of ads: with 20 items and a step of 7, this is 20 / 7 + 1 =
        // 3 candidate spots.
        val nativeSpots =
            mData.size / numberOfItemsToDropBeforeNativeAd + 1

        for (i in 0 until nativeSpots) {
            val nativeViewPosition: Int = i * numberOfItemsToDropBeforeNativeAd
            // Keeps each position k + i * step that falls inside the list as it was before
            // insertion. In the example the candidates are 6, 13 and 20, and 20 is dropped because
            // it is not below 20.
            if (gallerySetup.nativeAfterXRows * gallerySetup.spanSize + nativeViewPosition < mData.size) {
                nativePositions.add(
                    gallerySetup.nativeAfterXRows * gallerySetup.spanSize + nativeViewPosition
                )
            }
        }

        // Inserting in ascending order works because the step already counts the earlier ads.
        // After the ad at 6, old item 12 moves to 13, so the ad at 13 lands after six more photos,
        // and the list grows to 22. A position that already holds a placeholder gets no second
        // one.
        for (i in 0 until nativePositions.size) {
            if (mData[nativePositions[i]] !is AdapterWithNativeGallery.NativeAdItem) {
                mData.add(nativePositions[i], AdapterWithNativeGallery.NativeAdItem())
            }
        }

        // Only the positions are sent here; callers pass the list itself to the adapter through
        // setNewData.
        findViewById<RecyclerView>(R.id.rvGallery)?.adapter?.let {
            (it as AdapterWithNativeGallery).setNativePositions(nativePositions)
        }
    }

    /**
     * Removes the placeholders from the highest position down, so each removal leaves the lower
     * positions valid, then redraws. Does nothing when no placeholders are placed.
     */
    fun removeNativeAds(){
        if (nativePositions.size > 0){
            for (i in nativePositions.size - 1 downTo 0 ){
                mData.removeAt(nativePositions[i])
            }
            nativePositions.clear()
            findViewById<RecyclerView>(R.id.rvGallery)?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Host callbacks: onSelectedPhotos receives the adapter's selected paths on confirm, and
     * onPermissionDenied fires from the No buttons of the permission dialogs. This view does not
     * call the two click callbacks itself; the listener is passed to PhotoAdapterGallery.
     */
    interface CustomGallery {
        fun onPhotoClick(path: String, indexOfElement: Int)
        fun onPhotoUriClick(uri: Uri?, indexOfElement: Int)
        fun onSelectedPhotos(selectedPhotosPaths: List<Any>)
        fun onPermissionDenied()
    }
}
