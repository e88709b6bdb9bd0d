package com.bradelor.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import app.browser.listeners.TimerListener
import app.browser.listeners.WebViewListener

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.bradelor.R

import java.net.URISyntaxException

import kotlinx.android.synthetic.main.activity_redirect.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as the WebViewListener given to its own WebViewController, which calls onPageReady,
 * isNetworkAvailable and showSnackBar on it.
 */
class RedirectActivity : AppCompatActivity(), WebViewListener, TimerListener {

    // region Properties
    var timeForBrowsing: Int? = null
    /**
     * Set by onPause and recomputed every countdown second from the process importance; while it
     * is true the countdown does not decrease.
     */
    var isPaused: Boolean = false
    /**
     * Makes onPageReady start the countdown coroutine only once, although every finished page load
     * calls onPageReady again.
     */
    private var pageReadyHandled = false
    /**
     * Built on first use by SnackBarFactory type 0, so the bar is only created after onCreate has
     * set the layout that holds redirectRootLayout.
     */
    private val noConnectionSnackBar: Snackbar by lazy(SnackBarFactory(activity = this))
    /**
     * Type 1 reads timeForBrowsing when it is first built; later ticks rewrite its message view
     * rather than building a new bar.
     */
    private val timerSnackBar: Snackbar by lazy(SnackBarFactory(activity = this, bartype = 1))
    // endregion

