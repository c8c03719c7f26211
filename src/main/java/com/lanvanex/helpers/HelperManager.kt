/*
 * Groups helpers in a companion object: click throttling, opening store pages, listing drawables
 * and assets by name prefix, reading an asset as text, screen width, and bitmap scaling and
 * sampled decoding. Only the click check keeps state, the time of the last accepted click.
 * decodeSampledBitmapFromResource reads the bounds first, then lets calculateInSampleSize pick a
 * power-of-two factor before the real decode.
 */
package com.lanvanex.helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import com.lanvanex.R
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field

class HelperManager {

    companion object {
        /**
         * Time of the last accepted click in elapsedRealtime milliseconds; it starts at 0, so the
         * first check passes.
         */
        private var mLastClickTime: Long = 0

        // Treats a click within 500 ms of the last accepted one as a repeated click
        fun isCrazyTesterClickDetected(): Boolean {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) return true
            // Updated only on an accepted click, so rapid repeats are measured from the first
            // accepted click, not from each other.
            mLastClickTime = SystemClock.elapsedRealtime()
            return false
        }

        fun rateApp(activity: Activity) {
            // Tries the Play Store app scheme first; if no activity handles it, falls back to the
            // web URL, and a failure there is ignored.
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.packageName))
                )
            } catch (anfe: ActivityNotFoundException) {
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + activity.packageName))
                    )
                } catch (e: Exception) {

                }

            }

        }

        fun moreApps(activity: Activity) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://search?q=pub:" + activity.resources.getString(R.string.moreApps))
            // Unlike rateApp, any exception triggers the web fallback, and if that also fails the
            // user sees a short toast.
            try {
                activity.startActivity(intent)
            } catch (anfe: Exception) {
                try {
                    intent.data = Uri.parse("http://play.google.com/store/search?q=pub:" + activity.resources.getString(R.string.moreApps))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(activity, activity.resources.getString(R.string.gp_error), Toast.LENGTH_SHORT).show()
                }

            }

        }

        fun getAllResForName(prefix: String): List<String> {
            val files: MutableList<String> = mutableListOf()
            // Reflection over the generated R.drawable class gives one public field per drawable
            // resource name.
            val drawableClass: Class<*> = R.drawable::class.java
            val fields: Array<Field> = drawableClass.fields

            for (field in fields) {
                val fieldName = field.name

                // Keeps names equal to the prefix or continuing with '_' or '.', so prefix "bg"
                // matches "bg" and "bg_2" but not "bgm".
                if (fieldName.startsWith(prefix) && fieldName.removePrefix(prefix).let { it.isBlank() || it[0] == '_' || it[0] == '.' }) {
                    files.add(fieldName)
                }
            }

            // Sorts numerically by what follows the prefix, so "bg_2" (2) comes before "bg_10"
            // (10); names without digits count as 0.
            return files.sortedBy { extractInt(it.removePrefix(prefix)) }
        }

        internal fun extractInt(fileName: String): Int {
            // Joins all digits, so "a1b2" gives 12; no digits gives 0, and a digit run too long
            // for Int makes toInt throw.
            val num = fileName.replace("\\D".toRegex(), "")
            return if (num.isEmpty()) 0 else num.toInt()
        }

        fun getDrawableIdentifier(context: Context, drawableName: String) : Int {
            // Resources.getIdentifier returns 0 when no drawable of that name exists in the
            // package.
            return context.resources.getIdentifier(drawableName, "drawable", context.packageName)
        }

        fun loadJSONFromAsset(context: Context, assetFileName: String): String? {
            return try {
                val inputStream: InputStream = context.assets.open(assetFileName)
                // The buffer is sized from available() and decoded as UTF-8; an IOException while
                // opening or reading gives null.
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                return String(buffer, charset = charset("UTF-8"))
            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }
        }

        fun getFilesFromAssets(context: Context, path: String = "", prefixName: String = ""): List<String> {
            val files: MutableList<String> = mutableListOf()
            // A null listing gives an empty result, and an empty prefixName keeps every entry.
            val fileList = context.assets.list(path)

            if (fileList != null) {
                for (file in fileList) {
                    if (file.startsWith(prefixName)) files.add(file)
                }
            }

            return files
        }

        fun getScreenWidth(context: Context): Int {
            val width : Int
            val displayMetrics = DisplayMetrics()
            val windowManager : WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // API 30 and later read the current window bounds; older versions fill DisplayMetrics
            // from the default display.
            if (Build.VERSION.SDK_INT >= 30) {
                width = windowManager.currentWindowMetrics.bounds.width()
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                width = displayMetrics.widthPixels
            }

            return width
        }

        fun getScaledBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
            // The blank target is copied to a mutable ARGB_8888 bitmap so that a Canvas can draw
            // into it.
            val scaledBitmap = Bitmap.createBitmap(width, height, bitmap.config).copy(Bitmap.Config.ARGB_8888, true)

            val canvas = Canvas(scaledBitmap)

            // The whole bitmap fits inside the target, centred
            val ratio = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            val middleX = width / 2.0f
            val middleY = height / 2.0f

            // Centres the source on the target, then scales about the source's centre; for example
            // 200x100 into 100x100 gives ratio 0.5 and offset (-50, 0), drawing 100x50 at y 25.
            canvas.translate(middleX - bitmap.width / 2f, middleY - bitmap.height / 2f)
            canvas.scale(ratio, ratio, bitmap.width / 2f, bitmap.height / 2f)
            canvas.drawBitmap(bitmap, 0f, 0f, null)

            return scaledBitmap
        }

        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val (height: Int, width: Int) = options.run { outHeight to outWidth }
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {

                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2

                // Doubles the factor while both half-dimensions divided by it still reach the
                // request; for example 2000x1000 for 300x300 stops at 2, giving 1000x500.
                while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        fun decodeSampledBitmapFromResource(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap {
            return BitmapFactory.Options().run {
                // The first pass only fills outWidth and outHeight, without allocating pixels.
                inJustDecodeBounds = true
                BitmapFactory.decodeResource(res, resId, this)

                inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

                // Reset before the second decode, otherwise it would again return no bitmap.
                inJustDecodeBounds = false

                BitmapFactory.decodeResource(res, resId, this)
            }
        }

    }
}
