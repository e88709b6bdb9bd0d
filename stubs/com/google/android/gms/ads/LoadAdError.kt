// Stand-in for the ad SDK's load error, which no registry here serves: it carries its message.
package com.google.android.gms.ads

class LoadAdError(val message: String)
