// Stand-in for the ad SDK's banner view, which no registry here serves: it shows no ad and
// reports a load as loaded when the device has an active network, else as failed.
package com.google.android.gms.ads

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    /** Reports the result to adListener on the main thread. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (connectivity.activeNetwork != null) adListener?.onAdLoaded()
            else adListener?.onAdFailedToLoad(LoadAdError("No network connection"))
        }
    }
}
