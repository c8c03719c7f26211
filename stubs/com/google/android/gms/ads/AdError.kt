// Stand-in for the AdMob SDK (not reachable here): the error handed to the failure callbacks.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String)
