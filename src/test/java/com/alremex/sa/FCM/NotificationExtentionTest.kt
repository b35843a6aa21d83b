/*
 * Runs under Robolectric to check the notification helpers on RemoteMessage. Each test posts
 * through the NotificationManager and reads back the notification, its channel and its
 * PendingIntent through Robolectric shadows. The shared posted helper asserts the common setup,
 * and each test then adds its own checks for the language, large icon, ticker, big text or id.
 * Bitmap download is tested against a local HttpServer and a closed port, and token lookup is
 * compared with FirebaseInstanceId.
 */
package com.alremex.sa.FCM

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.aait.sa.R
import com.aait.sa.Utils.Constants.Constant
import com.aait.sa.Utils.Extentions.getContext
import com.aait.sa.Utils.Extentions.getUserSettting
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NotificationExtentionTest {
    /**
     * A getter, so every access fetches the manager from the current test's application.
     */
    private val manager get() = getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val intent = Intent(Intent.ACTION_VIEW)

    /**
     * The extra pairs follow title in mapOf, so a repeated key takes the later value.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("to").setData(mapOf("title" to "Title", *data)).build()

    /**
     * Carries both languages, so the expected text shows which one the language setting picked.
     */
    private val both = message("message_en" to "Hello", "message_ar" to "مرحبا")

    /** Checks what the four notification functions share, and returns the notification posted under [id]. */
    private fun posted(id: Int, text: String, lights: Int, requestCode: Int): Notification {
        val n = shadowOf(manager).getNotification(id)
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.logo, n.smallIcon.resId)
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags and Notification.FLAG_AUTO_CANCEL)
        assertEquals(Notification.PRIORITY_MAX, n.priority)
        // Channel id and name are the notification id as a string, so id 101 gives channel "101".
        assertEquals("$id", n.channelId)
        val channel = manager.getNotificationChannel("$id")
        assertEquals("$id", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.shouldShowLights())
        assertEquals(lights, channel.lightColor)
        assertTrue(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400).contentEquals(channel.vibrationPattern))
        val pending = shadowOf(n.contentIntent)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, pending.savedIntent.flags)
        assertEquals(PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT, pending.flags)
        // Chat notifications use request code 0, while the others use their notification id.
        assertEquals(requestCode, pending.requestCode)
        return n
    }

    @Test
    fun showChatNotificationPostsWithLargeIconAndOpensTheLatestChat() {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Both calls post under the same id, so the second replaces the first. FLAG_UPDATE_CURRENT
        // makes the intent carry the newer extra, which is why chat 2 is expected.
        both.showChatNotification(bitmap, Intent(intent).putExtra("chat", 1))
        both.showChatNotification(bitmap, Intent(intent).putExtra("chat", 2))
        // No language is set here, so the default "ar" selects the Arabic text.
        val n = posted(notification_id, "مرحبا", Color.RED, 0)
        assertNotNull(n.getLargeIcon())
        assertEquals(2, shadowOf(n.contentIntent).savedIntent.getIntExtra("chat", 0))
    }

    @Test
    fun showMessagePostsBigTextInEnglish() {
        // The setting goes to SharedPreferences, which Robolectric resets between tests, so other
        // tests still see "ar".
        getUserSettting().language = "en"
        both.showMessage(intent)
        val n = posted(notification_id, "Hello", Color.RED, notification_id)
        assertEquals("Notification!", n.tickerText)
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    @Test
    fun showNotificationPostsWithDarkGreyLights() {
        both.showNotification(intent)
        val n = posted(notification_id, "مرحبا", Color.DKGRAY, notification_id)
        assertEquals("Notification!", n.tickerText)
    }

    @Test
    fun showNotificationPostsUnderCallersId() {
        getUserSettting().language = "en"
        both.showNotification(intent, 101)
        posted(101, "Hello", Color.DKGRAY, 101)
        // An explicit id replaces notification_id rather than posting under both.
        assertNull(shadowOf(manager).getNotification(notification_id))
    }

    @Test(expected = NullPointerException::class)
    fun missingTextKeyThrows() {
        // Only message_en is present while the language stays "ar", and a NullPointerException is
        // expected.
        message("message_en" to "Hello").showNotification(intent, 7)
    }

    @Test
    fun getBitmapfromUrlDecodesImageOrGivesNull() {
        val png = getContext().resources.openRawResource(R.drawable.logo).readBytes()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        server.start()
        try {
            val bitmap = getBitmapfromUrl("http://127.0.0.1:${server.address.port}/logo.png")!!
            // The logo resource decodes to 48 by 48 pixels.
            assertEquals(48, bitmap.width)
            assertEquals(48, bitmap.height)
        } finally {
            server.stop(0)
        }
        // Binds and closes a socket to get a port with no listener, so the connection fails and
        // null is expected.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertNull(getBitmapfromUrl("http://127.0.0.1:$closed/logo.png"))
    }

    @Test
    fun onGetFCMTokenReturnsAndStoresTheToken() {
        // Repeat calls with the same sender and scope return the same token, so this value can be
        // compared with the one onGetFCMToken got.
        val token = FirebaseInstanceId.getInstance().getToken(Constant.FCM.SENDER_ID, "FCM")
        assertEquals(token, onGetFCMToken())
        assertEquals(token, getUserSettting().device_Id)
    }
}
