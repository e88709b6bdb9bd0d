/*
 * Checks the banner under MainActivity. A loaded ad must sit visibly in the banner's root at the
 * size AppConfig picks. A failed load must hide the root and call a JavaScript function in the
 * page. A repeat loadBanner call must reuse the same AdView and show it after half a second. Each
 * start idles the main looper so the AdView's posted load result arrives before any assertion.
 */
package com.bradelor.custom

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import app.core.util.AppConfig

import com.bradelor.R
import com.bradelor.ui.MainActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BradelorBannerTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra("url", "https://example.com/")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.banner() = findViewById<BradelorBanner>(R.id.bradelorBanner)

    private fun MainActivity.bannerRoot() = banner().findViewById<ViewGroup>(R.id.bradelorBannerRoot)

    /**
     * AppConfig is one process-wide object, so a test that flips the size must reset it or later
     * tests inherit LARGE_BANNER.
     */
    @After
    fun resetConfig() {
        AppConfig.alternateBannerSize = false
    }

    @Test
    fun loadedAdShowsInTheBannerAtTheConfiguredSize() {
        val activity = start()
        val adView = activity.banner().adView!!
        assertEquals(View.VISIBLE, activity.bannerRoot().visibility)
        assertSame(activity.bannerRoot(), adView.parent)
        assertSame(AdSize.BANNER, adView.adSize)
        // After the listener fires again, the AdView must still hang from the same root.
        adView.loadAd(AdRequest.Builder().build()) // the SDK's refresh
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(activity.bannerRoot(), adView.parent)

        AppConfig.alternateBannerSize = true
        // The flag is set before a fresh activity starts, so the size is checked on a newly built
        // banner.
        assertSame(AdSize.LARGE_BANNER, start().banner().adView!!.adSize)
    }

    @Test
    fun failedAdTellsThePage() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no default network active, the AdView reports onAdFailedToLoad with "No network
        // connection", the message the page call below must carry.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        val activity = start()
        assertEquals(View.GONE, activity.bannerRoot().visibility)
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("javascript:bannerFailedGoogle('No network connection');",
            shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun secondCallShowsTheLoadedAdAgainAfterHalfASecond() {
        val activity = start()
        val adView = activity.banner().adView!!
        // Hiding the ad first lets the test see the second call make it visible again.
        adView.visibility = View.GONE

        activity.banner().loadBanner(activity.findViewById(R.id.webView))
        // At 400 ms the ad is still hidden; the next 100 ms crosses the 500 ms mark where it must
        // reappear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, adView.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.VISIBLE, adView.visibility)
        assertSame(adView, activity.banner().adView)
        // One child means the second call added no new AdView beside the first.
        assertEquals(1, activity.bannerRoot().childCount)
    }
}
