package g.o

/**
 * Receives the browsing timer's ticks and its end.
 */
interface g_2 {
    fun onTimerTick(timeleft: Int)
    fun onTimerFinished()
}
