/*
 * Turns touch gestures on a view into dragging, pinch scaling and two-finger rotation of a
 * separate sticker view, and treats short taps as clicks, deletes or deselection. onTouch records
 * baselines on ACTION_DOWN and ACTION_POINTER_DOWN and updates working fields on ACTION_MOVE.
 * Then, on every event, it clamps the translation against the touched view's size and writes
 * translation, rotation and optional scale to the sticker. Hit tests undo the sticker's current
 * scale and rotation with a matrix, so taps are checked in the sticker's own unrotated frame.
 * Callers learn about outcomes through StickerTouchListener, and deselectSticker feeds a synthetic
 * down and up pair to a view.
 */
package com.lanvanex.custom_components

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.sqrt

class OnStickerTouchListener() : View.OnTouchListener {

    private var listener: StickerTouchListener? = null
    private lateinit var stickerView: View
    /**
     * Inset, in unscaled pixels, removed from each edge of the tap area; isPointInRect multiplies
     * it by the current scale.
     */
    private var paddingForClick: Float = 0f
    /**
     * Delete button edge length as a fraction of the sticker height; zero or less turns delete
     * detection off.
     */
    private var deleteButtonSizePercent: Float = 0f
    /**
     * Set when the second of two pointers lifts, so the next one-finger move re-anchors the drag
     * instead of jumping to the remaining finger.
     */
    private var resetTranslation: Boolean = false
    /**
     * Scale and rotation captured when a second finger lands; two-finger moves apply changes
     * relative to these.
     */
    private var lastScaleSticker: Float = 1f
    private var lastRotationSticker: Float = 0f
    /**
     * Bounds applied by checkMinMaxScale, so a pinch can shrink the sticker to 0.3x and grow it to
     * 3x.
     */
    private var maxScale = 3f
    private var minScale = .3f
    /**
     * Finger-line angle in degrees and finger distance at ACTION_POINTER_DOWN, the baselines for
     * rotation and scale.
     */
    private var pointerDownAngle = 0f
    private var oldDist = 1f
    /**
     * Working transform values; they are written to stickerView at the end of every onTouch call.
     */
    private var scaleSticker = 1f
    private var rotationSticker = 0f
    private var rotate = false
    private var translateX = 0f
    private var translateY = 0f
    /**
     * Finger position and sticker translation at the drag's anchor; the finger's movement from
     * startPoint is added to startTranslation.
     */
    private var startPoint: PointF = PointF()
    private var startTranslation: PointF = PointF()
    /**
     * Wall-clock time of ACTION_DOWN; an ACTION_UP less than 100 ms later counts as a tap.
     */
    private var timeStartedTouch: Long = 0
    /**
     * Starts true; a tap outside clears it and a tap inside sets it again. The delete hit test
     * runs only while it is true.
     */
    private var isSelected: Boolean = true
    /**
     * When false, scaleSticker is still computed but never written to the view.
     */
    private var isScaleEnable: Boolean = true

    constructor(
        stickerTouchListener: StickerTouchListener? = null,
        stickerView: View,
        paddingForClick: Float = 0f,
        deleteButtonSizePercent: Float = 0f,
    ) : this() {
        this.stickerView = stickerView
        this.paddingForClick = paddingForClick
        this.deleteButtonSizePercent = deleteButtonSizePercent
        setListener(stickerTouchListener)
    }

    constructor(
        stickerTouchListener: StickerTouchListener? = null,
        stickerView: View,
        disableScale: Boolean,
        paddingForClick: Float = 0f,
        deleteButtonSizePercent: Float = 0f,
    ) : this() {
        this.stickerView = stickerView
        // The flag is inverted: passing true for disableScale turns scaling off.
        isScaleEnable = disableScale.not()
        this.paddingForClick = paddingForClick
        this.deleteButtonSizePercent = deleteButtonSizePercent
        setListener(stickerTouchListener)
    }

