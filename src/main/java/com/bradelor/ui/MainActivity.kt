/*
 * Shows a JavaScript-enabled WebView loading the "url" extra of whichever intent started or
 * reached this activity, and has the banner below load, given that WebView. Both entry points
 * share one loader, which skips an intent without the extra.
 */
package com.bradelor.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.bradelor.R

import kotlinx.android.synthetic.main.activity_main.*

/**
 * The launcher: shows the page of its intent's "url" with the banner below it.
 */
class MainActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView.settings.javaScriptEnabled = true
        loadUrlOf(intent)
        bradelorBanner.loadBanner(webView)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest url.
        setIntent(intent)
        loadUrlOf(intent)
    }

    private fun loadUrlOf(intent: Intent) {
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
