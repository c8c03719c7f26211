// Stand-in for the AdMob SDK (not reachable here): the native ad's media area; shows nothing.
package com.google.android.gms.ads.formats

import android.content.Context
import android.widget.FrameLayout

class MediaView(context: Context) : FrameLayout(context)
