/*
 * Receives Firebase push messages and sends each message's data either to the running Flutter UI
 * or to a system notification. The latest data map is kept in a companion field that MainActivity
 * returns to Dart on request.
 */
package io.pika.pika_staff

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService: FirebaseMessagingService() {
    companion object{
        /**
         * Replaced on every message, so it holds only the latest payload.
         */
        var dataMap: HashMap<String, Any> = HashMap()
    }
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("onMessageReceived", remoteMessage.toString())
        dataMap = HashMap(remoteMessage.data)
        if(MainActivity.notificationMethodChannel != null && MainActivity.state == "active"){
            // The channel call is posted to the main looper because Flutter platform channels must
            // be used on the main thread.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                MainActivity.notificationMethodChannel!!.invokeMethod("catchNotificationFromForeground", HashMap(remoteMessage.data))
            }
        }else{
            val notifier = MyNotificationManager.getInstance(this)
            notifier.displayNotification(HashMap(remoteMessage.data))
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }
}
