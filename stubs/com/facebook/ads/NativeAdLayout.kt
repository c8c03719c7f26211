// Stand-in for the Audience Network SDK (not reachable here): the frame a native ad is laid out in.
package com.facebook.ads

import android.content.Context
import android.widget.FrameLayout

class NativeAdLayout(context: Context) : FrameLayout(context)
