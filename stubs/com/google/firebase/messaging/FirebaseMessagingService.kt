// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService; delivery needs Google Play services and a
// Firebase project, neither here. onStartCommand does what Play services do: it turns a delivered
// com.google.firebase.MESSAGING_EVENT intent's string extras into a RemoteMessage for onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == "com.google.firebase.MESSAGING_EVENT" && extras != null) {
            val data = HashMap<String, String>()
            for (key in extras.keySet()) extras.getString(key)?.let { data[key] = it }
            onMessageReceived(RemoteMessage(data))
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