    // region Overrides
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_redirect)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Dark status bar icons need API 23; older versions keep the default icon colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = this.resources.getColor(R.color.ligh_blue)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""

        intent.apply {
            // A missing extra means no countdown, so the finish message shows and toolbar_title2
            // is hidden; an extra of -1 also means no countdown, but then the toolbar texts keep
            // what the layout defines.
            if (hasExtra("TIME_FOR_BROWSING")) {
                timeForBrowsing = getIntExtra("TIME_FOR_BROWSING", -1)
                if (timeForBrowsing != -1) {
                    toolbar_title1.text = getString(R.string.back_message)
                    toolbar_title2.text = getString(R.string.pause_message)
                    toolbar_title2.visibility = View.VISIBLE
                } else {
                    timeForBrowsing = null
                }
            } else {
                toolbar_title1.text = getString(R.string.finish_message)
                toolbar_title2.visibility = View.GONE
            }
        }




        webView.apply {
            webChromeClient = WebChromeClient()
            webViewClient = WebViewController(this@RedirectActivity)
            // Pull-to-refresh reloads the page; onPageReady stops the spinner once the reload
            // finishes.
            swipeToRefreshLayout.setOnRefreshListener { reload() }

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Strips the wv token, which marks the user agent as an Android WebView, handling
                // both the spaced and unspaced form.
                userAgentString = userAgentString.replace(";wv", "").replace("; wv", "")
            }

            // Loads the URL only once a network is present, retrying every second and showing the
            // no-connection bar until then, and gives up once the activity is destroyed.
            GlobalScope.launch(Dispatchers.Main) {
                while (!isDestroyed) {
                    if (isNetworkAvailable()) {
                        loadUrl(intent.getStringExtra("url"))
                        noConnectionSnackBar.dismiss()
                        break
                    }
                    if (!noConnectionSnackBar.isShown) noConnectionSnackBar.show()
                    delay(1000)
                }
            }
        }


    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.redirect_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The pause item is shown only while a countdown is active; a null time hides it.
        val item = menu.findItem(R.id.menu_redirect_pause)
        item.isVisible = timeForBrowsing != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_redirect_pause -> {
            // Result code 3 hands the remaining seconds back to the caller, e.g. 42 if paused with
            // 42 seconds left.
            setResult(3, Intent().apply {
                putExtra("LEFT_TIME_FOR_BROWSING", timeForBrowsing)
            })
            finish()
            true
        }
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The countdown loop reads this flag and stops subtracting until it sees the process in
        // the foreground again.
        isPaused = true
    }

    override fun onBackPressed() {
        if (timerSnackBar.isShown) timerSnackBar.dismiss()
        webView.apply {
            if (canGoBack()) {
                // The entry just before currentIndex is the page goBack would show; canGoBack
                // ensures currentIndex is at least 1.
                val backForwardList = copyBackForwardList()
                val historyUrl = backForwardList.getItemAtIndex(
                    backForwardList.currentIndex - 1
                ).url
                // If that earlier page is the redirect page, back goes to the activity itself
                // instead of stepping the WebView onto it.
                if (historyUrl.contains("adsite.example/redirect")) {
                    super.onBackPressed()
                } else goBack()
            } else {
                // With no history left, the activity finishes with RESULT_OK and a result extra.
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("result", "result")
                })
                finish()
            }
        }
    }
    // endregion

    // region Behaviour Methods
    override fun onTimerTick(timeleft: Int) {


    }

    override fun onTimerFinished() {

    }

    override fun onPageStarted(url: String) {

    }

    override fun onPageReady(url: String?) {

        // Any finished load ends the pull-to-refresh spinner, even when the countdown is off or
        // already running.
        if (swipeToRefreshLayout.isRefreshing) swipeToRefreshLayout.setRefreshing(false)

        if (timeForBrowsing == null || pageReadyHandled) return
        pageReadyHandled = true
        GlobalScope.launch(Dispatchers.Main) {
            delay(1000)
            timerSnackBar.show()
            // The loop runs while more than one second remains, so it stops at 1, not 0: starting
            // from 3 it shows 2, then 1, then leaves the loop.
            while (timeForBrowsing!! > 1) {
                val myProcessInfo = ActivityManager.RunningAppProcessInfo()
                ActivityManager.getMyMemoryState(myProcessInfo)
                // The process counts as in the foreground when getMyMemoryState reports its
                // importance as FOREGROUND or VISIBLE.
                val isForeground = myProcessInfo.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                        myProcessInfo.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                // A return to the foreground after a pause calls onTimerFinished on the default
                // background dispatcher.
                if (isPaused && isForeground){
                    GlobalScope.launch { onTimerFinished() }
                }
                // isPaused then follows the current visibility, so a second spent in the
                // background is not counted.
                isPaused = !isForeground
                delay(1000)
                if (!isPaused) {
                    timeForBrowsing = timeForBrowsing!! - 1
                    // A Snackbar's first child is its SnackbarContentLayout; changing its message
                    // view updates the bar that is already on screen.
                    val messageView =
                        ((timerSnackBar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout).messageView
                    messageView.text =
                        getString(R.string.timer_message, timeForBrowsing.toString())
                }
            }
            // After the last tick it waits briefly, sets result 2 and closes the bar before
            // finishing.
            delay(200)
            setResult(2)
            timerSnackBar.dismiss()
            this@RedirectActivity.finish()
        }
    }

    /**
     * Only Wi-Fi or cellular counts as connected, so other transports such as Ethernet give false,
     * and so does a missing ConnectivityManager. Below API 23 the result comes from
     * activeNetworkInfo, from 23 on from the capabilities of activeNetwork.
     */
    override fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        var result = false
        cm?.run {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val ni = cm.activeNetworkInfo
                if (ni != null) {
                    result = ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE)
                }
            } else {
                val n = cm.activeNetwork
                if (n != null) {
                    val nc = cm.getNetworkCapabilities(n)
                    result = nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                }
            }
        }
        return result

    }

    /**
     * Shows the no-connection bar and checks every second until a network returns or the activity
     * is destroyed, then hides the bar; WebViewController calls it when a link is tapped offline.
     */
    override fun showSnackBar() {
        GlobalScope.launch {
            if (!noConnectionSnackBar.isShown) noConnectionSnackBar.show()
            while (!isNetworkAvailable() && !isDestroyed) delay(1000)
            noConnectionSnackBar.dismiss()
        }
    }

    /**
     * Passes page-finished events and every link navigation to the given listener.
     */
    class WebViewController(private val listener: WebViewListener) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // onPageReady is only called when the page reports progress 100.
            if (view?.progress == 100) {
                listener.onPageReady(url)
            }
            super.onPageFinished(view, url)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest
        ): Boolean {

            // Returning true means the WebView never navigates by itself; every load happens here
            // after the network check, on the main thread as WebView methods require.
            GlobalScope.launch(Dispatchers.Main) {
                listener.apply {
                    if (isNetworkAvailable()) {
                        val url = request.url.toString()
                        if (url.startsWith("intent://")) {
                            try {
                                val context = view!!.context
                                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                if (intent != null) {
                                    // A page may only open activities that accept browsable intents
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    // Clearing component and selector makes resolution depend only
                                    // on action, data and categories, so the page cannot name a
                                    // specific activity.
                                    intent.component = null
                                    intent.selector = null
                                    // Stops the current load before another app or a fallback page
                                    // takes over.
                                    view.stopLoading()
                                    val packageManager = context.packageManager
                                    // MATCH_DEFAULT_ONLY keeps to activities that also accept
                                    // CATEGORY_DEFAULT, which startActivity adds for implicit
                                    // intents.
                                    val info = packageManager.resolveActivity(
                                        intent,
                                        PackageManager.MATCH_DEFAULT_ONLY
                                    )
                                    if (info != null) {
                                        context.startActivity(intent)
                                    } else {
                                        // An intent URI may carry browser_fallback_url; an http(s)
                                        // one is loaded in the WebView when no app handles the intent.
                                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                                        if (fallbackUrl != null && URLUtil.isNetworkUrl(fallbackUrl)) {
                                            view.loadUrl(fallbackUrl)
                                        } else {
                                            // Without an http(s) fallback, the store page for the intent's
                                            // package is opened, but only if some app accepts
                                            // market links.
                                            val uri = Uri.parse("market://details?id=${intent.getPackage()}")
                                            val unrestrictedIntent =
                                                Intent(Intent.ACTION_VIEW).setData(uri)
                                            if (unrestrictedIntent.resolveActivity(packageManager) != null) {
                                                context.startActivity(unrestrictedIntent)
                                            }
                                        }
                                    }
                                }
                            } catch (e: URISyntaxException) {
                                // A malformed intent URI is logged, and the link is then ignored.
                                e.printStackTrace()
                            }
                        } else {
                            // Any other link loads in the same WebView.
                            view?.loadUrl(url)
                        }
                    } else {
                        showSnackBar()
                    }
                }
            }
            return true
        }
    }
    // endregion
}
