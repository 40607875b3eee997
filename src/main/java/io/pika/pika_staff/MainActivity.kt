/*
 * Hosts the Flutter UI and connects it to notifications over two method channels. The "flavor"
 * channel answers with the build flavor, and the "NOTIFICATIONS" channel carries notification data
 * both ways. Engine setup registers plugins, creates the notification channels and installs the
 * channel handler, and only then processes the launch intent. An intent with a "DATA" extra is
 * kept as pendingIntent, its payload is filtered into data, and one second later it is sent to
 * Dart. The companion's channel and state are read by MyFirebaseMessagingService to choose between
 * sending data to Dart and showing a system notification.
 */
package io.pika.pika_staff

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterActivity() {
    /**
     * Filtered payload from the last intent with readable "DATA"; handleIntent must set it before
     * throwData reads it.
     */
    lateinit var data: HashMap<String, Any>
    /**
     * Last intent that carried a "DATA" extra, kept so Dart can ask for it again through
     * getPendingNotification.
     */
    var pendingIntent: Intent? = null

    companion object{
        /**
         * Shared with the messaging service; null until configureFlutterEngine has run.
         */
        var notificationMethodChannel: MethodChannel? = null
        /**
         * Set to "active" or "paused" by lifecycle callbacks; the messaging service sends data to
         * Dart only when it equals "active".
         */
        var state: String? = null
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        buildNotificationChannel()
        MethodChannel(flutterEngine.dartExecutor, "flavor").setMethodCallHandler{ _, result ->
            result.success(BuildConfig.FLAVOR)
        }
        notificationMethodChannel = MethodChannel(flutterEngine.dartExecutor, "NOTIFICATIONS")

        buildHandlerForNotificationChannel()

        // Runs last so that the NOTIFICATIONS channel exists before a launch intent's data is
        // scheduled for Dart.
        handleIntent(intent)
    }

    private fun buildHandlerForNotificationChannel() {
        // getPendingNotification replays the stored intent and answers "POSTED" at once, although
        // the data reaches Dart one second later. cancelNotifications removes all of the app's
        // notifications. Any other method name returns the latest message data kept by the
        // messaging service.
        notificationMethodChannel!!.setMethodCallHandler { methodCall, result ->
            if(methodCall.method == "getPendingNotification"){
                // Both named methods fail with "NO INTENT" until this activity instance has seen
                // an intent with a "DATA" extra.
                if(pendingIntent == null){
                    result.error("NO INTENT","NO NOTIFICATION AVAILABLE", null)
                    return@setMethodCallHandler
                }
                handleIntent(pendingIntent!!)
                result.success("POSTED")
            }else if(methodCall.method == "cancelNotifications"){
                if(pendingIntent == null){
                    result.error("NO INTENT","NO NOTIFICATION AVAILABLE", null)
                    return@setMethodCallHandler
                }
                val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancelAll()
                result.success("POSTED")
            }
            else{
                result.success(MyFirebaseMessagingService.dataMap)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        MainActivity.state = "active"
    }

    private fun buildNotificationChannel() {
        // This ringtone goes only to the video channel; the general channel builds its own sound.
        val sound = Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.marimba_ringtone}")
        // Notification channels exist only from API 26, so nothing is created on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            buildVideoChannel(importance, sound, notificationManager)
            buildGeneralChannel(importance, notificationManager)
            Log.d("NATIVE LOG","Video Notification Channel Created")
        }
    }

    private fun buildGeneralChannel(importance: Int, notificationManager: NotificationManager) {
        val sound = Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.marimba_notifi_lucky}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelForGeneralCall = NotificationChannel(
                Constants.GENERAL_CHANNEL_ID,
                "SampleApp general Notifications",
                importance
            )
            addChannelProperties(channelForGeneralCall, "Notification Channel for general  notifications in SampleApp")
            //creating audio attributes
            val audio  = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            channelForGeneralCall.setSound(sound,  audio)
            notificationManager.createNotificationChannel(channelForGeneralCall)
        }
    }

    private fun buildVideoChannel(importance: Int, sound: Uri, notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Delays alternate between off and on, starting with off, growing by 500 ms each time:
            // 0, 500, 1000 … 29500 ms. The total is 500 × 1770 = 885000 ms.
            val vibrationPatternSize = 60
            val vibrationPattern = LongArray(vibrationPatternSize)
            for (i in 0 until vibrationPatternSize) {
                vibrationPattern[i] = (i * 500).toLong()
            }
            val channelForVideoCall = NotificationChannel(
                Constants.VIDEO_CHANNEL_ID,
                "SampleApp Call Notifications",
                importance
            )
            addChannelProperties(channelForVideoCall, "Notification Channel for Video call notifications in SampleApp")
            //creating audio attributes
            val audio  = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            channelForVideoCall.setSound(sound,  audio)
            channelForVideoCall.vibrationPattern = vibrationPattern
            notificationManager.createNotificationChannel(channelForVideoCall)
        }
    }

    /**
     * Both channels get their description, a gray light and enabled lights through this one call.
     */
    private fun addChannelProperties(channel: NotificationChannel, descriptionText: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel.description = descriptionText
            channel.lightColor = Color.GRAY
            channel.enableLights(true)
        }
    }

    /**
     * Only intents with a "DATA" extra are stored and forwarded. If the payload cannot be read,
     * the intent is still stored as pending but nothing is sent.
     */
    private fun handleIntent(intent: Intent) {
        Log.d("Intent data", intent.toString())
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (intent != null) {
            if (intent.hasExtra("DATA")) {
                pendingIntent = intent
                val extraData = readDataExtra(intent)
                if (extraData != null) {
                    data = extraData
                    // Added after filtering, so "action" is always present in what Dart receives
                    // and holds "" when the intent has no such extra.
                    data["action"] = intent.getStringExtra("action") ?: ""
                    delayAndThrowData()
                }
            }
        }else{
            notificationManager.cancelAll()
            Log.d("intent data -->", "Intent unavailable")
        }
    }

    /**
     * Returns null when the extra is missing, unreadable or not a map. Otherwise it returns a copy
     * that keeps only String keys with String, Number or Boolean values.
     */
    private fun readDataExtra(intent: Intent): HashMap<String, Any>? {
        val extra: Any? = try {
            // From API 33 the typed overload is used; older versions use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra("DATA", HashMap::class.java)
            } else {
                intent.getSerializableExtra("DATA")
            }
        } catch (e: RuntimeException) {
            Log.d("Intent data", "Unreadable notification data")
            null
        }
        if (extra !is Map<*, *>) return null
        val result = HashMap<String, Any>()
        for ((key, value) in extra) {
            // For example, {"id"=5, "x"=null, 3="a"} becomes {"id"=5}.
            if (key is String && value != null && (value is String || value is Number || value is Boolean)) {
                result[key] = value
            }
        }
        return result
    }

    private fun delayAndThrowData() {
        // Handler() binds to the calling thread's looper, and throwData runs there one second
        // later.
        Handler().postDelayed({
            throwData()
        }, 1000)
    }

    private fun throwData() {
        Log.d("Intent throwing --> ", data.toString())
        // Requires configureFlutterEngine to have run, because the channel is dereferenced with
        // !!.
        notificationMethodChannel!!.invokeMethod("catchNotificationFromBackground", data)
    }

    /**
     * Intents delivered to the running activity take the same path as the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        Log.d("onNewIntent", intent.toString())
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        MainActivity.state = "active"
    }

    override fun onPause() {
        super.onPause()
        // Pause and destroy both mark the app "paused", so new messages become system
        // notifications.
        MainActivity.state = "paused"
    }

    override fun onDestroy() {
        super.onDestroy()
        MainActivity.state = "paused"
    }

}
