/*
 * Checks the JavaScript bridge that MainActivity's WebView exposes, the notification-permission
 * request, push-token bookkeeping, and how SpectoNovaMessagingService turns incoming messages into
 * notifications. Every test starts MainActivity through start(), which stores a server and
 * installation id before setup so that the activity loads a page instead of handing off. Bridge
 * methods and service callbacks are called directly, and the main looper is drained with idle() so
 * that posted work runs. Results are then read back from the WebView shadow's last evaluated
 * script, PushSupport's saved token, the activity shadow's permission and start records, or the
 * notification manager shadow.
 */
package com.pelbevio.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeAndPushTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The also block runs before setup(), so the server is already saved when onCreate reads it;
     * idle() afterwards lets posted start-up work finish.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java)
        .also { ServerPrefs.setUrl(context, "https://nvr.example", "abc") }.setup().also { idle() }

    private val MainActivity.web get() = findViewById<WebView>(R.id.webView)!!
    /**
     * Fetches the object the activity registered under NAME from the WebView shadow, so the tests
     * call the same instance the page would.
     */
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface(SpectoNovaJsBridge.NAME) as SpectoNovaJsBridge
    /**
     * Only the most recent evaluated script is kept, so each check must follow directly after the
     * call that produced it.
     */
    private val MainActivity.script: String? get() = shadowOf(web).lastEvaluatedJavascript

    /**
     * Asserts that the pending request asked for POST_NOTIFICATIONS alone, then feeds a grant or a
     * denial back through onRequestPermissionsResult with the same request code.
     */
    private fun answerPermission(activity: MainActivity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        idle()
    }

    /**
     * Polls the tag every 20 ms for up to 10 seconds rather than idling the looper, so it also
     * waits for logging from other threads; the assertion fails once the deadline passes.
     */
    private fun awaitLog(text: String) {
        val until = System.currentTimeMillis() + 10_000
        while (ShadowLog.getLogsForTag("SpectoNovaPush").none { it.msg.contains(text) }) {
            assertTrue("no log '$text'", System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    @Test
    fun thePageReadsAppStateThroughTheBridge() {
        val bridge = start().get().bridge
        assertTrue(bridge.isAndroidApp())
        assertEquals("1.0 (com.pelbevio.mobile)", bridge.getAppVersion())
        assertEquals("abc", bridge.getInstallationId())
        // saveSessionToken trims its input, so " tok " reads back as "tok", and an empty string
        // reads back as empty.
        bridge.saveSessionToken(" tok ")
        assertEquals("tok", bridge.getSessionToken())
        bridge.saveSessionToken("")
        assertEquals("", bridge.getSessionToken())
        bridge.flushCookies()
        idle()
    }

    @Test
    fun atStartThePermissionIsAskedAndAFetchWithoutFirebaseGivesNoToken() {
        val activity = start().get()
        // Granting in the shadow first keeps later permission checks in line with the granted
        // answer given next.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        answerPermission(activity, granted = true)
        // With no Firebase setup in the test environment, the token fetch is expected to log a
        // message mentioning google_app_id, leave the saved token empty and keep the activity
        // open.
        awaitLog("google_app_id")
        idle()
        assertEquals("", PushSupport.getSavedToken(context))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun registerPushWhenRefusedOffersTheNotificationSettings() {
        val activity = start().get()
        // registerPush raises the permission request; after a denial, the positive button of the
        // resulting dialog opens this app's notification settings.
        activity.bridge.registerPush()
        idle()
        answerPermission(activity, granted = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(context.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun unregisterPushSendsTheSavedTokenThenClearsIt() {
        val activity = start().get()
        // With no token saved, unregisterPush evaluates no DELETE request.
        activity.bridge.unregisterPush()
        idle()
        assertFalse(activity.script.orEmpty().contains("DELETE"))
        // The token t'1\ contains a quote and a backslash, so it must appear in the script literal
        // as t\'1\\ inside encodeURIComponent.
        PushSupport.saveToken(context, "t'1\\")
        activity.bridge.unregisterPush()
        idle()
        assertTrue(activity.script!!.contains("method: 'DELETE'"))
        assertTrue(activity.script!!.contains("encodeURIComponent('t\\'1\\\\')"))
        assertEquals("", PushSupport.getSavedToken(context))
    }

    @Test
    fun aNewTokenIsSavedAndRegisteredByTheOpenMainScreenOnly() {
        val controller = start()
        // The service is built separately, so a new token reaches the activity only while that
        // activity is alive.
        val service = Robolectric.setupService(SpectoNovaMessagingService::class.java)
        service.onNewToken("tok-1")
        idle()
        assertEquals("tok-1", PushSupport.getSavedToken(context))
        assertTrue(controller.get().script!!.contains("fetch('/api/push/register'"))
        assertTrue(controller.get().script!!.contains("{token: 'tok-1', platform: 'android'}"))
        // After destroy, tok-2 is still saved, but no script evaluated in the dead activity
        // mentions it.
        controller.destroy()
        service.onNewToken("tok-2")
        idle()
        assertFalse(controller.get().script.orEmpty().contains("tok-2"))
        assertEquals("tok-2", PushSupport.getSavedToken(context))
    }

    @Test
    fun scriptsEscapeQuotesBackslashesAndLineBreaks() {
        val web = start().get().web
        // For a'b\c plus line breaks, the quote becomes \', the backslash becomes \\, and the LF
        // and CR are dropped, so the literal reads 'a\'b\\cd'.
        SpectoNovaJsBridge.injectSessionToken(web, "a'b\\c\nd\r")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("var t = 'a\\'b\\\\cd';"))
        SpectoNovaJsBridge.injectInstallationId(web, "x'y\\\nz")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("var id = 'x\\'y\\\\z';"))
    }

    /**
     * cancelAll clears notifications from earlier calls, so single() checks that one message posts
     * exactly one notification; each pair becomes a string key in the message bundle.
     */
    private fun receive(vararg pairs: Pair<String, String>): Notification {
        val bundle = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.cancelAll()
        Robolectric.setupService(SpectoNovaMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
        return shadowOf(manager).allNotifications.single()
    }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun aMessageBecomesAnImportantNotificationThatOpensTheApp() {
        // The title gains the brand and a colon, while the body passes through unchanged.
        val n = receive("gcm.n.e" to "1", "gcm.n.title" to "Ruch", "gcm.n.body" to "Brama")
        assertEquals(PushSupport.CHANNEL_ID, n.channelId)
        assertEquals("SpectoNova: Ruch", n.title)
        assertEquals("Brama", n.text)
        // savedIntent is the intent wrapped by the PendingIntent, so this checks that a tap starts
        // SetupActivity.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(SetupActivity::class.java.name, open.component?.className)
    }

    @Test
    fun titlesAreBrandedOnceAndBodiesFallBackFromDataToTheDefault() {
        // A title that already starts with the brand stays as it is, and a message without a title
        // gets the bare brand. The body uses the person-and-camera string, then the person-only
        // string, then the default when no person is given.
        assertEquals("SpectoNova alarm", receive("gcm.n.e" to "1", "gcm.n.title" to "SpectoNova alarm").title)
        val camera = receive("person" to "Jan", "camera" to "Brama")
        assertEquals("SpectoNova", camera.title)
        assertEquals(context.getString(R.string.push_body_detection_cam, "Jan", "Brama"), camera.text)
        assertEquals(context.getString(R.string.push_body_detection, "Jan"), receive("person" to "Jan").text)
        assertEquals(context.getString(R.string.push_default_body), receive("camera" to "Brama").text)
    }
}
