/*
 * Builds and posts system notifications from the data map of an FCM RemoteMessage. Each show
 * function picks message_en or message_ar from the user's language setting and takes the title
 * from data["title"]. It wraps the caller's intent in a PendingIntent, registers a channel on
 * Android O and later, and posts through NotificationManager. Three of the functions share the
 * top-level notification_id as notification id, channel id and (except the chat variant) request
 * code, while the last overload takes its id from the caller. Helpers download a large-icon bitmap
 * and fetch the FCM token by blocking until it arrives.
 */
package com.alremex.sa.FCM

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.aait.sa.R
import com.aait.sa.Utils.Constants.Constant
import com.aait.sa.Utils.Extentions.getContext
import com.aait.sa.Utils.Extentions.getUserSettting
import com.aait.sa.Utils.Utilities.Util
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Picked once, when this file's top-level state is first initialized, from 0 to 100 inclusive, and
 * reused by every call that takes no id of its own. NotificationManager treats a repeated id as an
 * update, so each new notification from those calls replaces the previous one still shown.
 */
var notification_id =(0..100).random()
/**
 * The bitmap can be the result of getBitmapfromUrl; when that download fails, the null leaves the
 * notification without a large icon.
 */
fun RemoteMessage.showChatNotification(bitmap: Bitmap?, intent: Intent) {
    // CLEAR_TASK only acts together with NEW_TASK: the target activity starts in a fresh task and
    // the task it would join is cleared first, so Back does not return to earlier screens.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    // FLAG_ONE_SHOT lets the intent be sent only once; after the first tap it cannot fire again.
    // FLAG_UPDATE_CURRENT puts this intent's extras in a PendingIntent that is still untapped.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    var    message =""
    // Only the exact value "en" selects English; any other language, e.g. "ar", falls to
    // message_ar. If the chosen key is missing from data, !! throws NullPointerException and
    // nothing is posted.
    if(getUserSettting()!!.language=="en") {
         message =data["message_en"]!!
    }  else {
         message =data["message_ar"]!!
    }
    val notificationBuilder = NotificationCompat.Builder(getContext())
        .setLargeIcon(bitmap)
        .setSmallIcon(R.drawable.logo)
        .setContentTitle(data["title"])
        .setContentText(message)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pendingIntent)
        .setDefaults(Notification.DEFAULT_SOUND)
        .setAutoCancel(true)
        .setPriority(Notification.PRIORITY_MAX)
    // On O and later, sound, vibration and importance come from the channel, so the builder's
    // defaults and priority above take effect only on older versions.
    val manager = getContext()?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Channel id and visible name are both the id as text, e.g. 42 gives channel "42";
        // setChannelId below uses the same text so the notification lands in this channel.
        val channel = NotificationChannel("$notification_id", "$notification_id", NotificationManager.IMPORTANCE_HIGH)
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        // Android reads this as alternating off/on durations in milliseconds, starting with a 100
        // ms delay, 2800 ms in total.
        channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        notificationBuilder.setChannelId("$notification_id")
        manager.createNotificationChannel(channel)
    }
    manager.notify(notification_id, notificationBuilder.build())
}

/**
 * Downloads and decodes an image on the calling thread; any exception, such as a malformed URL or
 * an IO failure, is printed and turns into null.
 */
fun getBitmapfromUrl(imageUrl: String): Bitmap?
{
    try
    {
        val url =  URL(imageUrl)
        val connection =  url.openConnection() as HttpURLConnection
        connection.doInput = true
        connection.connect()
        val input = connection.inputStream
        // use closes the stream even if decoding throws; decodeStream yields null for data that is
        // not an image, and that null is returned too. disconnect runs only once decoding has
        // returned.
        return input.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
    }
    catch(e:Exception) {
        e.printStackTrace();
        return null

    }
}
/**
 * Same layout as showNotification(intent) but with the platform default sound and a red light;
 * BigTextStyle lets a long message expand past the single content line.
 */
fun RemoteMessage.showMessage( intent: Intent ){
    Util.onPrintLog(data)
    var    message =""
    // Logs whether the message also carried a notification payload; the text shown is read from
    // data either way.
    Util.onPrintLog(if (this.notification != null) "there is Notification" else "No Notification")

    if(getUserSettting()!!.language=="en") {
        message =data["message_en"]!!
    }  else {
        message =data["message_ar"]!!
    }
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    // Request code is notification_id, so different ids give PendingIntents that do not overwrite
    // each other; the same id gets this intent's extras.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(getContext(), notification_id, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    val bigText = NotificationCompat.BigTextStyle()
    bigText.bigText(message)
    val notificationBuilder = NotificationCompat.Builder(getContext())
    notificationBuilder .
        setContentTitle(data["title"])
        .setContentText(message)
        .setTicker("Notification!")
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pendingIntent)
        .setDefaults(Notification.DEFAULT_SOUND)
        .setAutoCancel(true)
        .setStyle(bigText)
        .setPriority(Notification.PRIORITY_MAX)
        .setSmallIcon(R.drawable.logo)
    val manager = getContext()?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel("$notification_id", "$notification_id", NotificationManager.IMPORTANCE_HIGH)
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        notificationBuilder.setChannelId("$notification_id")
        manager.createNotificationChannel(channel)
    }

    manager.notify(notification_id, notificationBuilder.build())
}

