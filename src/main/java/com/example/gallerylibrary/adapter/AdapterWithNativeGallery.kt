/*
 * Runs a RecyclerView that mixes caller-supplied rows with native ad rows from Google Mobile Ads
 * (UnifiedNativeAd) and Facebook Audience Network (NativeAd). Marker objects in the data list
 * decide the row type: NativeAdItem gives an ad row, EmptyItem gives a blank row, and anything
 * else goes to the subclass hooks createViewHolder and bind. The loaded ads and the adapter
 * positions of the ad rows come in separately, through setNativeAds and setNativePositions. Each
 * ad row finds its position in that list and wraps it around the ad count to pick an ad. The ad
 * view is built in a posted runnable, after layout. Both ad paths inflate the same layouts, style
 * them from NativeAdSettings, add an ad label and then register the views with the network's SDK.
 */
package com.example.gallerylibrary.adapter

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.gallerylibrary.R
import com.example.gallerylibrary.custom_components.CMSAutoResizeTextView
import com.example.gallerylibrary.model.NativeAdSettings
import com.facebook.ads.Ad
import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * Open base adapter: subclasses supply the content rows by overriding createViewHolder and bind.
 * getItemCount is mData.size, so marker objects count as rows too.
 */
open class AdapterWithNativeGallery(
    private val activity: Activity,
    private val mData: List<Any>,
    private var nativeAdSettings: NativeAdSettings
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Loaded ad objects. Only UnifiedNativeAd and Facebook Ad instances are drawn; an element of
     * any other type leaves its row hidden (GONE).
     */
    private var mNativeAds: List<Any> = ArrayList()
    /**
     * Adapter positions of the ad rows, in order. A row's index in this list chooses its ad, so it
     * needs to line up with the NativeAdItem markers in mData.
     */
    private var nativePositions = ArrayList<Int>()

    companion object {
        const val ITEM = 0
        const val AD = 1
        const val EMPTY = 2
    }

    class NativeAdItem

    class EmptyItem

    /**
     * The row type comes only from the element's class: the two marker classes map to AD and
     * EMPTY, and every other object maps to ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mData[position] is NativeAdItem) AD else if (mData[position] is EmptyItem) EMPTY else ITEM
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // AD and EMPTY rows get a bare RelativeLayout built in code. Only the remaining types go
        // to createViewHolder, with an inflater from the parent's context.
        val vh: RecyclerView.ViewHolder
        when (viewType) {
            AD -> {
                vh = NativeHolder(RelativeLayout(activity))
            }
            EMPTY -> {
                vh = EmptyViewHolder(RelativeLayout(activity))
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                vh = createViewHolder(inflater, parent, viewType)
            }
        }
        return vh
    }

    /**
     * Subclass hook for content rows. The default wraps an empty View, so a subclass that doesn't
     * override it shows nothing for its items.
     */
    open fun createViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return EmptyViewHolder(View(activity))
    }

    /**
     * Called from onBindViewHolder only for rows that are neither AD nor EMPTY. The default does
     * nothing.
     */
    open fun bind(viewHolder: RecyclerView.ViewHolder, position: Int) {}

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder.itemViewType == AD) {
            // The row stays hidden until an ad is actually populated; both populate methods set it
            // VISIBLE. If the ad list is empty or the ad has an unhandled type, the row stays
            // GONE.
            viewHolder.itemView.visibility = View.GONE
            val holder = viewHolder.itemView as RelativeLayout
            // Posting defers the work until after layout, so holder.width is the measured width
            // and not 0. Padding is width × percent: for example, a width of 1080 at 0.03 gives
            // 32.4, which truncates to 32 px on each side.
            holder.post {
                val padding = (holder.width * nativeAdSettings.nativeContainerPaddingPercent).toInt()
                holder.setPadding(padding, padding, padding, padding)
                // Clears the ad left in a recycled holder before a new one is added.
                holder.removeAllViews()
                // This check also keeps getPositionForNative from taking a modulo by zero.
                if (mNativeAds.isNotEmpty()) {
                    if (mNativeAds[getPositionForNative(position)] is UnifiedNativeAd) {
                        populateNativeAd(
                            activity,
                            holder,
                            nativeAdSettings,
                            mNativeAds[getPositionForNative(position)] as UnifiedNativeAd,
                            nativeAdSettings.bigNative
                        )
                    } else if (mNativeAds[getPositionForNative(position)] is Ad) {
                        // Facebook objects are matched against the Ad interface and handled by the
                        // Audience Network path.
                        populateNativeFAd(
                            activity,
                            holder,
                            nativeAdSettings,
                            mNativeAds[getPositionForNative(position)] as NativeAd,
                            nativeAdSettings.bigNative
                        )
                    }
                }
            }
        } else if (viewHolder.itemViewType != EMPTY) {
            bind(viewHolder, position)
        }
    }

    /**
     * Finds the row's index in nativePositions and wraps it by the ad count. With positions [3, 8,
     * 13] and 2 ads, position 8 gets index 1 and ad 1, and position 13 gets index 2 % 2 = 0, so
     * the first ad is reused.
     */
    private fun getPositionForNative(position: Int): Int {
        return nativePositions.indexOf(position) % mNativeAds.size
    }

    /**
     * Only swaps the reference. Ad rows that are already bound keep their content until the
     * adapter rebinds them.
     */
    fun setNativeAds(mNativeAds: List<Any>) {
        this.mNativeAds = mNativeAds
    }

    fun setNativePositions(nativePositions: ArrayList<Int>) {
        this.nativePositions = nativePositions
    }

    /**
     * Google path: picks the big or small layout, wraps it in a UnifiedNativeAdView, styles the
     * CTA and title from the settings, then lets prepareNativeAdView fill in and register the
     * asset views.
     */
    private fun populateNativeAd(
        context: Activity,
        nativeContainer: RelativeLayout,
        nativeAdSettings: NativeAdSettings,
        unifiedNativeAd: UnifiedNativeAd,
        bigNative: Boolean = true
    ) {
        nativeContainer.removeAllViews()
        // The layout is inflated with a null root, so it is attached only later, when it is added
        // to the wrapper view.
        val inflater = context.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        nativeContainer.visibility = View.VISIBLE
        val adView = if (bigNative) inflater.inflate(R.layout.native_ad_item_gallery, null)
        else inflater.inflate(R.layout.native_ad_item_small_gallery, null)
        val nativeAdView = UnifiedNativeAdView(context)
        nativeAdView.addView(adView)
        nativeAdView.setNativeAd(unifiedNativeAd)
        val gd = GradientDrawable()
        gd.shape = GradientDrawable.RECTANGLE
        if (nativeAdSettings.radiusEnabled) {
            // The eight values are x/y radius pairs for the four corners, all 5 dp, so the CTA
            // gets uniformly rounded corners.
            gd.cornerRadii = floatArrayOf(5.dpToPx().toFloat(), 5.dpToPx().toFloat(), 5.dpToPx().toFloat(), 5.dpToPx().toFloat(), 5.dpToPx().toFloat(), 5.dpToPx().toFloat(), 5.dpToPx().toFloat(), 5.dpToPx().toFloat())
        }
        gd.setColor(nativeAdSettings.ctaBgdColor)
        if (nativeAdSettings.strokeEnabled) {
            gd.setStroke(3.dpToPx(), nativeAdSettings.ctaStrokeColor)
        }
        // The lookups go through nativeAdView, which finds them because the inflated adView is its
        // child.
        nativeAdView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA).background = gd
        nativeAdView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA).setTextColor(nativeAdSettings.ctaTextColor)
        nativeAdView.findViewById<CMSAutoResizeTextView>(R.id.nativeTitle).setTextColor(nativeAdSettings.titleColor)
        nativeAdView.setBackgroundColor(nativeAdSettings.bgdColor)

        // The icon argument is null, so no icon view is registered for Google ads.
        // prepareNativeAdView calls setNativeAd again once the asset views are assigned.
        prepareNativeAdView(
            unifiedNativeAd,
            nativeAdView,
            null,
            adView.findViewById(R.id.mediaContainer),
            adView.findViewById(R.id.nativeTitle),
            adView.findViewById(R.id.nativeCTA),
            adView.findViewById(R.id.nativeAdLabelContainer),
            context
        )

        nativeContainer.addView(nativeAdView)
    }

    /**
     * Sets the headline and CTA text and rebuilds the ad label first. Then it returns early if the
     * activity is finishing or the ad is null. Otherwise it assigns the headline, CTA, icon and
     * media views to the UnifiedNativeAdView and binds the ad.
     */
    private fun prepareNativeAdView(
        mNativeAd: UnifiedNativeAd?,
        nativeAdView: View,
        iconContainer: ImageView?,
        mediaContainer: RelativeLayout?,
        title: TextView?,
        callToAction: TextView?,
        adLabelContainer: RelativeLayout,
        context: Activity
    ) {
        title?.text = mNativeAd?.headline
        callToAction?.text = mNativeAd?.callToAction

        // A new label is built on every call. The container is cleared first, so rebinding doesn't
        // stack labels. The label sits on a square-cornered, translucent black background.
        val adLabel = TextView(context)
        adLabel.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        adLabel.text = context.getString(R.string.ad_sign)
        adLabel.setPadding(
            5.dpToPx(),
            5.dpToPx(),
            5.dpToPx(),
            5.dpToPx()
        )
        adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        adLabel.setTypeface(null, Typeface.BOLD)
        val gd = GradientDrawable()
        gd.shape = GradientDrawable.RECTANGLE
        gd.cornerRadii = floatArrayOf(
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f
        )
        gd.setColor(Color.parseColor("#77000000"))
        adLabelContainer.background = gd
        adLabel.setTextColor(Color.WHITE)
        adLabelContainer.removeAllViews()
        adLabelContainer.addView(adLabel)

        // When the activity is finishing, the text and label are set already, but nothing is
        // registered with the SDK.
        if (context.isFinishing) {
            return
        }

        if (mNativeAd == null) {
            return
        }

        if (nativeAdView is UnifiedNativeAdView) {
            if (title != null) {
                nativeAdView.headlineView = title
            }
            if (callToAction != null) {
                nativeAdView.callToActionView = callToAction
            }
            if (iconContainer != null) {
                nativeAdView.iconView = iconContainer
            }

            // A MediaView that fills the container replaces its previous content and becomes the
            // ad's media view.
            if (mediaContainer != null) {
                val mediaView = MediaView(context)
                mediaView.layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                mediaContainer.removeAllViews()
                mediaContainer.addView(mediaView)
                nativeAdView.mediaView = mediaView
            }

            nativeAdView.setNativeAd(mNativeAd)
        }
    }

    /**
     * Turns a size in dp into pixels: at density 3.0, 5.dpToPx() is 15 and 3.dpToPx() is 9. The result
     * truncates toward zero.
     */
    private fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Plain holder. Its itemView is the RelativeLayout that onBindViewHolder casts and fills.
     */
    inner class NativeHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Audience Network path: uses the same layouts and styling as populateNativeAd, but wraps them
     * in a NativeAdLayout. It also collects the clickable views for registerViewForInteraction.
     */
    private fun populateNativeFAd(
        context: Activity,
        nativeContainer: RelativeLayout,
        nativeAdSettings: NativeAdSettings,
        nativeAd: NativeAd,
        bigNative: Boolean = true
    ) {
        nativeContainer.removeAllViews()
        val inflater = context.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        nativeContainer.visibility = View.VISIBLE

        val adView = if (bigNative) inflater.inflate(R.layout.native_ad_item_gallery, null)
        else inflater.inflate(R.layout.native_ad_item_small_gallery, null)
        val nativeAdLayout = NativeAdLayout(context)
        nativeAdLayout.addView(adView)

        val gd = GradientDrawable()
        gd.shape = GradientDrawable.RECTANGLE
        if (nativeAdSettings.radiusEnabled) {
            gd.cornerRadii = floatArrayOf(
                5.dpToPx().toFloat(), 5.dpToPx()
                    .toFloat(), 5.dpToPx().toFloat(), 5.dpToPx().toFloat(), 5.dpToPx().toFloat(),
                5.dpToPx().toFloat(), 5.dpToPx().toFloat(), 5.dpToPx().toFloat()
            )
        }
        gd.setColor(nativeAdSettings.ctaBgdColor)
        if (nativeAdSettings.strokeEnabled) {
            gd.setStroke(3.dpToPx(), nativeAdSettings.ctaStrokeColor)
        }

        nativeAdLayout.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA).background = gd
        nativeAdLayout.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA)
            .setTextColor(nativeAdSettings.ctaTextColor)
        nativeAdLayout.findViewById<CMSAutoResizeTextView>(R.id.nativeTitle)
            .setTextColor(nativeAdSettings.titleColor)
        nativeAdLayout.setBackgroundColor(nativeAdSettings.bgdColor)

        // Only the title, CTA and media container that exist in the inflated layout are added.
        // Missing ids are skipped.
        var clickableViews = ArrayList<View>()
        val nativeTitle = nativeAdLayout.findViewById<CMSAutoResizeTextView>(R.id.nativeTitle)
        if (nativeTitle != null) {
            clickableViews.add(nativeTitle)
        }
        val nativeCTA = nativeAdLayout.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA)
        if (nativeCTA != null) {
            clickableViews.add(nativeCTA)
        }
        val mediaContainer = nativeAdLayout.findViewById<RelativeLayout>(R.id.mediaContainer)
        if (mediaContainer != null) clickableViews.add(mediaContainer)

        prepareNativeFAdView(
            nativeAd,
            nativeAdLayout,
            null,
            nativeAdLayout.findViewById(R.id.mediaContainer),
            nativeAdLayout.findViewById(R.id.nativeTitle),
            nativeAdLayout.findViewById(R.id.nativeCTA),
            nativeAdLayout.findViewById(R.id.nativeAdLabelContainer),
            context,
            nativeAdLayout.findViewById(R.id.nativeMustIncludeContainer),
            clickableViews
        )

        nativeContainer.addView(nativeAdLayout)
    }

    /**
     * Uses advertiserName as the title. Puts an AdOptionsView in the must-include container and a
     * MediaView in the media container, then registers the clickable views. The label and
     * early-return steps match prepareNativeAdView.
     */
    private fun prepareNativeFAdView(
        mNativeAd: NativeAd?,
        nativeAdView: View,
        adIcon: ImageView?,
        mediaContainer: RelativeLayout?,
        title: TextView?,
        callToAction: TextView?,
        adLabelContainer: RelativeLayout,
        context: Activity,
        adMustIncludeContainer: RelativeLayout,
        clickableViews: ArrayList<View>
    ) {
        title?.text = mNativeAd?.advertiserName
        callToAction?.text = mNativeAd?.adCallToAction

        val adLabel = TextView(context)
        adLabel.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        adLabel.text = context.getString(R.string.ad_sign)
        adLabel.setPadding(
            5.dpToPx(),
            5.dpToPx(),
            5.dpToPx(),
            5.dpToPx()
        )
        adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        adLabel.setTypeface(null, Typeface.BOLD)

        val gd = GradientDrawable()
        gd.shape = GradientDrawable.RECTANGLE
        gd.cornerRadii = floatArrayOf(
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f
        )
        gd.setColor(Color.parseColor("#77000000"))
        adLabelContainer.background = gd
        adLabel.setTextColor(Color.WHITE)
        adLabelContainer.removeAllViews()
        adLabelContainer.addView(adLabel)

        if (context.isFinishing) {
            return
        }

        if (mNativeAd == null) {
            return
        }

        if (nativeAdView is NativeAdLayout){
            // The options view is built from the ad and its layout, with a white icon on the same
            // translucent black background as the label.
            val adOptionsView =
                AdOptionsView(context, mNativeAd, nativeAdView)
            adOptionsView.setIconColor(Color.WHITE)

            adOptionsView.setBackgroundColor(Color.parseColor("#77000000"))
            adMustIncludeContainer.removeAllViews()
            adMustIncludeContainer.addView(adOptionsView)
        }

        // Registration happens only inside this branch, so a layout without a mediaContainer gets
        // no click handling.
        if (mediaContainer != null) {
            val mediaView = com.facebook.ads.MediaView(context)
            mediaView.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            mediaContainer.removeAllViews()
            mediaContainer.addView(mediaView)

            // Registering clickable areas
            if (adIcon != null)
                // A null icon picks the overload without an icon view. populateNativeFAd always
                // passes null here.
                mNativeAd.registerViewForInteraction(nativeAdView, mediaView, adIcon, clickableViews)
            else
                mNativeAd.registerViewForInteraction(nativeAdView, mediaView, clickableViews)
        }
    }

    /**
     * Holder that binds nothing. It is used for EMPTY rows and by the default createViewHolder.
     */
    inner class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
