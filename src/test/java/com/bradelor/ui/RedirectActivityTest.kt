/*
 * Exercises RedirectActivity, a WebView screen with an optional browsing timer, with two shadows:
 * a WebView that always reports full progress and refuses loads off the main thread, and an
 * ActivityManager that can report the process as backgrounded. Tests start it with a "url" and an
 * optional "TIME_FOR_BROWSING" extra and feed WebViewClient callbacks by hand. They watch the
 * snackbar text, the last loaded url, started activities and the result code. Some work finishes
 * off the main thread, so assertions wait through eventually.
 */
package com.bradelor.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bradelor.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowWebView

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RedirectActivityTest.LoadedWebView::class, RedirectActivityTest.BackgroundedProcess::class])
class RedirectActivityTest {

    /** The WebView engine's part: every page it reports finished is fully loaded. */
    @Implements(WebView::class)
    class LoadedWebView : ShadowWebView() {
        /**
         * Progress 100 means every onPageFinished the tests send arrives with the page complete.
         */
        @Implementation
        protected fun getProgress(): Int = 100

        /** As on a device, loading from any thread but the main one throws. */
        @Implementation
        override fun loadUrl(url: String) {
            check(Looper.myLooper() == Looper.getMainLooper()) { "A WebView method was called off the main thread" }
            super.loadUrl(url)
        }
    }

    /** The system's part: the process reads as in the background for the next [checks] checks. */
    @Implements(ActivityManager::class)
    class BackgroundedProcess : ShadowActivityManager() {
        companion object {
            /**
             * Falls by one on each memory-state call; while it is still positive before the
             * decrement the call reports IMPORTANCE_CACHED, otherwise IMPORTANCE_FOREGROUND. For
             * example, 3 gives three cached reports, then foreground ones. It is static, so a
             * value one test sets carries on until it runs out.
             */
            var checks = 0

            /**
             * getMyMemoryState is static on ActivityManager, so its shadow must be a JVM static,
             * and methodName maps the differently named Kotlin function onto it.
             */
            @JvmStatic
            @Implementation(methodName = "getMyMemoryState")
            fun reportMemoryState(state: ActivityManager.RunningAppProcessInfo) {
                state.importance = if (checks-- > 0) ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                else ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val connectivity =
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    /**
     * The timer extra is added only when time is given, so a bare start has no timer; time = -1 is
     * still put in.
     */
    private fun start(time: Int? = null, url: String = PAGE): RedirectActivity {
        val intent = Intent(app, RedirectActivity::class.java).putExtra("url", url)
        if (time != null) intent.putExtra("TIME_FOR_BROWSING", time)
        return Robolectric.buildActivity(RedirectActivity::class.java, intent).setup().get()
    }

    private fun RedirectActivity.web() = findViewById<WebView>(R.id.webView)

    private fun RedirectActivity.loaded() = shadowOf(web()).lastLoadedUrl

    /** The text of the bar on screen, or null when none is. */
    private fun RedirectActivity.bar() = findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    /**
     * Advances the paused main looper's clock by the given time, running every task due in it, so
     * delays in the activity pass without real waiting.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main thread and waits for background work until the condition holds. */
    private fun eventually(condition: () -> Boolean) {
        // 300 rounds of 10 ms looper time plus a 10 ms real sleep give roughly 3 s of each before
        // the final assert reports a timeout. The looper time this adds moves the timer forward
        // too.
        repeat(300) {
            idle(10)
            if (condition()) return
            // The real sleep lets other threads finish and post their results for the next idle to
            // run.
            Thread.sleep(10)
        }
        assertTrue("condition not met in time", condition())
    }

    /**
     * Hands a main-frame GET with a gesture straight to the activity's WebViewClient, as a tapped
     * link would arrive. The client must claim it by returning true, so the WebView never loads it
     * on its own.
     */
    private fun RedirectActivity.follow(url: String) {
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        assertTrue(shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), request))
    }