/**
 * Differs from showMessage by playing the app's own raw sound instead of the default sound, and by
 * a dark gray light.
 */
fun RemoteMessage.showNotification( intent: Intent ){
    Util.onPrintLog(data)
    Util.onPrintLog(if (this.notification != null) "there is Notification" else "No Notification")
    var    message =""
    if(getUserSettting()!!.language=="en") {
        message =data["message_en"]!!
    }  else {
        message =data["message_ar"]!!
    }

    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    val pendingIntent: PendingIntent = PendingIntent.getActivity(getContext(), notification_id, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    val bigText = NotificationCompat.BigTextStyle()
    bigText.bigText(message)
    val notificationBuilder = NotificationCompat.Builder(getContext())
    notificationBuilder .setContentTitle(data["title"])
        .setContentText(message)
        .setTicker("Notification!")
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pendingIntent)
        .setSound(Uri.parse("android.resource://" + getContext()?.packageName + "/" + R.raw.noti))
        .setAutoCancel(true)
        .setStyle(bigText)
        .setPriority(Notification.PRIORITY_MAX)
        .setSmallIcon(R.drawable.logo)
    val manager = getContext()?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel("$notification_id", "$notification_id", NotificationManager.IMPORTANCE_HIGH)
        channel.enableLights(true)
        channel.lightColor = Color.DKGRAY
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        notificationBuilder.setChannelId("$notification_id")
        manager.createNotificationChannel(channel)
    }

    manager.notify(notification_id, notificationBuilder.build())

}

/**
 * The caller supplies the id, which shadows the shared notification_id here and serves as request
 * code, channel id and notification id. Two calls with ids 1 and 2 therefore give two separate
 * notifications, while reusing an id replaces the earlier one.
 */
fun RemoteMessage.showNotification(intent: Intent, notification_id: Int) {
    Util.onPrintLog(data)
    Util.onPrintLog(if (this.notification != null) "there is Notification" else "No Notification")
  var  message =""
    if(getUserSettting().language=="en") {
         message =data["message_en"]!!
    }  else {
         message =data["message_ar"]!!
    }
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    val pendingIntent: PendingIntent = PendingIntent.getActivity(getContext(), notification_id, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    val bigText = NotificationCompat.BigTextStyle()
    bigText.bigText(message)
    val notificationBuilder = NotificationCompat.Builder(getContext())
    notificationBuilder .setContentTitle(data["title"])
        .setContentText(message)
        .setTicker("Notification!")
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pendingIntent)
        .setSound(Uri.parse("android.resource://" + getContext()!!.packageName + "/" + R.raw.noti))
        .setAutoCancel(true)
        .setStyle(bigText)
        .setPriority(Notification.PRIORITY_MAX)
        .setSmallIcon(R.drawable.logo)
    val manager = getContext()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel("$notification_id", "$notification_id", NotificationManager.IMPORTANCE_HIGH)
        channel.enableLights(true)
        channel.lightColor = Color.DKGRAY
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        notificationBuilder.setChannelId("$notification_id")
        manager.createNotificationChannel(channel)
    }

    manager.notify(notification_id, notificationBuilder.build())
}

// The token is fetched on a background thread, which this waits for; it returns "" if the fetch fails.
fun onGetFCMToken( ): String {
   // Nullable because getToken may return null; the worker thread writes it and this thread reads
   // it after join, which makes the write visible here.
   var mFCMToken : String? = ""

    Thread(Runnable {
        try {
            mFCMToken = FirebaseInstanceId.getInstance().getToken(Constant.FCM.SENDER_ID, "FCM")
             // Stored in settings once the background fetch finishes, before this function returns.
             getUserSettting().device_Id = mFCMToken!!
            Log.e("TAG", mFCMToken)
        } catch (e: IOException) {
            e.printStackTrace()

        }
    }).apply { start(); join() }
    Log.e("TAGG", mFCMToken)
    // If getToken threw IOException, the initial "" is returned; !! throws only when getToken
    // itself returned null.
    return mFCMToken!!
     }
