// Stand-in for the AdMob SDK (not reachable here): the banner size the app sets.
package com.google.android.gms.ads

class AdSize private constructor() {

    companion object {
        @JvmField
        val SMART_BANNER = AdSize()
    }
}
