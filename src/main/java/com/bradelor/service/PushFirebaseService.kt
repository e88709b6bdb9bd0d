/*
 * Saves each new push token to preferences and turns incoming push messages into a system
 * notification that opens MainActivity with the message's "url" data entry. The messaging library
 * calls the two methods independently, and they share no state.
 */
package com.bradelor.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import app.core.util.PreferenceStore
import com.google.firebase.messaging.RemoteMessage
import com.bradelor.R
import com.bradelor.ui.MainActivity

class PushFirebaseService : com.google.firebase.messaging.FirebaseMessagingService() {

    /**
     * On new token
     */
    override fun onNewToken(token: String) {
        // Stored under "fcm_token", replacing any earlier token.
        val prefs = PreferenceStore(this).prefs
        prefs.edit {
            putString("fcm_token", token)
        }
    }

    /**
     * On message received
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Data-only messages carry no notification payload and are dropped without showing
        // anything.
        if (remoteMessage.notification == null) return

        val title = remoteMessage.notification!!.title
        val body = remoteMessage.notification!!.body
        val data = remoteMessage.data

        val url = data.get("url")

        // If the title, the body or the url is missing, nothing is posted.
        if (title != null && body != null && url != null) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("url", url)
            // If MainActivity is already on top, it gets this intent instead of a new instance
            // being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

            // With request code 0 and FLAG_UPDATE_CURRENT, each push rewrites the url extra of the
            // same PendingIntent.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notificationBuilder = NotificationCompat.Builder(this, "default")
            notificationBuilder.run {
                setSmallIcon(R.drawable.notification_icon)
                setContentTitle(title)
                setContentText(body)
                setContentIntent(pendingIntent)
                setSound(defaultSoundUri)
                setColor(ContextCompat.getColor(this@PushFirebaseService, R.color.colorPrimary))
            }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The id "default" must match the channel id given to the builder, or the
                // notification will not show on Android O and later.
                val notificationChannel = NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            val notification = notificationBuilder.build()
            notification.defaults = Notification.DEFAULT_ALL
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            // The fixed id 0 makes every new notification replace the previous one.
            notificationManager.notify(0, notification)
        }
    }
}