    /**
     * Registers an installed app whose activity accepts VIEW intents of the scheme with DEFAULT
     * and BROWSABLE, so intent resolution finds it; until then no app handles the scheme.
     */
    private fun accept(packageName: String, scheme: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        val filter = IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(scheme)
        }
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, filter)
        }
    }

    @Test
    fun pageLoadsOnceTheNetworkComesBack() {
        // Offline at start, the activity must show the no-connection bar and load nothing.
        connectivity.setDefaultNetworkActive(false)
        val activity = start()
        eventually { activity.bar() == app.getString(R.string.no_internet_connection) }
        assertNull(activity.loaded())

        // Once the network returns, the waiting activity must load the page by itself and drop the
        // bar.
        connectivity.setDefaultNetworkActive(true)
        eventually { activity.loaded() == PAGE && activity.bar() == null }
    }

    @Test
    fun toolbarShowsTheTimerTitlesAndPauseOnlyWithATimer() {
        fun RedirectActivity.title(id: Int) = findViewById<TextView>(id)
        fun RedirectActivity.pauseShown(): Boolean {
            // Idling first lets any posted menu update run before the item is read.
            shadowOf(Looper.getMainLooper()).idle()
            return findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_redirect_pause).isVisible
        }

        val timed = start(time = 30)
        assertEquals(app.getString(R.string.back_message), timed.title(R.id.toolbar_title1).text)
        assertEquals(app.getString(R.string.pause_message), timed.title(R.id.toolbar_title2).text)
        assertEquals(View.VISIBLE, timed.title(R.id.toolbar_title2).visibility)
        assertTrue(timed.pauseShown())

        val untimed = start()
        assertEquals(app.getString(R.string.finish_message), untimed.title(R.id.toolbar_title1).text)
        assertEquals(View.GONE, untimed.title(R.id.toolbar_title2).visibility)
        assertFalse(untimed.pauseShown())

        // A negative time must count as no timer, so timeForBrowsing reads null.
        val noTimer = start(time = -1)
        assertEquals(null, noTimer.timeForBrowsing)
        assertFalse(noTimer.pauseShown())
    }

    @Test
    fun readyPageCountsDownOnceThenFinishesWithResult2() {
        val activity = start(time = 3)
        eventually { activity.loaded() == PAGE }
        val client = shadowOf(activity.web()).webViewClient
        // Reporting the same page ready twice checks that a repeat report starts no second
        // countdown.
        client.onPageFinished(activity.web(), PAGE)
        client.onPageFinished(activity.web(), PAGE)

        // Nothing shows within 900 ms of the ready report.
        idle(900)
        assertNull(activity.bar())
        // With time 3 the bar reads 3, 2 and 1 in turn; only after that does the activity finish,
        // with result code 2.
        for (left in 3 downTo 1) {
            eventually { activity.bar() == app.getString(R.string.timer_message, "$left") }
        }
        assertFalse(activity.isFinishing)
        eventually { activity.isFinishing }
        assertEquals(2, shadowOf(activity).resultCode)
    }

    @Test
    fun countdownHoldsWhileTheAppIsInTheBackground() {
        val activity = start(time = 30)
        eventually { activity.loaded() == PAGE }
        shadowOf(activity.web()).webViewClient.onPageFinished(activity.web(), PAGE)
        eventually { activity.bar() == app.getString(R.string.timer_message, "30") }

        // With three background reports queued, 3.5 s of looper time move the count only from 30
        // to 29, and 2 s more only to 28. Time spent in the background does not count down.
        BackgroundedProcess.checks = 3
        idle(3500)
        assertEquals(app.getString(R.string.timer_message, "29"), activity.bar())
        idle(2000)
        assertEquals(app.getString(R.string.timer_message, "28"), activity.bar())
    }

    @Test
    fun pullReloadsAndAReadyPageStopsTheSpinner() {
        val activity = start()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout)
        swipe.isRefreshing = true
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener is
        // read by reflection and called as a pull would.
        val pulled = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        pulled.onRefresh()
        assertEquals(1, shadowOf(activity.web()).reloadInvocations)

        // A finished page must clear the refreshing spinner.
        shadowOf(activity.web()).webViewClient.onPageFinished(activity.web(), PAGE)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun pauseHandsBackTheTimeLeftAndHomeFinishes() {
        // Pause hands the untouched 30 back under "LEFT_TIME_FOR_BROWSING" with result code 3,
        // then finishes.
        val paused = start(time = 30)
        shadowOf(paused).clickMenuItem(R.id.menu_redirect_pause)
        assertEquals(3, shadowOf(paused).resultCode)
        assertEquals(30, shadowOf(paused).resultIntent.getIntExtra("LEFT_TIME_FOR_BROWSING", -1))
        assertTrue(paused.isFinishing)

        val home = start(time = 30)
        shadowOf(home).clickMenuItem(android.R.id.home)
        assertTrue(home.isFinishing)
    }

    @Test
    fun backDismissesTheTimerAndGoesBackInHistory() {
        val activity = start(time = 30)
        eventually { activity.loaded() == PAGE }
        val web = shadowOf(activity.web())
        // PAGE goes into history and is reported ready so the timer bar shows before back is
        // pressed.
        web.pushEntryToHistory(PAGE)
        web.webViewClient.onPageFinished(activity.web(), PAGE)
        eventually { activity.bar() == app.getString(R.string.timer_message, "30") }

        // With a second entry on top, back must dismiss the timer bar and return to PAGE, keeping
        // the activity open.
        web.pushEntryToHistory("https://shop.example/item")
        activity.onBackPressed()
        eventually { activity.bar() == null }
        assertEquals(PAGE, activity.web().url)
        assertFalse(activity.isFinishing)

        // With PAGE the only entry left, back finishes with RESULT_OK and a "result" extra of
        // "result".
        activity.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("result", shadowOf(activity).resultIntent.getStringExtra("result"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOntoTheRedirectPageLeavesTheActivity() {
        val activity = start()
        // The bottom entry is the redirect page; back would land on it from the shop page. The
        // activity must instead finish with RESULT_CANCELED and leave the WebView on the shop
        // page.
        shadowOf(activity.web()).pushEntryToHistory("https://adsite.example/redirect?to=shop")
        shadowOf(activity.web()).pushEntryToHistory("https://shop.example/item")
        activity.onBackPressed()
        assertEquals("https://shop.example/item", activity.web().url)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksLoadInTheWebViewWhenOnline() {
        val activity = start()
        eventually { activity.loaded() == PAGE }
        activity.follow("https://example.com/next")
        eventually { activity.loaded() == "https://example.com/next" }
    }

    @Test
    fun intentLinksOpenAnAppElseTheFallbackElseTheMarket() {
        val activity = start()
        eventually { activity.loaded() == PAGE }
        val started = shadowOf(activity)

        // A file fallback must be refused: nothing opens and PAGE stays loaded.
        activity.follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
                "S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2Fscanner.html;end")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PAGE, activity.loaded())

        // With an https fallback and no app for zxing, the fallback loads in the WebView.
        activity.follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
                "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscanner;end")
        eventually { activity.loaded() == "https://example.com/scanner" }

        // With no fallback but a market handler installed, the store page for the link's package
        // opens.
        accept("com.example.store", "market")
        activity.follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")
        eventually { started.peekNextStartedActivity() != null }
        assertEquals(Uri.parse("market://details?id=com.example.scanner"), started.nextStartedActivity.data)

        accept("com.example.scanner", "zxing")
        activity.follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")
        eventually { started.peekNextStartedActivity() != null }
        val opened = started.nextStartedActivity
        assertEquals(Uri.parse("zxing://scan/"), opened.data)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun malformedIntentLinksAreIgnored() {
        val activity = start()
        eventually { activity.loaded() == PAGE }
        // X. is no extra type the intent URI format defines, so the link cannot be parsed; PAGE
        // stays and nothing starts.
        activity.follow("intent://scan/#Intent;scheme=zxing;X.bad=1;end")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PAGE, activity.loaded())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linksOfflineShowTheNoConnectionBarUntilTheNetworkComesBack() {
        val activity = start()
        eventually { activity.loaded() == PAGE }
        connectivity.setDefaultNetworkActive(false)
        // A link followed offline shows the bar until the network returns. PAGE then stays loaded,
        // and the link is not retried.
        activity.follow("https://example.com/next")
        eventually { activity.bar() == app.getString(R.string.no_internet_connection) }

        connectivity.setDefaultNetworkActive(true)
        eventually { activity.bar() == null }
        assertEquals(PAGE, activity.loaded())
    }

    @Test
    fun snackBarFactoryMakesTheTwoBarsAndRefusesOtherTypes() {
        val activity = start(time = 30)
        val noConnection = SnackBarFactory(activity).invoke()
        assertEquals(app.getString(R.string.no_internet_connection),
            noConnection.view.findViewById<TextView>(R.id.snackbar_text).text.toString())

        // Bar type 1 is the timer bar: it shows the activity's start time in centred text on the
        // timer_snackbar colour.
        val timer = SnackBarFactory(activity, bartype = 1).invoke()
        val text = timer.view.findViewById<TextView>(R.id.snackbar_text)
        assertEquals(app.getString(R.string.timer_message, "30"), text.text.toString())
        assertEquals(View.TEXT_ALIGNMENT_CENTER, text.textAlignment)
        assertEquals(app.getColor(R.color.timer_snackbar), (timer.view.background as ColorDrawable).color)

        // Any other bar type must throw rather than build a bar.
        assertTrue(runCatching { SnackBarFactory(activity, bartype = 2).invoke() }.isFailure)
    }

    private companion object {
        const val PAGE = "https://example.com/page"
    }
}
