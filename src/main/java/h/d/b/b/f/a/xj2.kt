package h.d.b.b.f.a

import android.content.Context
import android.util.Log

/**
 * Logs failures and reads string resources.
 */
object xj2 {
    private const val TAG = "xj2"

    fun a(throwable: Throwable) {
        Log.e(TAG, "Failure", throwable)
    }

    fun a(context: Context, resId: Int): String = context.getString(resId)

    fun a(context: Context, resId: Int, arg: String): String = context.getString(resId, arg)
}
