/*
 * Turns a string map into a posted Android notification through the single instance handed out by
 * getInstance. displayNotification gives the map a random id and builds the tap PendingIntent. The
 * notificationType value then picks one builder method, which fills mBuilder. Finally it attaches
 * the tap intent and posts the notification under that id. The builder methods share state through
 * the mBuilder and pendingIntent fields, so the call order in displayNotification matters. Every
 * intent opens MainActivity with the same map and an action extra, on request codes derived from
 * the id.
 */
package io.pika.pika_staff

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationCompat
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * The constructor is private, so instances come only from getInstance, which keeps the context of
 * its first call.
 */
class MyNotificationManager private constructor(private val mCtx: Context) {

   /**
    * Set by whichever showNotificationFor method displayNotification picks, and read there after
    * the branch.
    */
   lateinit var mBuilder:NotificationCompat.Builder
     lateinit var mNotifyMgr: NotificationManager
     /**
      * Tap intent for the current notification, written by buildPendingIntent and also used as the
      * video full-screen intent.
      */
     lateinit var pendingIntent: PendingIntent

    /**
     * Mutates the caller's map: any incoming id is replaced, and the map travels on in every
     * intent extra.
     */
    fun displayNotification(data:HashMap<String,String>) {
       // Ids run from 0 to 32566 inclusive; if two notifications draw the same id, the later
       // notify replaces the earlier one.
       data["id"] =  (Random.nextInt(0..32566)).toString()
        // Must come before the branch, because showNotificationForVideo reads pendingIntent for
        // its full-screen intent.
        buildPendingIntent(data)

        // DOCUMENT and EMR reuse the appointment layout. A missing or unknown type shows nothing.
        if(data["notificationType"] == NOTIFICATION_TYPES.APPOINTMENT.toString()){
            showNotificationForAppointment(data)
        }else if(data["notificationType"] == NOTIFICATION_TYPES.CHAT.toString()){
            showNotificationForChat(data)
        }else if(data["notificationType"] == NOTIFICATION_TYPES.DOCUMENT.toString()){
            showNotificationForAppointment(data)
        }else if(data["notificationType"] == NOTIFICATION_TYPES.EMR.toString()){
            showNotificationForAppointment(data)
        }else if(data["notificationType"] == NOTIFICATION_TYPES.VIDEO.toString()){
            showNotificationForVideo(data)
        }else{
            return
        }

        // Reached only after a branch has assigned mBuilder, so the lateinit field is initialised
        // here.
        mBuilder.setContentIntent(pendingIntent);
         mNotifyMgr = initNotifManager()
        // The id was written above as a decimal number, so both the !! and toInt() succeed.
        mNotifyMgr.notify( data["id"]!!.toInt(), mBuilder.build())
    }

    private fun initNotifManager(): NotificationManager {
        mNotifyMgr = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return mNotifyMgr
    }

