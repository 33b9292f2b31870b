/*
 * Checks SetupActivity's routing: it shows the address form on first start, sends a saved server
 * straight to MainActivity, and applies pairing and relay links from the intent data. start()
 * builds the activity with a given intent and drains the main looper, and link() makes a VIEW
 * intent aimed at SetupActivity. connect() types into the address field and clicks connect.
 * startedMain() consumes the next started intent, so each call checks only what was started since
 * the previous one.
 */
package com.pelbevio.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds 64 hex digits, the length a SHA-256 pin needs.
     */
    private val pin = "ab".repeat(32)

    private fun start(intent: Intent = Intent(context, SetupActivity::class.java)) =
        Robolectric.buildActivity(SetupActivity::class.java, intent).setup()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun launch(intent: Intent = Intent(context, SetupActivity::class.java)): SetupActivity = start(intent).get()

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(context, SetupActivity::class.java)

    private fun startedMain(activity: Activity) =
        shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name

    private fun connect(activity: SetupActivity, typed: String) {
        activity.findViewById<EditText>(R.id.serverUrlInput)!!.setText(typed)
        activity.findViewById<Button>(R.id.connectButton)!!.performClick()
    }

    @Test
    fun firstStartShowsTheAddressFieldAndConnect() {
        val activity = launch()
        assertEquals(context.getString(R.string.server_url_hint), activity.findViewById<EditText>(R.id.serverUrlInput)!!.hint)
        assertEquals(context.getString(R.string.connect), activity.findViewById<Button>(R.id.connectButton)!!.text)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun manualEntrySavesOriginIdAndPinThenOpensMain() {
        val activity = launch()
        // The host and port become the saved origin, while i and pin are taken from the query and
        // stored separately.
        connect(activity, "nvr.example:8443/?i=abc&pin=$pin")
        assertEquals("https://nvr.example:8443", ServerPrefs.getUrl(context))
        assertEquals("abc", ServerPrefs.getInstallationId(context))
        assertEquals(pin, ServerPrefs.getPinnedCertSha256(context))
        assertTrue(startedMain(activity))
    }

    @Test
    fun addressesThatAreNotHttpsAreRefused() {
        val activity = launch()
        // Both an http address and an empty one give the invalid-URL toast and save nothing.
        for (typed in listOf("http://nvr.example", "")) {
            connect(activity, typed)
            assertEquals(context.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
            assertEquals("", ServerPrefs.getUrl(context))
            assertFalse(startedMain(activity))
        }
    }

    @Test
    fun savedServerGoesToMainAndForceSetupPrefillsTheLaunchUrl() {
        ServerPrefs.setUrl(context, "https://nvr.example", "abc")
        assertTrue(startedMain(launch()))
        // MainActivity's settings button asks for forced setup; given that intent, SetupActivity
        // prefills the field with the launch URL.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.settingsButton)!!.performClick()
        val setupIntent = shadowOf(main).nextStartedActivity
        assertTrue(setupIntent.getBooleanExtra(SetupActivity.EXTRA_FORCE_SETUP, false))
        val setup = launch(setupIntent)
        assertEquals("https://nvr.example?i=abc", setup.findViewById<EditText>(R.id.serverUrlInput)!!.text.toString())
    }

    @Test
    fun pairingLinksApplyWithNoSavedServer() {
        // The pin arrives in upper case and is stored in lower case.
        val activity = launch(link("pelbevio://pair?url=https://nvr.example&pin=${pin.uppercase()}&i=abc"))
        assertEquals("https://nvr.example", ServerPrefs.getUrl(context))
        assertEquals("abc", ServerPrefs.getInstallationId(context))
        assertEquals(pin, ServerPrefs.getPinnedCertSha256(context))
        assertEquals(context.getString(R.string.paired_ok), ShadowToast.getTextOfLatestToast())
        assertTrue(startedMain(activity))

        // Clearing the preferences file removes the saved server, so the relay link is applied
        // directly and its origin and i become the server and id.
        context.getSharedPreferences("pelbevio", 0).edit().clear().commit()
        assertTrue(startedMain(launch(link("${ServerPrefs.CLOUD_RELAY_URL}/connect?i=xyz"))))
        assertEquals(ServerPrefs.CLOUD_RELAY_URL, ServerPrefs.getUrl(context))
        assertEquals("xyz", ServerPrefs.getInstallationId(context))
    }

    @Test
    fun linkForAnotherServerAsksFirst() {
        ServerPrefs.setUrl(context, "https://old.example", "old")
        ServerPrefs.setPinnedCertSha256(context, pin)
        // With another server saved, the link first asks for confirmation naming both hosts, and
        // the negative answer keeps the old server and the activity open.
        val controller = start(link("pelbevio://pair?url=https://nvr.example&i=abc"))
        val activity = controller.get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.pair_confirm_message, "old.example", "nvr.example"),
            dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        assertFalse(startedMain(activity))

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals("https://old.example", ServerPrefs.getUrl(context))
        assertFalse(activity.isFinishing)

        // newIntent delivers the link again; the positive answer stores the new server and id and
        // drops the old pin, since the host changed.
        controller.newIntent(link("pelbevio://pair?url=https://nvr.example&i=abc"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://nvr.example", ServerPrefs.getUrl(context))
        assertEquals("abc", ServerPrefs.getInstallationId(context))
        assertEquals("", ServerPrefs.getPinnedCertSha256(context))
        assertTrue(startedMain(activity))
    }

    @Test
    fun unusableLinksFallThroughOrToast() {
        // An http link is ignored on launch and the form stays open; delivered again through
        // newIntent it shows the invalid-URL toast. A valid https link, with no other server
        // saved, starts main without a dialog.
        val controller = start(link("pelbevio://pair?url=http://x"))
        val activity = controller.get()
        assertEquals("", ServerPrefs.getUrl(context))
        assertFalse(startedMain(activity))
        assertFalse(activity.isFinishing)

        controller.newIntent(link("pelbevio://pair?url=http://x"))
        assertEquals(context.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
        controller.newIntent(link("pelbevio://pair?url=https://nvr.example"))
        assertTrue(startedMain(activity))
        assertNull(ShadowDialog.getLatestDialog())
    }
}
