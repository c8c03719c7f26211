/*
 * Builds random avatars from category rules read from a JSON asset, stores how many elements of
 * each category are unlocked, and renders an avatar with its stickers into one bitmap. The shared
 * categories list is filled by loadCategories and read by every other method, so it must run
 * first. Unlock counts are kept as JSON under a single preferences key, and a null count means a
 * category's whole element list is usable. createImage draws the background, then each avatar
 * layer, then the stickers, rescaling each sticker's stored placement to the output size.
 */
package com.lanvanex.controllers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Size

import com.lanvanex.constants.Constants
import com.lanvanex.helpers.HelperManager
import com.lanvanex.helpers.PreferencesManager
import com.lanvanex.models.AvatarElement
import com.lanvanex.models.Category
import com.lanvanex.models.Sticker
import com.lanvanex.models.StickerData
import com.lanvanex.models.TextSticker
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlin.random.Random

object AvatarController {

    /**
     * Stays empty until loadCategories succeeds. Until then, random avatars, orderings and initial
     * unlock data are all empty.
     */
    private var categories: MutableList<Category> = mutableListOf()
    /**
     * Seeded from the current time, so each process run gives a different sequence of avatars.
     */
    private val random = Random(System.currentTimeMillis())

    var clearAvatarElements = false

    /**
     * Returns one element per category, in list order, with id taken from the category's
     * drawingOrder. value is assigned only when the category is picked and a candidate survives
     * the filters.
     */
    fun createRandomAvatar(unlockedElementsHashMap: HashMap<String, Int?>): MutableList<AvatarElement> {
        val avatarElements = mutableListOf<AvatarElement>()

        val savedCategories = mutableListOf<String?>()
        val savedResources = mutableListOf<String?>()

        for (category in categories) {
            val avatarElement = AvatarElement()

            avatarElement.id = category.drawingOrder
            avatarElement.name = category.name

            // A category is considered only if it can be predefined, and then either always
            // (required) or on a fair coin flip.
            if (category.canBePredefined && (category.isPredefinedRequired || random.nextBoolean())) {
                // Rejects this category if any category already picked earlier in this loop
                // appears in its own cantBeWithCategories list.
                var isAllowed = category.cantBeWithCategories.all { !savedCategories.contains(it) }

                if (isAllowed) {
                    // Rejects it as well when a resource already chosen for an earlier category is
                    // listed in this category's cantBeWithResources.
                    isAllowed = savedResources.all { !category.cantBeWithResources.contains(it) }

                    if (isAllowed) {
                        val unlockedNumber = unlockedElementsHashMap[category.name]
                        val allElements = if (unlockedNumber != null) {
                            // Keeps only the first unlockedNumber elements. For example, 3 keeps
                            // indexes 0, 1 and 2, while 0 or a negative count leaves the list
                            // empty.
                            category.getElements().filterIndexed { index, _ -> index < unlockedNumber }.toMutableList()
                        } else {
                            category.getElements()
                        }

                        // Forbidden resources are also removed from the candidates themselves, so
                        // the category cannot pick one.
                        allElements.removeAll(category.cantBeWithResources)

                        // With no candidates left, nothing is recorded for this category, so it
                        // blocks no later category.
                        if (allElements.isNotEmpty()) {
                            avatarElement.value = allElements[random.nextInt(allElements.size)]

                            savedCategories.add(category.name)
                            savedResources.add(avatarElement.value)
                        }
                    }
                }
            }

            avatarElements.add(avatarElement)
        }

        return avatarElements
    }

    /**
     * Icon names sorted by viewOrder, as used for the category picker.
     */
    val categoriesViewOrder: MutableList<String> get() {
        return categories.sortedBy { it.viewOrder }.map { it.getIconName() }.toMutableList()
    }

    /**
     * Category names in layer order, with the "bgd" entry dropped.
     */
    val categoriesDrawingOrder: MutableList<String> get() {
        val drawOrder = categories.sortedBy { it.drawingOrder }.map { it.name }.toMutableList()
        drawOrder.remove("bgd")
        return drawOrder
    }

