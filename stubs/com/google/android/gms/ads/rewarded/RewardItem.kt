// Stand-in for the AdMob SDK (not reachable here): a reward. The stand-in never gives one.
package com.google.android.gms.ads.rewarded

interface RewardItem
