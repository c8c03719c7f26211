package com.lanvanex.gallery

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Plays the device's MediaStore ("media" authority): rows of files, their bytes a real PNG. Queries
 * and deletes evaluate the selection as SQL would (`column = value|?` terms, and, or, parentheses);
 * no SQLite here, as Robolectric's native SQLite has no Linux Arm build.
 */
class FakeMediaStore(dir: File) : ContentProvider() {
    val rows = ArrayList<Map<String, Any>>()
    /** A 200x100 PNG served for every row. */
    val png = File(dir, "served.png").also {
        ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    /**
     * Adds a row and serves the PNG's bytes for its uri. (Through Robolectric's stream registry: a
     * ParcelFileDescriptor from openFile can't be closed on this JDK without --add-opens java.io.)
     */
    fun add(id: Long, data: String, added: Long, mediaType: Int, bucket: Long, folder: String, mime: String) {
        rows += mapOf("_id" to id, "_data" to data, "date_added" to added, "media_type" to mediaType,
            "bucket_id" to bucket, "bucket_display_name" to folder, "mime_type" to mime)
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)) { png.inputStream() }
    }

    override fun onCreate() = true

    /** Files as the rows hold them, sorted by "column [DESC]"; no thumbnails (Glide asks for them first). */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
        val columns = p ?: rows.first().keys.toTypedArray()
        val cursor = MatrixCursor(columns)
        if ("thumbnails" in uri.pathSegments) return cursor
        var found = rows.filter { Selection(s, a).matches(it) }
        o?.split(" ")?.let { (column, order) ->
            found = found.sortedBy { it[column] as Long }.let { if (order.equals("DESC", true)) it.reversed() else it }
        }
        found.forEach { row -> cursor.addRow(columns.map { row[it] }) }
        return cursor
    }

    override fun delete(uri: Uri, s: String?, a: Array<out String>?): Int {
        val gone = rows.filter { Selection(s, a).matches(it) }
        rows.removeAll(gone)
        return gone.size
    }

    override fun getType(uri: Uri) = "image/png"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    /** A selection's terms, with "?" bound to the args in order (all of them must be used). */
    private class Selection(sql: String?, private val args: Array<out String>?) {
        private val tokens = Regex("""\(|\)|\b(?:and|or)\b|(\w+)\s*=\s*(\?|\w+)""", RegexOption.IGNORE_CASE)
            .findAll(sql ?: "").toList()
        private var pos = 0
        private var arg = 0

        fun matches(row: Map<String, Any>): Boolean {
            val result = tokens.isEmpty() || or(row)
            check(pos == tokens.size && arg == (args?.size ?: 0)) { "bad selection or bind arguments" }
            return result
        }

        private fun next(word: String) = (pos < tokens.size && tokens[pos].value.equals(word, true)).also { if (it) pos++ }
        private fun or(row: Map<String, Any>): Boolean {
            var v = and(row)
            while (next("or")) v = and(row) || v
            return v
        }
        private fun and(row: Map<String, Any>): Boolean {
            var v = term(row)
            while (next("and")) v = term(row) && v
            return v
        }
        private fun term(row: Map<String, Any>): Boolean {
            val t = tokens[pos++]
            if (t.value == "(") return or(row).also { check(next(")")) }
            val value = if (t.groupValues[2] == "?") args!![arg++] else t.groupValues[2]
            return row[t.groupValues[1]].toString() == value
        }
    }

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
