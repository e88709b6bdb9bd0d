// Stand-in for the ad SDK's banner sizes, which no registry here serves.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val LARGE_BANNER = AdSize(320, 100)
        @JvmField val BANNER = AdSize(320, 50)
    }
}
