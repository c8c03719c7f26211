// Stand-in for the AdMob SDK (not reachable here): the "no ad" error every load reports.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String) : AdError(code, message)
