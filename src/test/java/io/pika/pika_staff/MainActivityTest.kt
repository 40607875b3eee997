/*
 * Pins how MainActivity and MyFirebaseMessagingService behave under Robolectric: which
 * notification channels they create, the flavor reply and how launch or new-intent DATA reaches
 * Dart. It also covers the NOTIFICATIONS methods and whether a push goes to Dart or to the tray
 * depending on the activity's state. Tests launch the activity or start the service directly, act
 * as Dart through the executor's call and inspect the executor's sent list. Static state outlives
 * each test in the process, so resetProcessState clears it before every test.
 */
package io.pika.pika_staff

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.Serializable
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These getters re-read on each access, so posted is a fresh snapshot of the tray every time
     * it is used.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val posted get() = notificationManager.activeNotifications.map { it.notification }
    /**
     * The reply expected when no notification intent is pending; data-class equality lets
     * assertEquals compare it.
     */
    private val noIntent = DartExecutor.Error("NO INTENT", "NO NOTIFICATION AVAILABLE")

    @Before
    fun resetProcessState() {
        // Without clearing the MainActivity statics and MyNotificationManager's mInstance
        // singleton, a test would see the channel or state left by the one before it.
        MainActivity.notificationMethodChannel = null
        MainActivity.state = null
        MyNotificationManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * setup() drives the activity through create, start and resume, so a launched activity counts
     * as in the foreground.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun dartOf(controller: ActivityController<MainActivity>) = controller.get().flutterEngine.dartExecutor

    private fun push(vararg data: Pair<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        // idle() runs only tasks that are already due and does not advance the clock, so delayed
        // sends have not happened yet.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dataIntent(data: Serializable) = Intent(app, MainActivity::class.java).putExtra("DATA", data)

    /**
     * One second is the delay the Accept test pins: at 999 ms nothing has reached Dart.
     */
    private fun waitOneSecond() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    /**
     * Throws ClassCastException if DATA is not a map.
     */
    private fun PendingIntent.dataTitle() = (shadowOf(this).savedIntent.getSerializableExtra("DATA") as Map<*, *>)["title"]

    @Test
    fun startCreatesBothChannelsWithTheirSounds() {
        launch()
        val video = notificationManager.getNotificationChannel(Constants.VIDEO_CHANNEL_ID)
        val general = notificationManager.getNotificationChannel(Constants.GENERAL_CHANNEL_ID)
        assertEquals("android.resource://io.pika.pika_staff/${R.raw.marimba_ringtone}", video.sound.toString())
        // The video channel's pattern has 60 entries, and the last one is 29500.
        assertEquals(60, video.vibrationPattern.size)
        assertEquals(29500L, video.vibrationPattern[59])
        assertEquals("android.resource://io.pika.pika_staff/${R.raw.marimba_notifi_lucky}", general.sound.toString())
    }

    @Test
    fun flavorIsProduction() {
        assertEquals("production", dartOf(launch()).call("flavor", "getFlavor"))
    }

    @Test
    fun acceptOnACallNotificationReachesDartOneSecondLater() {
        val controller = launch()
        controller.pause().stop()
        push("notificationType" to "VIDEO", "title" to "Dr. Lee", "body" to "Incoming call")
        val accept = posted.single().actions.first { it.title == "Accept" }.actionIntent
        controller.restart().newIntent(shadowOf(accept).savedIntent).resume()
        val dart = dartOf(controller)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertTrue(dart.sent.isEmpty())
        waitOneSecond()
        val (channel, method, arguments) = dart.sent.single()
        assertEquals("NOTIFICATIONS" to "catchNotificationFromBackground", channel to method)
        arguments as Map<*, *>
        assertEquals(listOf("ACCEPT", "Dr. Lee", "VIDEO"), listOf(arguments["action"], arguments["title"], arguments["notificationType"]))
    }

    @Test
    fun launchDataKeepsOnlyReadableEntriesAndAnEmptyAction() {
        val data = hashMapOf<Any?, Any?>("id" to 5, "ok" to true, "name" to "a", "x" to null, 3 to "b", "list" to arrayListOf(1))
        val dart = dartOf(launch(dataIntent(data)))
        waitOneSecond()
        assertEquals(mapOf("id" to 5, "ok" to true, "name" to "a", "action" to ""), dart.sent.single().third)
    }

    @Test
    fun dataThatIsNoMapSendsNothing() {
        val dart = dartOf(launch(dataIntent("text")))
        assertEquals("POSTED", dart.call("NOTIFICATIONS", "getPendingNotification"))
        waitOneSecond()
        assertTrue(dart.sent.isEmpty())
    }

    @Test
    fun getPendingNotificationAnswersNoIntentThenReplaysTheData() {
        val controller = launch()
        val dart = dartOf(controller)
        assertEquals(noIntent, dart.call("NOTIFICATIONS", "getPendingNotification"))
        controller.newIntent(dataIntent(hashMapOf("id" to "5")).putExtra("action", "ACCEPT"))
        waitOneSecond()
        assertEquals("POSTED", dart.call("NOTIFICATIONS", "getPendingNotification"))
        waitOneSecond()
        assertEquals(List(2) { mapOf("id" to "5", "action" to "ACCEPT") }, dart.sent.map { it.third })
    }

    @Test
    fun cancelNotificationsNeedsAPendingIntentThenClearsAll() {
        val controller = launch()
        controller.pause().stop()
        push("notificationType" to "APPOINTMENT", "title" to "Clinic", "body" to "Moved")
        val dart = dartOf(controller)
        assertEquals(noIntent, dart.call("NOTIFICATIONS", "cancelNotifications"))
        assertEquals(1, posted.size)
        controller.restart().newIntent(shadowOf(posted.single().contentIntent).savedIntent).resume()
        assertEquals("POSTED", dart.call("NOTIFICATIONS", "cancelNotifications"))
        assertTrue(posted.isEmpty())
    }

    @Test
    fun otherMethodsReturnTheLastPushData() {
        val dart = dartOf(launch())
        push("notificationType" to "CHAT", "message" to "hi")
        // Returns the whole data map of the latest push.
        assertEquals(mapOf("notificationType" to "CHAT", "message" to "hi"), dart.call("NOTIFICATIONS", "getLastMessage"))
    }

    @Test
    fun pushWhileActiveGoesToDartNotToTheTray() {
        val dart = dartOf(launch())
        push("notificationType" to "VIDEO", "title" to "Dr. Lee")
        // While resumed, the raw data goes out as catchNotificationFromForeground and nothing is
        // posted.
        val (_, method, arguments) = dart.sent.single()
        assertEquals("catchNotificationFromForeground", method)
        assertEquals(mapOf("notificationType" to "VIDEO", "title" to "Dr. Lee"), arguments)
        assertTrue(posted.isEmpty())
    }

    @Test
    fun pushAfterPauseIsACallNotification() {
        val controller = launch()
        controller.pause()
        push("notificationType" to "VIDEO", "title" to "Dr. Lee", "body" to "Incoming call")
        push("notificationType" to "VIDEO", "title" to "Dr. Kim")
        assertTrue(dartOf(controller).sent.isEmpty())
        val call = posted.single { it.text(Notification.EXTRA_TITLE) == "Dr. Lee" }
        assertEquals(Constants.VIDEO_CHANNEL_ID, call.channelId)
        assertEquals("Dr. Lee" to "Incoming call", call.text(Notification.EXTRA_TITLE) to call.text(Notification.EXTRA_TEXT))
        assertNotNull(call.fullScreenIntent)
        assertNotNull(call.getLargeIcon())
        assertTrue(call.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("Accept", "Reject"), call.actions.map { it.title.toString() })
        // The content intent and both action intents carry DATA with the first push's title.
        assertEquals(List(3) { "Dr. Lee" }, (listOf(call.contentIntent) + call.actions.map { it.actionIntent }).map { it.dataTitle() })
    }

    @Test
    fun chatAndAppointmentPushesGoToTheGeneralChannel() {
        // No activity is launched; of the four pushes, the tray ends with exactly two
        // notifications.
        push("title" to "No type")
        push("notificationType" to "CHAT", "title" to "Ward 3", "message" to "Need help")
        // An APPOINTMENT takes its text from body, and message is ignored; a CHAT takes its text
        // from message.
        push("notificationType" to "APPOINTMENT", "title" to "Clinic", "body" to "Moved to 3 pm", "message" to "ignored")
        push("notificationType" to "UNKNOWN", "title" to "Unknown type")
        assertEquals(2, posted.size)
        // false sorts before true, so "Ward 3" comes first and the result is always chat, then
        // appointment, whatever the tray order.
        val (chat, appointment) = posted.sortedBy { it.text(Notification.EXTRA_TITLE) != "Ward 3" }
        assertEquals(listOf(Constants.GENERAL_CHANNEL_ID, Constants.GENERAL_CHANNEL_ID), listOf(chat.channelId, appointment.channelId))
        assertEquals("Need help", chat.text(Notification.EXTRA_TEXT))
        assertEquals(listOf("Reply"), chat.actions.map { it.title.toString() })
        assertEquals("Moved to 3 pm", appointment.text(Notification.EXTRA_TEXT))
        assertEquals(null, appointment.actions)
        // Each notification's contentIntent DATA title matches its own title, in tray order.
        assertEquals(posted.map { it.text(Notification.EXTRA_TITLE) }, posted.map { it.contentIntent.dataTitle() })
    }
}