    private fun setListener(stickerTouchListener: StickerTouchListener?) {
        this.listener = stickerTouchListener
    }
    override fun onTouch(v: View?, e: MotionEvent?): Boolean {
        when (e?.actionMasked) {
            // Baselines come from the sticker's current properties, so a new gesture continues
            // from where the last one left it.
            MotionEvent.ACTION_DOWN -> {
                timeStartedTouch = System.currentTimeMillis()
                translateX = stickerView.translationX
                translateY = stickerView.translationY
                scaleSticker = stickerView.scaleX
                rotationSticker = stickerView.rotation
                startTranslation.set(translateX, translateY)
                startPoint.set(e.x, e.y)
                rotate = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger landing starts a pinch; later moves compare against these
                // values.
                oldDist = spacing(e)
                lastScaleSticker = scaleSticker
                lastRotationSticker = rotationSticker
                rotate = true
                pointerDownAngle = rotation(e)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                rotate = false
                // pointerCount still includes the lifting finger, so 2 means one finger remains.
                if (e.pointerCount == 2) {
                    resetTranslation = true
                }
            }
            MotionEvent.ACTION_UP -> {
                // Only short touches are tap-tested; longer gestures end here with no callback
                // other than onStickerChanged.
                if (System.currentTimeMillis() - timeStartedTouch < 100) {
                    // Delete is checked before the body area, so a tap where the two overlap
                    // deletes. The early return skips applying the transform and onStickerChanged.
                    if (isSelected && isDeletePressed(PointF(e.x, e.y))) {
                        Log.d("DeleteButtonClick", "delete me")
                        listener?.let {
                            it.onStickerDeleted(stickerView)
                        }
                        return true
                    } else if (isPointInRect(PointF(e.x, e.y))) {
                        if (!isSelected) isSelected = true
                        listener?.let {
                            it.onStickerClick()
                        }
                    } else {
                        stickerView.setBackgroundResource(0)
                        isSelected = false
                        if (e.pointerCount == 1) {
                            v?.setOnTouchListener(null)
                            listener?.let {
                                it.onStickerTouchRemoved(stickerView)
                            }
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (e.pointerCount == 1) {
                    // The first one-finger move after a pinch only re-anchors, so translation is
                    // unchanged for that event.
                    if (resetTranslation) {
                        startPoint.set(e.x, e.y)
                        startTranslation.set(translateX, translateY)
                        resetTranslation = false
                    } else {
                        // Example: startTranslation (20, 0), startPoint (100, 100) and finger at
                        // (130, 90) give translation (50, -10).
                        translateX = startTranslation.x + e.x - startPoint.x
                        translateY = startTranslation.y + e.y - startPoint.y
                    }
                }
                if (e.pointerCount == 2) {
                    val newDist = spacing(e)
                    // Spacing of 10 px or less is ignored. Example: oldDist 100, newDist 250 and
                    // lastScaleSticker 1.5 give 3.75, which is clamped to 3.
                    if (newDist > 10f) {
                        scaleSticker = newDist / oldDist * lastScaleSticker
                        checkMinMaxScale()
                    }
                    if (rotate) {
                        // Example: pointerDownAngle 30, current angle 75 and lastRotationSticker
                        // 10 give a rotation of 55 degrees.
                        rotationSticker = rotation(e) - pointerDownAngle + lastRotationSticker
                    }
                }
            }
        }

        // Translation is clamped against half of v's width and height on every event, including
        // down and up.
        if (v != null) {
            // For square stickers minX and maxX both equal -0.25 of the scaled width, so the
            // center may go a quarter of the scaled size past half the container. Example: v 400
            // wide and a sticker 100 wide at scale 2 keep translateX within -250..250.
            if (stickerView.width == stickerView.height) {
                val vWidth = v.width
                val vHeight = v.height
                val viewWidth = stickerView.width * scaleSticker
                val viewHeight = stickerView.height * scaleSticker
                val minX = viewWidth * .5f - viewWidth * .75f
                val maxX = viewWidth * .5f - viewWidth * .75f
                val minY = viewHeight * .5f - viewHeight * .75f
                val maxY = viewHeight * .5f - viewHeight * .75f
                if (translateX + minX > vWidth / 2f)
                    translateX = vWidth / 2f - minX
                else if (translateX + vWidth / 2f - maxX < 0)
                    translateX = -vWidth / 2f + maxX
                if (translateY + maxY > vHeight / 2f)
                    translateY = vHeight / 2f - maxY
                else if (translateY + vHeight / 2f - minY < 0)
                    translateY = -vHeight / 2f + minY
            } else {
                val vWidth = v.width
                val vHeight = v.height
                val viewWidth = stickerView.width * scaleSticker
                val viewHeight = stickerView.height * scaleSticker
                // Here leftPadding and topPadding work out to zero, so translateX stays within
                // plus or minus half of v's width, for example -200..200 for a width of 400.
                val leftPadding = viewWidth * .5f - viewWidth * .5f
                val topPadding = viewHeight * .5f - viewHeight * .5f
                if (translateX + leftPadding > vWidth / 2f)
                    translateX = vWidth / 2f - leftPadding
                else if (translateX + vWidth / 2f - leftPadding < 0)
                    translateX = -vWidth / 2f + leftPadding
                if (translateY + topPadding > vHeight / 2f)
                    translateY = vHeight / 2f - topPadding
                else if (translateY + vHeight / 2f - topPadding < 0)
                    translateY = -vHeight / 2f + topPadding
            }
        }

        // Applying the values on every event, including ACTION_DOWN, keeps the view and the
        // working fields in step.
        stickerView.translationX = translateX
        stickerView.translationY = translateY
        stickerView.rotation = rotationSticker
        if (isScaleEnable) {
            stickerView.scaleX = scaleSticker
            stickerView.scaleY = scaleSticker
        }

        listener?.onStickerChanged()
        return true
    }
    /**
     * Works in scaled pixels. The top-left corner of the scaled sticker, in the coordinate space
     * of stickerView.x and y, becomes the origin, and the click is rotated back about the scaled
     * center. Example: width 100 at scale 2 moves the corner 50 px left, and paddingForClick 10
     * accepts x from 20 to 180.
     */
    private fun isPointInRect(pointClick: PointF): Boolean {
        val viewWidth: Int = stickerView.width
        val viewHeight: Int = stickerView.height

        val differenceX: Float = viewWidth - stickerView.scaleX * viewWidth
        val differenceY: Float = viewHeight - stickerView.scaleY * viewHeight

        // get top-left corner of the scaled view
        var viewTopLeftPoint = PointF(stickerView.x, stickerView.y)
        viewTopLeftPoint.x += differenceX / 2
        viewTopLeftPoint.y += differenceY / 2

        // translate click point relative to the scaled view's top-left corner:
        var translatedPointClick = PointF(pointClick.x, pointClick.y)
        translatedPointClick.x -= viewTopLeftPoint.x
        translatedPointClick.y -= viewTopLeftPoint.y

        val paddingX = paddingForClick * stickerView.scaleX
        val paddingY = paddingForClick * stickerView.scaleY

        // "unrotatedClickPoint" is the click coordinates when the view is NOT rotated
        val rotation: Float = -stickerView.rotation
        val unrotatedClickPoint = getRotatedPointByMatrix(
            translatedPointClick,
            rotation,
            viewWidth * stickerView.scaleX / 2,
            viewHeight * stickerView.scaleY / 2
        )

        val outRect = RectF(
            0f + paddingX,
            0f + paddingY,
            viewWidth * stickerView.scaleX - paddingX,
            viewHeight * stickerView.scaleY - paddingY
        ) // padding checking
        return outRect.contains(unrotatedClickPoint.x, unrotatedClickPoint.y)
    }
    /**
     * Unlike isPointInRect, the click is divided by the scale, so the test runs in the sticker's
     * unscaled pixels and the button stays a fixed fraction of the unscaled size.
     */
    private fun isDeletePressed(pointClick: PointF): Boolean {
        if (deleteButtonSizePercent <= 0) return false
        val deleteButtonSize = stickerView.height * deleteButtonSizePercent
        val viewWidth: Int = stickerView.width
        val viewHeight: Int = stickerView.height
        val viewTopLeftX = stickerView.x - (viewWidth * stickerView.scaleX - viewWidth) / 2
        val viewTopLeftY = stickerView.y - (viewHeight * stickerView.scaleY - viewHeight) / 2
        val clickPointRelativeToView = PointF(
            (pointClick.x - viewTopLeftX) / stickerView.scaleX,
            (pointClick.y - viewTopLeftY) / stickerView.scaleY
        )
        val unrotatedClickPoint = getRotatedPointByMatrix(
            clickPointRelativeToView,
            -stickerView.rotation,
            viewWidth / 2f,
            viewHeight / 2f
        )
        // delete button sits centered on the view's top-right corner
        val deleteRect = RectF(
            viewWidth + deleteButtonSize * 0.5f - deleteButtonSize,
            0f - deleteButtonSize / 2,
            viewWidth + deleteButtonSize * 0.5f,
            0f + deleteButtonSize / 2
        )

        // Example: height and width 100 with deleteButtonSizePercent 0.2 give a 20 px box spanning
        // x 90..110 and y -10..10.
        return deleteRect.contains(unrotatedClickPoint.x, unrotatedClickPoint.y)
    }
    /**
     * Distance between pointers 0 and 1; callers reach it only with at least two pointers.
     * Example: offsets 3 and 4 give 5.
     */
    private fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt((x * x + y * y).toDouble()).toFloat()
    }
    /**
     * Angle of the line from pointer 1 to pointer 0, in degrees from -180 to 180, as atan2
     * returns.
     */
    private fun rotation(event: MotionEvent): Float {
        val deltaX = (event.getX(0) - event.getX(1)).toDouble()
        val deltaY = (event.getY(0) - event.getY(1)).toDouble()
        val radians = atan2(deltaY, deltaX)
        return Math.toDegrees(radians).toFloat()
    }
    /**
     * Rotates about the given pivot and writes the result back into the passed point, which is
     * also returned; both callers pass a freshly built PointF.
     */
    private fun getRotatedPointByMatrix(
        point: PointF,
        degrees: Float,
        pivotX: Float = 0f,
        pivotY: Float = 0f
    ): PointF {
        val pts = floatArrayOf(point.x, point.y)
        val m = Matrix()
        m.postRotate(degrees, pivotX, pivotY)
        m.mapPoints(pts)
        return point.apply {
            x = pts[0]
            y = pts[1]
        }
    }
    private fun checkMinMaxScale() {
        scaleSticker = if (scaleSticker < minScale) {
            minScale
        } else if (scaleSticker > maxScale) {
            maxScale
        } else {
            scaleSticker
        }
    }

    /**
     * Callbacks fired from onTouch: onStickerChanged after each handled event except a delete tap,
     * and the others only on short taps.
     */
    interface StickerTouchListener {
        fun onStickerTouchRemoved(stickerView: View?)

        fun onStickerDeleted(stickerView: View?)

        fun onStickerChanged()

        fun onStickerClick()
    }

    companion object {
        /**
         * Dispatches an ACTION_DOWN and then an ACTION_UP at point (0, 0), so an attached
         * OnStickerTouchListener sees a quick tap there. Unless that point hits the sticker or its
         * delete area, the tap deselects the sticker and, with one pointer, the listener detaches
         * itself.
         */
        fun deselectSticker(view: View?) {
            val now = SystemClock.uptimeMillis()
            val upEvent: MotionEvent = MotionEvent.obtain(
                now, now + 10,
                MotionEvent.ACTION_UP, 0f, 0f, 0
            )
            val downEvent: MotionEvent = MotionEvent.obtain(
                now, now + 10,
                MotionEvent.ACTION_DOWN, 0f, 0f, 0
            )
            view?.dispatchTouchEvent(downEvent)
            view?.dispatchTouchEvent(upEvent)
        }
    }
}
