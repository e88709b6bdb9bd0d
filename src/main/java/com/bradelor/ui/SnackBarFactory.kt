/*
 * Builds one of the activity's two snackbars on demand and serves as the initializer for
 * RedirectActivity's lazy properties. Type 0 is the no-internet bar, while type 1 is the timer bar
 * with its own background colour and centred 17sp text. Both attach to redirectRootLayout, so they
 * can only be built after the activity layout is set; any other type throws.
 */
package com.bradelor.ui

import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.bradelor.R

/**
 * As a () -> Snackbar, an instance can be passed straight to lazy; bartype defaults to 0.
 */
class SnackBarFactory (private val activity: RedirectActivity, private val bartype: Int = 0): () -> Snackbar {
    override fun invoke(): Snackbar =
        when (bartype) {
            // Both bars stay until dismissed.
            0 -> Snackbar.make(
                activity.findViewById(R.id.redirectRootLayout),
                activity.getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE
            )
            1 -> {
                Snackbar.make(
                    activity.findViewById(R.id.redirectRootLayout),
                    activity.getString(R.string.timer_message, activity.timeForBrowsing.toString()),
                    Snackbar.LENGTH_INDEFINITE
                ).apply {
                    this.view.setBackgroundColor(activity.resources.getColor(R.color.timer_snackbar))
                    val sbtext =
                        view.findViewById<TextView>(R.id.snackbar_text)
                    // Text is centred by alignment from API 23 and by horizontal gravity below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sbtext.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    } else {
                        sbtext.gravity =
                            Gravity.CENTER_HORIZONTAL
                    }
                    sbtext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                    // Dropping the font padding removes the extra space above and below the larger
                    // text.
                    sbtext.includeFontPadding = false
                }
            }

            else -> {
                throw NullPointerException()
            }
        }

    }
