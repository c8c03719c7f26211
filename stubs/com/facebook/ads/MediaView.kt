// Stand-in for the Audience Network SDK (not reachable here): the native ad's media area; shows nothing.
package com.facebook.ads

import android.content.Context
import android.widget.FrameLayout

class MediaView(context: Context) : FrameLayout(context)