    /**
     * Used for APPOINTMENT, DOCUMENT and EMR; posts on the general channel with an event category.
     */
    private fun showNotificationForAppointment(data: HashMap<String, String>) {
        val soundUri: Uri = Uri.parse( "android.resource://${mCtx.packageName}/" + R.raw.marimba_notifi_lucky)

        mBuilder = NotificationCompat.Builder(mCtx, Constants.GENERAL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_round_videocam_24)
            .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.drawable.ic_launcher))
            .setContentTitle(getTitle(data))
            .setContentText(getMessage(data))
            .setAutoCancel(true)
            .setSound(soundUri)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
    }

    /**
     * Its Reply action opens MainActivity with action ACCEPT, on request code id * 3 + 1.
     */
    private fun showNotificationForChat(data: HashMap<String, String>) {
        val soundUri: Uri = Uri.parse( "android.resource://${mCtx.packageName}/" + R.raw.marimba_notifi_lucky)

        mBuilder = NotificationCompat.Builder(mCtx, Constants.GENERAL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_round_videocam_24)
            .setContentTitle(getTitle(data))
            .setContentText(getMessage(data))
            .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.drawable.ic_launcher))
            .setColorized(true)
            .setAutoCancel(true)
            .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.drawable.ic_launcher))
           .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri)
            .addAction(
                R.drawable.ic_round_call_24_accept,
                "Reply",
                buildPendingIntentForCallAccept(data)
            )

    }

    /**
     * Builds an incoming-call style notification that is ongoing and removed after 30000 ms. It
     * uses pendingIntent as a full-screen intent and adds Accept and Reject actions on the video
     * channel.
     */
    private fun showNotificationForVideo(data: HashMap<String, String>) {
        val soundUri: Uri = Uri.parse( "android.resource://${mCtx.packageName}/" + R.raw.marimba_ringtone)

        // vibration pattern: 60 steps, 500 ms apart
        // Each entry alternates wait and vibrate durations: 0, 500, 1000 … 29500 ms.
        val pattern = LongArray(60)

        for (i in 0..59) {
            pattern[i] = (i * 500).toLong()
        }


        mBuilder = NotificationCompat.Builder(mCtx, Constants.VIDEO_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_round_videocam_24)
            .setContentTitle(getTitle(data))
            .setContentText(getMessage(data))
            .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.drawable.ic_launcher))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setVibrate(pattern)
            .setColor(0xFFFFFF)
            .setColorized(true)
            .setTimeoutAfter(30000)
            .setSound(soundUri)
            .setFullScreenIntent(pendingIntent, true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(
                R.drawable.ic_round_call_24_accept,
                "Accept",
                buildPendingIntentForCallAccept(data)
            )
            .addAction(
                R.drawable.ic_round_call_end_24_reject,
                "Reject",
                buildPendingIntentForCallReject(data)
            )
    }

    /**
     * Returns null when the map has no title key.
     */
    private fun getTitle(data: HashMap<String,String>): String? {
        return data["title"]
    }

    /**
     * Prefers body over message: {body=a, message=b} gives a, {message=b} gives b, and the result
     * is null when neither key is present.
     */
    private fun getMessage(data: HashMap<String, String>): String? {
        return if(data["body"]!=null){
           data["body"]
        }else{
            data["message"]
        }
    }

    /**
     * Opens MainActivity with the whole map under DATA and action none. FLAG_UPDATE_CURRENT
     * replaces the extras of a matching existing PendingIntent.
     */
    private fun buildPendingIntent(data: HashMap<String, String>) {
        val intent = Intent(mCtx, MainActivity::class.java)
        intent.putExtra("DATA", data)
        intent.putExtra("action", "none")
        // Extras are not part of intent matching, so the request codes id * 3, + 1 and + 2 keep tap,
        // accept and reject of each notification apart.
        pendingIntent =
            PendingIntent.getActivity(mCtx, data["id"]!!.toInt() * 3, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * For id 100 this yields request code 301, between 300 for the tap and 302 for reject.
     */
    private fun buildPendingIntentForCallAccept(data: HashMap<String, String>): PendingIntent {

        val intent = Intent(mCtx, MainActivity::class.java)
        intent.putExtra("DATA", data)
        intent.putExtra("action", "ACCEPT")
        return PendingIntent.getActivity(mCtx,data["id"]!!.toInt() * 3 + 1,intent,PendingIntent.FLAG_UPDATE_CURRENT)
    }
    /**
     * Same as accept but with action REJECT and request code id * 3 + 2; the highest possible code
     * is 32566 * 3 + 2 = 97700.
     */
    private fun buildPendingIntentForCallReject(data: HashMap<String, String>): PendingIntent {

        val intent = Intent(mCtx, MainActivity::class.java)
        intent.putExtra("DATA", data)
        intent.putExtra("action", "REJECT")
        return PendingIntent.getActivity(mCtx,data["id"]!!.toInt() * 3 + 2,intent,PendingIntent.FLAG_UPDATE_CURRENT)
    }
    companion object {

        private var mInstance: MyNotificationManager? = null
        /**
         * Synchronized so concurrent first calls create one instance; later calls return it and
         * ignore their context argument.
         */
        @Synchronized
        fun getInstance(context: Context): MyNotificationManager {
            if (mInstance == null) {
                mInstance = MyNotificationManager(context)
            }
            return mInstance!!
        }
    }
}