    fun getCategory(name: String): Category? {
        return categories.find { it.name == name }
    }

    /**
     * Returns drawingOrder values of the incompatible categories, which are their element ids
     * rather than list positions. Names with no matching category are skipped.
     */
    fun getIndexesOfForbiddenCategories(categoryName: String): List<Int> {
        val forbiddenCategories = mutableListOf<Int>()

        getCategory(categoryName)?.let { category ->
            category.cantBeWithCategories.forEach {
                getCategory(it)?.let { forbiddenCategory ->
                    forbiddenCategories.add(forbiddenCategory.drawingOrder)
                }
            }
        }

        return forbiddenCategories
    }

    /**
     * Writes only when the key is absent, so stored unlock progress is never reset. Called before
     * loadCategories, it would save an empty map.
     */
    fun initUnlockedElements() {
        if (!PreferencesManager.containsKey("unlocked_elements")) {
            val unlockedElements: HashMap<String, Int?> = HashMap()

            for (category in categories) {
                unlockedElements[category.name] = category.unlockedElements
            }

            saveUnlockedElements(unlockedElements)
        }
    }

    /**
     * Returns an empty map when the key is missing or holds an empty string.
     */
    fun getUnlockedElements(): HashMap<String, Int?> {
        val jsonString: String? = PreferencesManager.getStringValue("unlocked_elements", "")
        var unlockedElements = HashMap<String, Int?>()

        if (!jsonString.isNullOrEmpty()) {
            val typeToken = object : TypeToken<HashMap<String, Int?>>() {}.type
            unlockedElements = Gson().fromJson(jsonString, typeToken)
        }

        return unlockedElements
    }

    fun saveUnlockedElements(unlockedElementsHashMap: HashMap<String, Int?>) {
        PreferencesManager.setStringValue("unlocked_elements", Gson().toJson(unlockedElementsHashMap))
    }

    /**
     * Loads only once. If the asset read returns null, the list stays empty and a later call tries
     * again.
     */
    fun loadCategories(context: Context) {
        if (categories.isEmpty()) {
            val jsonString = HelperManager.loadJSONFromAsset(context, Constants.AVATAR_JSON_SETTINGS_NAME)
            if (jsonString != null) {
                categories = Gson().fromJson(jsonString, Array<Category>::class.java).toMutableList()
            }
        }
    }

    /**
     * Sets every stored count to null, meaning all elements unlocked. Categories missing from the
     * stored map are left untouched.
     */
    fun unlockAllElements() {
        val unlockedElements: HashMap<String, Int?> = getUnlockedElements()

        for (key in unlockedElements.keys) {
            unlockedElements[key] = null
        }

        saveUnlockedElements(unlockedElements)
    }

    /**
     * Output width is the screen width, and height keeps avatarImageSize's ratio. For example,
     * screen 1080 with a 540x720 avatar gives 1080*720/540 = 1440. Later drawing steps paint over
     * earlier ones.
     */
    fun createImage(context: Context, avatarElements: List<AvatarElement>,
                    stickers: List<StickerData>, avatarImageSize: Size,
                    avatarBackground: Bitmap): Bitmap {
        val screenWidth = HelperManager.getScreenWidth(context)
        val size = Size(screenWidth, getHeightByAspectRatio(screenWidth, avatarImageSize))

        val bitmap: Bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val canvas: Canvas = Canvas(bitmap)

        // draw background
        canvas.drawBitmap(HelperManager.getScaledBitmap(avatarBackground, size.width, size.height),
            Matrix(), paint)

        // draw avatar
        drawAvatar(context, canvas, paint, avatarElements, size)

        // draw stickers
        drawStickers(context, canvas, paint, stickers, size, avatarImageSize)

        return bitmap
    }

