/*
 * Holds the notification channel IDs, the channel name and a description string as compile-time
 * constants.
 */
package io.pika.pika_staff

object Constants{
    const val CHANNEL_NAME = "Simplified POS Notification"
    const val VIDEO_CHANNEL_ID = "default_notification_channel"
    const val GENERAL_CHANNEL_ID = "default_notification_channel_general"
    const val CHANNEL_DESCRIPTION = "www.sampleapp.example"
}
