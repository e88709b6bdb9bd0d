/*
 * Drives PushFirebaseService directly with RemoteMessages built from bundles. It checks the token
 * the service stores, the notification it posts and the MainActivity that notification opens. A
 * message must carry the notification flag, a title, a body and a "url" data entry before anything
 * is posted.
 */
package com.bradelor.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

import app.core.util.PreferenceStore

import com.bradelor.R
import com.bradelor.ui.MainActivity
import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushFirebaseServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(PushFirebaseService::class.java).create().get()
    private val notifications =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Values go in under the keys Firebase reads: "gcm.n.e" marks a notification payload,
     * "gcm.n.title" and "gcm.n.body" hold its texts, and "url" is a data entry. A null argument
     * leaves its key out.
     */
    private fun push(title: String?, body: String?, url: String?, notification: Boolean = true) {
        val bundle = Bundle()
        if (notification) bundle.putString("gcm.n.e", "1")
        title?.let { bundle.putString("gcm.n.title", it) }
        body?.let { bundle.putString("gcm.n.body", it) }
        url?.let { bundle.putString("url", it) }
        service.onMessageReceived(RemoteMessage(bundle))
    }

    private fun MainActivity.loaded() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun newTokenReplacesTheKeptOne() {
        // Only the last token must remain under "fcm_token".
        service.onNewToken("first")
        service.onNewToken("second")
        assertEquals("second", PreferenceStore(app).prefs.getString("fcm_token", null))
    }

    @Test
    fun pushPostsANotificationThatOpensMainActivityWithItsUrl() {
        // Two pushes with the same title and body must leave one notification, and its tap must
        // carry the later url.
        push("Sale", "Half price today", "https://example.com/old")
        push("Sale", "Half price today", "https://example.com/sale")

        assertEquals(1, notifications.allNotifications.size)
        val notification = notifications.getNotification(0)
        assertEquals("default", notification.channelId)
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT))

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // SINGLE_TOP lets a tap reach a running MainActivity through onNewIntent instead of
        // stacking a new one, which the newIntent step below exercises.
        assertTrue(tap.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals("https://example.com/sale", controller.get().loaded())

        controller.newIntent(Intent(tap).putExtra("url", "https://example.com/next"))
        assertEquals("https://example.com/next", controller.get().loaded())
    }

    @Test
    fun dataOnlyOrIncompleteMessagesPostNothing() {
        // Each call drops one requirement: the notification flag, the title, the body or the url;
        // none may post.
        push("Sale", "Half price today", "https://example.com/sale", notification = false)
        push(null, "Half price today", "https://example.com/sale")
        push("Sale", null, "https://example.com/sale")
        push("Sale", "Half price today", null)
        assertEquals(0, notifications.allNotifications.size)
    }
}
