// Stand-in for the ad SDK's listener of a banner's events, which no registry here serves.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
}
