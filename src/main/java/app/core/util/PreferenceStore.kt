/*
 * Opens one private SharedPreferences file, named from the package name plus "_preferences", for
 * shared use.
 */
package app.core.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's SharedPreferences.
 */
class PreferenceStore(context: Context) {
    val prefs: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}
