/*
 * Runs MainActivity once under Robolectric and prints each step's results instead of asserting
 * them. First it asks the flavor and NOTIFICATIONS channels for answers. It then stops the
 * activity and delivers a push built from the push system property through
 * MyFirebaseMessagingService. It lists the notifications that were posted, reopens the activity
 * through the last one's Accept action or content intent, repeats the Dart calls and delivers the
 * push again while resumed. A counter shared by show and deliver makes each step print only the
 * platform-to-Dart invocations that are new since the previous step.
 */
package io.pika.pika_staff

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: launches MainActivity under Robolectric and plays its hosts' part, Dart on the method channels,
 * FCM delivering -Dpush (key=value pairs, comma-separated) and the user on the notification. Run it with
 * mvn -B -ntp test -Dtest=AppStart -Dpush='notificationType=VIDEO,title=Dr. Lee,body=Incoming call'
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Each comma-separated pair splits at its first "=", so "title=a=b" gives key title and
        // value "a=b". A pair without "=" maps its whole text to itself, a repeated key keeps its
        // last value, and a value cannot contain a comma.
        val push = (System.getProperty("push") ?: "notificationType=VIDEO,title=Dr. Lee,body=Incoming call")
            .split(",").associate { it.substringBefore("=") to it.substringAfter("=") }
        // Read after the paused delivery to list what the service posted to the tray.
        val notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Platform invokeMethod calls land in sent, and call() plays a Dart method call against
        // the handler registered for that channel.
        val dart = controller.get().flutterEngine.dartExecutor
        // Index into dart.sent of the first invocation not yet printed.
        var shown = 0
        fun show(step: String) {
            // Advances the main looper one second so that delayed work runs before printing; the
            // tests show launch data reaching Dart only after that delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println(step)
            for ((channel, method, arguments) in dart.sent.drop(shown)) println("  Dart received $channel.$method $arguments")
            shown = dart.sent.size
        }
        fun deliver(step: String) {
            val intent = Intent("com.google.firebase.MESSAGING_EVENT")
            push.forEach { (key, value) -> intent.putExtra(key, value) }
            // onStartCommand turns this action's string extras into the data map passed to
            // onMessageReceived.
            Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
            show(step)
        }

        // The call runs when the string is built, before show idles, so the reply reflects state
        // before the one-second advance.
        show("Dart: flavor -> ${dart.call("flavor", "getFlavor")}")
        show("Dart: getPendingNotification -> ${dart.call("NOTIFICATIONS", "getPendingNotification")}")
        // Leaves the activity in the background, where the tests expect a push to become a tray
        // notification.
        controller.pause().stop()
        deliver("FCM, app paused: $push")
        for (posted in notificationManager.activeNotifications) posted.notification.run {
            println("  Notification ${posted.id} on $channelId: ${extras.getCharSequence("android.title")}" +
                " / ${extras.getCharSequence("android.text")}, actions ${actions?.map { it.title }.orEmpty()}")
        }
        // With nothing posted, notification and accept stay null and the run only restarts and
        // resumes.
        val notification = notificationManager.activeNotifications.lastOrNull()?.notification
        val accept = notification?.actions?.firstOrNull { it.title == "Accept" }
        controller.restart()
        // Uses the Accept action's intent if one exists, otherwise the content intent; savedIntent
        // is the Intent inside the PendingIntent, delivered between restart and resume.
        if (notification != null) controller.newIntent(shadowOf(accept?.actionIntent ?: notification.contentIntent).savedIntent)
        controller.resume()
        show("User: ${if (notification == null) "opens the app (no notification)" else if (accept != null) "presses Accept" else "taps the notification"}")
        show("Dart: getPendingNotification -> ${dart.call("NOTIFICATIONS", "getPendingNotification")}")
        // Delivered while resumed, so it is expected to reach Dart as a foreground invocation
        // rather than the tray.
        deliver("FCM, app active: $push")
        show("Dart: getLastMessage -> ${dart.call("NOTIFICATIONS", "getLastMessage")}")
        show("Dart: cancelNotifications -> ${dart.call("NOTIFICATIONS", "cancelNotifications")}")
    }
}
