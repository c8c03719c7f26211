package com.lanvanex.gallery

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Plays the device's MediaStore ("media" authority): rows in an SQLite table, bytes of a real PNG. */
class FakeMediaStore(dir: File) : ContentProvider() {
    val db: SQLiteDatabase = SQLiteDatabase.create(null)
    /** A 200x100 PNG served for every uri. */
    val png = File(dir, "served.png").also {
        ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    init {
        db.execSQL("create table files(_id integer primary key, _data text, date_added integer, media_type integer, bucket_id integer, bucket_display_name text, mime_type text)")
    }

    /**
     * Adds a row and serves the PNG's bytes for its uri. (Through Robolectric's stream registry: a
     * ParcelFileDescriptor from openFile can't be closed on this JDK without --add-opens java.io.)
     */
    fun add(id: Long, data: String, added: Long, mediaType: Int, bucket: Long, folder: String, mime: String) {
        db.execSQL("insert into files values(?,?,?,?,?,?,?)", arrayOf<Any>(id, data, added, mediaType, bucket, folder, mime))
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)) { png.inputStream() }
    }

    override fun onCreate() = true
    /** Files as the table holds them; no thumbnails (Glide asks for them first). */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        if ("thumbnails" in uri.pathSegments) MatrixCursor(p) else db.query("files", p, s, a, null, null, o)
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = db.delete("files", s, a)
    override fun getType(uri: Uri) = "image/png"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /**
         * Registers a store holding, newest first: c.jpg (Camera), b.png (Shots), a gif (Camera, not a
         * JPEG/PNG), a video (Camera) and a.jpg (Camera); all files exist in [dir].
         */
        fun install(dir: File): FakeMediaStore = FakeMediaStore(dir).apply {
            fun f(name: String) = File(dir, name).apply { writeBytes(png.readBytes()) }.path
            add(1, f("a.jpg"), 100, 1, 10, "Camera", "image/jpeg")
            add(2, f("v.mp4"), 200, 3, 10, "Camera", "video/mp4")
            add(3, f("g.gif"), 300, 1, 10, "Camera", "image/gif")
            add(4, f("b.png"), 400, 1, 20, "Shots", "image/png")
            add(5, f("c.jpg"), 500, 1, 10, "Camera", "image/jpeg")
            attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = "media" })
            ShadowContentResolver.registerProviderInternal("media", this)
        }
    }
}

/**
 * Both click guards (the app's and the gallery's HelperManager) keep the last click time in a
 * static that outlives a test, while the clock starts again: reset so each test's first taps count.
 */
fun resetClickGuards() {
    listOf(com.lanvanex.helpers.HelperManager::class.java, com.example.gallerylibrary.helpers.HelperManager::class.java)
        .forEach { it.getDeclaredField("mLastClickTime").apply { isAccessible = true }.setLong(null, 0) }
}
