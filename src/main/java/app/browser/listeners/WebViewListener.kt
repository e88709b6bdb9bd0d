package app.browser.listeners

/**
 * What a page's WebViewClient reports to its screen.
 */
interface WebViewListener {
    fun onPageStarted(url: String)
    fun onPageReady(url: String?)
    fun isNetworkAvailable(): Boolean
    fun showSnackBar()
}
