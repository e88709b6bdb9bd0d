// Stand-in for the ad SDK's banner sizes, which no registry here serves.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val h_3 = AdSize(320, 100)
        @JvmField val l = AdSize(320, 50)
    }
}