    private fun drawAvatar(context: Context, canvas: Canvas, paint: Paint,
                           avatarElements: List<AvatarElement>, avatarSize: Size) {
        for (avatarElement in avatarElements) {

            // Elements with no value are skipped, and so are names that resolve to drawable id 0.
            if (!avatarElement.value.isNullOrEmpty()) {
                val drawableId = HelperManager.getDrawableIdentifier(context, avatarElement.value)
                // Each layer fills the full output height, with width from the default avatar
                // aspect ratio.
                val baseImageWidth = getWidthByAspectRatio(avatarSize.height, Size(Constants.defaultAvatarWidth, Constants.defaultAvatarHeight))
                if (drawableId != 0) {
                    val bitmap = HelperManager.decodeSampledBitmapFromResource(context.resources, drawableId, baseImageWidth, avatarSize.height)
                    val scaledBitmap = HelperManager.getScaledBitmap(bitmap, baseImageWidth,
                        avatarSize.height)
                    // Centers the layer horizontally. For example, output width 1080 and layer
                    // width 900 give x = 90.
                    val bitmapPreviewXPosition = (avatarSize.width - baseImageWidth) / 2f

                    canvas.save()
                    canvas.translate(bitmapPreviewXPosition, 0f)
                    canvas.drawBitmap(scaledBitmap, Matrix(), paint)
                    canvas.restore()
                }
            }

        }
    }

    /**
     * Anything that is not a Sticker goes to drawTextSticker, which draws only TextSticker data.
     */
    private fun drawStickers(context: Context, canvas: Canvas, paint: Paint,
                             stickers: List<StickerData>, avatarNewSize: Size, avatarOldSize: Size) {
        for (sticker in stickers) {
            if (sticker.sticker is Sticker) {

                drawSticker(context, canvas, paint, sticker, avatarNewSize, avatarOldSize)

            } else {

                drawTextSticker(context, canvas, sticker, avatarNewSize, avatarOldSize)

            }
        }
    }

    private fun drawSticker(context: Context, canvas: Canvas, paint: Paint, sticker: StickerData,
                            avatarNewSize: Size, avatarOldSize: Size) {

        val data = sticker.sticker

        if (data is Sticker) {
            canvas.save()

            // Placement was stored relative to avatarOldSize, and the ratio maps it to the output.
            // For example, old width 540 and new 1080 give ratio 2, so translateX 30 becomes 60.
            val translateX = sticker.translateX * (avatarNewSize.width.toFloat() / avatarOldSize.width)
            val translateY = sticker.translateY * (avatarNewSize.height.toFloat() / avatarOldSize.height)
            val stickerWidth = (sticker.width * (avatarNewSize.width.toFloat() / avatarOldSize.width)).toInt()
            val stickerHeight = (sticker.height * (avatarNewSize.height.toFloat() / avatarOldSize.height)).toInt()
            // Canvas scaling pivots on the top-left, so this offset keeps the scaled sticker
            // centered. For example, width 200 at scale 0.5 gives offset 50.
            val offsetX = (stickerWidth - stickerWidth * sticker.scaleX) / 2
            val offsetY = (stickerHeight - stickerHeight * sticker.scaleY) / 2
            // Translations are measured from a sticker centered on the avatar.
            val originX = ((avatarNewSize.width - stickerWidth) / 2f)
            val originY = ((avatarNewSize.height - stickerHeight) / 2f)

            canvas.translate(originX + translateX + offsetX, originY + translateY + offsetY)
            canvas.scale(sticker.scaleX, sticker.scaleY)

            val drawableId = HelperManager.getDrawableIdentifier(context, data.sticker)
            if (drawableId != 0) {

                val bitmap = HelperManager.decodeSampledBitmapFromResource(context.resources, drawableId, stickerWidth, stickerHeight)
                val scaledBitmap = HelperManager.getScaledBitmap(bitmap, stickerWidth, stickerHeight)

                val matrix = Matrix()
                // Rotation is applied around the bitmap's center, inside the already translated
                // and scaled canvas.
                matrix.postRotate(sticker.rotation, stickerWidth / 2f, stickerHeight / 2f)

                canvas.drawBitmap(scaledBitmap, matrix, paint)
            }

            // Restoring undoes this sticker's translate and scale before the next sticker is
            // drawn.
            canvas.restore()
        }
    }

