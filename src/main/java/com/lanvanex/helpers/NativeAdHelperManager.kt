/*
 * Renders a Google Mobile Ads unified native ad into a RelativeLayout supplied by the caller.
 * populateNativeAd clears the container and inflates the large or small layout. It wraps that
 * layout in a UnifiedNativeAdView, applies the colours and call-to-action shape from
 * NativeAdSettings, and passes the child views it finds to prepareNativeAdView. That helper fills
 * in the headline and call-to-action text, rebuilds the "AD" label, registers the asset and media
 * views, and binds the ad. All pixel sizes come from the private dpToPx extension.
 */
package com.lanvanex.helpers

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lanvanex.R
import com.lanvanex.custom_components.CMSAutoResizeTextView
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

class NativeAdHelperManager {

    /**
     * Styling options for one rendered ad. Every colour field is a colour resource ID that is
     * resolved through ContextCompat.getColor, not a raw ARGB value.
     */
    data class NativeAdSettings(
            var radiusEnabled: Boolean = false,
            var strokeEnabled: Boolean = false,
            var bgdColor: Int = 0,
            var titleColor: Int = 0,
            var ctaTextColor: Int = 0,
            var ctaBgdColor: Int = 0,
            var ctaStrokeColor: Int = 0,
            var nativeContainerPaddingPercent: Float = 0f
    )

    companion object {
        /**
         * Replaces whatever the container shows with a freshly inflated ad, and bigNative picks
         * which of the two layouts to use. Both layouts need the nativeCTA, nativeTitle,
         * mediaContainer and nativeAdLabelContainer IDs that are looked up below, or the lookups
         * return null and the calls on them fail.
         */
        fun populateNativeAd(
                activity: Activity,
                nativeContainer: RelativeLayout,
                nativeAdSettings: NativeAdSettings,
                unifiedNativeAd: UnifiedNativeAd,
                bigNative : Boolean = true
        ) {
            // Clearing first means that repeated calls swap the ad instead of stacking several ads
            // in the container.
            nativeContainer.removeAllViews()
            val inflater = activity.applicationContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            nativeContainer.visibility = View.VISIBLE
          var adView:View
            if(bigNative){
                 // Because the parent is null, the inflated root's layout_* attributes are
                 // dropped, and it gets default params when it is added to nativeAdView.
                 adView = inflater.inflate(R.layout.native_ad_item, null)
            }
            else{
                 adView = inflater.inflate(R.layout.native_ad_item_small, null)
            }

            val nativeAdView = UnifiedNativeAdView(activity)
            nativeAdView.addView(adView)
            // The ad is bound here and bound again at the end of prepareNativeAdView, after the
            // asset views have been registered.
            nativeAdView.setNativeAd(unifiedNativeAd)


            val cta = GradientDrawable()
            cta.shape = GradientDrawable.RECTANGLE
            if (nativeAdSettings.radiusEnabled) {
                // The eight values are an x and a y radius for each of the four corners; at
                // density 2.75, 5 dp becomes 13 px after truncation.
                val radius = 5.dpToPx.toFloat()
                cta.cornerRadii =
                        floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
            }
            cta.setColor(ContextCompat.getColor(activity, nativeAdSettings.ctaBgdColor))
            if (nativeAdSettings.strokeEnabled)
                // At density 2.75 the 3 dp stroke width becomes 8 px.
                cta.setStroke(
                        3.dpToPx,
                        ContextCompat.getColor(activity, nativeAdSettings.ctaStrokeColor)
                )
            nativeAdView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA).background = cta
            nativeAdView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA)
                    .setTextColor(
                            ContextCompat.getColor(activity, nativeAdSettings.ctaTextColor)
                    )
            nativeAdView.findViewById<CMSAutoResizeTextView>(R.id.nativeTitle)
                    .setTextColor(ContextCompat.getColor(activity, nativeAdSettings.titleColor))
            nativeAdView.setBackgroundColor(ContextCompat.getColor(activity, nativeAdSettings.bgdColor))
           val mediaContainer = nativeAdView.findViewById<RelativeLayout>(R.id.mediaContainer)
            val titleTv = nativeAdView.findViewById<CMSAutoResizeTextView>(R.id.nativeTitle)
            val ctaTv = nativeAdView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA)
            val nativeAdLabelContainer = nativeAdView.findViewById<RelativeLayout>(R.id.nativeAdLabelContainer)

            // adIcon is passed as null, so this path never registers an icon view with the ad.
            prepareNativeAdView(unifiedNativeAd, nativeAdView, null, mediaContainer,          titleTv, ctaTv, nativeAdLabelContainer, activity)
                // Add the native ad view to the native ad view container



            nativeContainer.addView(nativeAdView)
        }

        /**
         * Sets the texts and the label first. Only when the activity is not finishing, the ad is
         * non-null and adView is a UnifiedNativeAdView does it register the asset views and bind
         * the ad.
         */
        private fun prepareNativeAdView(
                unifiedNativeAd: UnifiedNativeAd?,
                adView: View,
                adIcon: ImageView?,
                adMediaContent: RelativeLayout?,
                adTitle: TextView?,
                adCallToAction: TextView?,
                adLabelContainer: RelativeLayout,
                activity: Activity
        ) {

            adTitle?.text = unifiedNativeAd?.headline
            adCallToAction?.text = unifiedNativeAd?.callToAction

            // The label is built in code on each call, and wrap-content sizing lets it fit its 5
            // dp padding around the 12 sp bold text.
            val textView = TextView(activity)
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            textView.layoutParams = params
            textView.text = "AD"
            val padding = 5.dpToPx
            textView.setPadding(padding, padding, padding, padding)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f)
            textView.setTypeface(null, Typeface.BOLD)
            val labelBackground = GradientDrawable()
            labelBackground.shape = GradientDrawable.RECTANGLE
            // A zero radius gives the label square corners.
            val radius = 0f
            labelBackground.cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
            labelBackground.setColor(Color.parseColor("#77000000"))
            adLabelContainer.background = labelBackground


            textView.setTextColor(Color.WHITE)
            // Clearing here keeps a single label when the same container is reused.
            adLabelContainer.removeAllViews()
            adLabelContainer.addView(textView)
            // The texts and the label above stay in place even when this early return is taken.
            if (activity.isFinishing || unifiedNativeAd == null || adView !is UnifiedNativeAdView) {
                return
            }
            if (adTitle != null) {
                adView.headlineView = adTitle
            }
            if (adCallToAction != null) {
                adView.callToActionView = adCallToAction
            }
            if (adIcon != null) {
                adView.iconView = adIcon
            }
            if (adMediaContent != null) {
                // A new MediaView fills the media container, and the old children are removed so
                // that only the current ad's media shows.
                val mediaView = MediaView(activity)
                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                )
                mediaView.layoutParams = params
                adMediaContent.removeAllViews()
                adMediaContent.addView(mediaView)
                adView.mediaView = mediaView
            }
            adView.setNativeAd(unifiedNativeAd)
        }

        /**
         * Multiplies by the system display density and truncates, so 3 dp at density 1.5 gives
         * 4.5, which becomes 4 px.
         */
        private val Int.dpToPx: Int
            get() {
                return (this * Resources.getSystem().displayMetrics.density).toInt()
            }

    }
}
