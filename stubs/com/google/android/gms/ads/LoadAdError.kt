// Stand-in for the ad SDK's load error, which no registry here serves: b is its message.
package com.google.android.gms.ads

class LoadAdError(val b: String)
