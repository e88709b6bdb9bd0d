/*
 * Writes failures with their stack traces to the Android error log.
 */
package app.core.util

import android.util.Log

/**
 * Logs failures.
 */
object ErrorLogger {
    private const val TAG = "ErrorLogger"

    fun log(throwable: Throwable) {
        Log.e(TAG, "Failure", throwable)
    }
}
