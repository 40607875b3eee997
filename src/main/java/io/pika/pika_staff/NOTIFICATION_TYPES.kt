/*
 * Names the notificationType values that displayNotification matches via toString().
 */
package io.pika.pika_staff

enum class NOTIFICATION_TYPES {
    VIDEO,CHAT,APPOINTMENT,DOCUMENT,EMR
}
