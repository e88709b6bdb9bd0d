/*
 * Starts MainActivity with a "url" extra and checks, through the shadow WebView's last loaded url,
 * that creation loads that address. setup runs create, start and resume, so the load happens
 * before the assertion.
 */
package com.bradelor.ui

import android.content.Intent
import android.webkit.WebView

import com.bradelor.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsTheUrlOfItsIntent() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("url", "https://example.com/start")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://example.com/start", shadowOf(webView).lastLoadedUrl)
    }
}
