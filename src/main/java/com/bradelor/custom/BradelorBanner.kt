package com.bradelor.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.RelativeLayout
import app.core.util.AppConfig
import app.core.util.ErrorLogger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.bradelor.R
import kotlinx.android.synthetic.main.bradelor_banner.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BradelorBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    var adView: AdView? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.bradelor_banner, this, true)
    }

    /**
     * Load banner
     */
    fun loadBanner(webView: WebView) {
        try {
            // A second call reuses the loaded AdView and only shows it again after half a second,
            // so a new request is never sent.
            if (adView != null) {
                GlobalScope.launch(Dispatchers.Main) {
                    delay(500)
                    adView?.visibility = VISIBLE
                }
            } else {
                adView = AdView(context).apply {
                    id = generateViewId()
                }
                // AppConfig.alternateBannerSize chooses between two fixed ad sizes before loading.
                adView?.adSize = if (AppConfig.alternateBannerSize) AdSize.LARGE_BANNER else AdSize.BANNER
                adView?.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

                adView?.adListener = object : AdListener() {
                    override fun onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Code to be executed when an ad request fails.
                        webView.loadUrl("javascript:bannerFailedGoogle('${adError.message}');")
                    }

                    override fun onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        adView?.visibility = GONE
                        bradelorBannerRoot.visibility = VISIBLE
                        adView?.visibility = VISIBLE
                        if (adView?.parent == null) bradelorBannerRoot.addView(adView)
                    }

                    override fun onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                    }

                    override fun onAdClicked() {
                        // Code to be executed when the user clicks on an ad.
                    }
                }

                val adRequest = AdRequest.Builder().build()
                adView?.loadAd(adRequest)
            }
        } catch (e: Throwable) {
            // Any failure while setting up or loading the banner is logged instead of crashing the
            // page.
            ErrorLogger.log(e)
        }
    }
}
