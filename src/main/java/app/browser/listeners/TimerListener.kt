package app.browser.listeners

/**
 * Receives the browsing timer's ticks and its end.
 */
interface TimerListener {
    fun onTimerTick(timeleft: Int)
    fun onTimerFinished()
}