    /**
     * Text is laid out at its stored size and position, and the whole layout is then scaled by the
     * size ratio around its own center.
     */
    private fun drawTextSticker(context: Context, canvas: Canvas, sticker: StickerData,
                                avatarNewSize: Size, avatarOldSize: Size) {

        val data = sticker.sticker

        if (data is TextSticker) {
            val scaleRatioX = avatarNewSize.width.toFloat() / avatarOldSize.width
            val scaleRatioY = avatarNewSize.height.toFloat() / avatarOldSize.height

            val font: Typeface =
                Typeface.createFromAsset(context.assets, "${Constants.FONTS_FOLDER_NAME}/${data.font}")

            val textPaint = TextPaint()
            textPaint.isAntiAlias = true
            textPaint.textSize = data.size
            textPaint.color = data.color
            textPaint.typeface = Typeface.create(font, data.style)

            val text = data.text
            var textWidth = 0
            val bounds = Rect()
            textPaint.getTextBounds(text, 0, text.length, bounds)
            textWidth = bounds.width()
            // Widens the measured width by one average character width (total width / character
            // count), so the layout is not forced to wrap text that exactly fits; an empty text
            // adds nothing.
            textWidth = textWidth + bounds.width() / text.length.coerceAtLeast(1)

            // Caps the layout width, so longer text wraps onto more centered lines.
            if (textWidth > data.maxHolderWidth) {
                textWidth = data.maxHolderWidth
            }

            var staticLayout: StaticLayout
            // Uses the builder on API 23 and above and the older constructor below that, both with
            // no extra line spacing and no font padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                staticLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(false)
                    .build()
            } else {
                staticLayout = StaticLayout(text, textPaint, textWidth,
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
            }

            val translateX = sticker.translateX * scaleRatioX
            // Centers the layout on the avatar, matching how image stickers are placed.
            val originX = (avatarNewSize.width - staticLayout.width) / 2f
            val stickerOffsetX = (staticLayout.width - staticLayout.width * sticker.scaleX) / 2

            val translateY = sticker.translateY * scaleRatioY
            val originY = (avatarNewSize.height - staticLayout.height) / 2f
            val stickerOffsetY = (staticLayout.height - staticLayout.height * sticker.scaleY) / 2

            canvas.save()
            canvas.translate(originX + translateX + stickerOffsetX,
                originY + translateY + stickerOffsetY)
            canvas.scale(sticker.scaleX, sticker.scaleY)

            // Rotates around the layout's center, after the sticker's own scale is applied.
            canvas.rotate(sticker.rotation, staticLayout.width / 2f, staticLayout.height / 2f)

            // Scales by the size ratio about the layout center. For example, width 300 at ratio 2
            // becomes 600 and is shifted by (300-600)/2 = -150.
            val finalStickerWidth = staticLayout.width * scaleRatioX
            val finalStickerHeight = staticLayout.height * scaleRatioY
            val finalStickerXPos = (staticLayout.width - finalStickerWidth) / 2
            val finalStickerYPos = (staticLayout.height - finalStickerHeight) / 2

            canvas.translate(finalStickerXPos, finalStickerYPos)
            canvas.scale(scaleRatioX, scaleRatioY)
            staticLayout.draw(canvas)

            canvas.restore()
        }

    }

    /**
     * Integer math truncates the result, and a zero width throws ArithmeticException.
     */
    private fun getHeightByAspectRatio(newWidth: Int, originalSize: Size): Int {
        return newWidth * originalSize.height / originalSize.width
    }

    /**
     * Same rounding as above, here dividing by the height.
     */
    private fun getWidthByAspectRatio(newHeight: Int, originalSize: Size): Int {
        return newHeight * originalSize.width / originalSize.height
    }



}
