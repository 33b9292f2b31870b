/*
 * Exercises MainActivity as a WebView host: the launch URL and cookie, which hosts may load
 * in-app, the switch to the cloud relay, the error panel and load timeout, back handling,
 * certificate pinning for LAN hosts, downloads and the file chooser. start() saves a server before
 * building the activity. The extension properties read the WebView's client, its last loaded URL
 * and the error panel, and the tests call WebViewClient callbacks directly with hand-built
 * requests and responses. Robolectric shadows record page loads, downloads, dialogs and toasts,
 * and tests drain the main looper after callbacks that post work. The chooser test also installs a
 * reflective WebView provider, because parsing a chooser's result goes through the provider's
 * statics.
 */
package com.pelbevio.mobile

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val relay = ServerPrefs.CLOUD_RELAY_URL

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(url: String = "https://nvr.example", id: String = "abc"): ActivityController<MainActivity> {
        ServerPrefs.setUrl(context, url, id)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    private val Activity.web get() = findViewById<WebView>(R.id.webView)!!
    private val Activity.client get() = shadowOf(web).webViewClient
    private val Activity.panel get() = findViewById<View>(R.id.errorPanel)!!
    private val Activity.loaded get() = shadowOf(web).lastLoadedUrl

    /**
     * Only the URL and the main-frame flag vary; the other members return fixed values in case the
     * client reads them.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "x", null, null)

    /**
     * Reports a network failure for the page currently loaded; the error argument is null, so the
     * client must accept a missing error object.
     */
    private fun fail(activity: Activity, mainFrame: Boolean = true) {
        activity.client.onReceivedError(activity.web, request(activity.loaded, mainFrame), null)
        idle()
    }

    @Test
    fun loadsTheLaunchUrlWithCookieAndInjectsIdAndToken() {
        // The token is stored before start, so onPageFinished has one to inject.
        ServerPrefs.setSessionToken(context, "tok")
        val activity = start().get()
        // The launch URL is the origin with the id appended as ?i=abc, and the install cookie is
        // set for that origin.
        assertEquals("https://nvr.example?i=abc", activity.loaded)
        assertTrue(CookieManager.getInstance().getCookie("https://nvr.example").contains("pelbevio_install=abc"))
        activity.client.onPageStarted(activity.web, activity.loaded, null)
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("var id = 'abc'"))
        // The finished URL carries i=next, which replaces the stored installation id; finishing
        // also hides the progress view.
        activity.client.onPageFinished(activity.web, "https://nvr.example/live?i=next")
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("var t = 'tok'"))
        assertEquals("next", ServerPrefs.getInstallationId(context))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress)!!.visibility)
    }

    @Test
    fun withNoSavedServerItHandsOffToSetup() {
        // No server has been saved in this test, so the activity hands off to SetupActivity with
        // EXTRA_FORCE_SETUP set.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(SetupActivity.EXTRA_FORCE_SETUP, false))
    }

    @Test
    fun onlyLinksOnTheServersHostLoad() {
        val activity = start().get()
        // The host match ignores case: NVR.example stays in the WebView (false), while another
        // host is overridden (true).
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.web, request("https://NVR.example/cams")))
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.web, request("https://elsewhere.example/")))
    }

    @Test
    fun firstErrorSwitchesToTheRelayOnceThenThePanelShows() {
        val activity = start().get()
        // The first main-frame failure on the saved server shows a toast and loads the relay with
        // the same id, and the relay's host then counts as in-app.
        fail(activity)
        assertEquals(context.getString(R.string.switched_to_cloud), ShadowToast.getTextOfLatestToast())
        assertEquals("$relay?i=abc", activity.loaded)
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.web, request("$relay/app")))

        // A second failure, now on the relay, shows the panel instead of switching again; the
        // toast count of 1 after retry shows that the switch happened once.
        fail(activity)
        assertEquals(View.VISIBLE, activity.panel.visibility)
        assertEquals(context.getString(R.string.error_message), activity.findViewById<TextView>(R.id.errorMessage)!!.text)
        activity.findViewById<View>(R.id.retryButton)!!.performClick()
        assertEquals(View.GONE, activity.panel.visibility)
        assertEquals(1, ShadowToast.shownToastCount())

        fail(activity)
        // Change server on the error panel starts SetupActivity.
        activity.findViewById<View>(R.id.errorChangeServerButton)!!.performClick()
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun onTheRelayOnlyMainFrameFailuresAndStatusesFromFourHundredShowThePanel() {
        val activity = start(relay).get()
        // A sub-frame failure and a 204 leave the panel hidden, and 400 shows it; already on the
        // relay, no switch toast appears.
        fail(activity, mainFrame = false)
        activity.client.onReceivedHttpError(activity.web, request(activity.loaded), response(204))
        assertEquals(View.GONE, activity.panel.visibility)
        activity.client.onReceivedHttpError(activity.web, request(activity.loaded), response(400))
        assertEquals(View.VISIBLE, activity.panel.visibility)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aStatusBelowFiveHundredShowsThePanelAndKeepsTheServer() {
        val activity = start().get()
        // A 404 shows the panel, and the saved server URL is left as it was.
        activity.client.onReceivedHttpError(activity.web, request(activity.loaded), response(404))
        idle()
        assertEquals(View.VISIBLE, activity.panel.visibility)
        assertEquals("https://nvr.example", ServerPrefs.getUrl(context))
    }

    @Test
    fun aLoadThatTakesTwentySecondsTimesOut() {
        val activity = start(relay).get()
        // The timer starts at onPageStarted: after 19 s the panel is still hidden, and one more
        // second shows it with the timeout message.
        activity.client.onPageStarted(activity.web, activity.loaded, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertEquals(View.GONE, activity.panel.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, activity.panel.visibility)
        assertEquals(context.getString(R.string.error_timeout), activity.findViewById<TextView>(R.id.errorMessage)!!.text)
    }

    @Test
    fun backStepsThroughHistoryButClosesWhileThePanelShows() {
        val activity = start(relay).get()
        // With history available, back calls goBack once and keeps the activity; once the panel
        // shows, back finishes the activity instead.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        fail(activity)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Reads a PEM fixture from the test resources at /certs/<name>.pem and wraps it for SslError.
     */
    private fun certificate(name: String) = SslCertificate(
        javaClass.getResourceAsStream("/certs/$name.pem").use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
    )

    /**
     * Records which outcome the client chose, so a test can read it after idle().
     */
    private class Handler : SslErrorHandler() {
        var answer = ""
        override fun proceed() { answer = "proceed" }
        override fun cancel() { answer = "cancel" }
    }

    private fun sslError(activity: Activity, cert: String, url: String = "https://nvr.local/"): Handler {
        val handler = Handler()
        activity.client.onReceivedSslError(activity.web, handler, SslError(SslError.SSL_UNTRUSTED, certificate(cert), url))
        idle()
        return handler
    }

    @Test
    fun aLanCertificateIsPinnedOnYesAndOnlyThatOneProceedsLater() {
        // nvr.local is treated as a LAN host, so an untrusted certificate brings up a prompt; the
        // positive answer stores its SHA-256 as 64 hex characters.
        val activity = start("https://nvr.local").get()
        assertNull(ShadowDialog.getLatestDialog())
        sslError(activity, "a")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(64, ServerPrefs.getPinnedCertSha256(context).length)

        // Later, the pinned certificate proceeds without asking, while a different certificate is
        // cancelled.
        assertEquals("proceed", sslError(activity, "a").answer)
        assertEquals("cancel", sslError(activity, "b").answer)
    }

    @Test
    fun certificateErrorsAreCancelledOnNoAndOnPublicHosts() {
        val lan = start("https://192.168.1.20").get()
        val handler = sslError(lan, "a", "https://192.168.1.20/")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("cancel", handler.answer)
        assertEquals("", ServerPrefs.getPinnedCertSha256(context))

        // On the public relay host the error is cancelled, and the panel shows the SSL message.
        val public = start(relay).get()
        assertEquals("cancel", sslError(public, "a", "$relay/").answer)
        assertEquals(context.getString(R.string.error_ssl), public.findViewById<TextView>(R.id.errorMessage)!!.text)
    }

    @Test
    fun aDownloadGoesToDownloadManagerWithCookiesAndUserAgent() {
        val activity = start().get()
        val listener = shadowOf(activity.web).downloadListener
        // The title and the file name in Download/ come from the Content-Disposition filename; the
        // request carries the given user agent and the cookies for that URL.
        listener.onDownloadStart("https://nvr.example/clip/7", "UA/1", "attachment; filename=\"clip.mp4\"", "video/mp4", 10)
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("clip.mp4", request.title)
        assertTrue(request.destination.toString().endsWith("Download/clip.mp4"))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("UA/1", headers["User-Agent"])
        assertTrue(headers["Cookie"]!!.contains("pelbevio_install=abc"))
        assertEquals(context.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsDownloadManagerCannotTakeGoElsewhereAndBlankOnesFail() {
        val activity = start().get()
        val listener = shadowOf(activity.web).downloadListener
        // A blob: URL goes to an ACTION_VIEW intent instead of DownloadManager, and a blank URL
        // only shows the failure toast.
        listener.onDownloadStart("blob:https://nvr.example/1", "UA/1", null, "image/png", 1)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("blob:https://nvr.example/1", view.dataString)
        listener.onDownloadStart(" ", "UA/1", null, null, 0)
        assertEquals(context.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    /**
     * createIntent returns whatever intent is passed in; null stands for a chooser that cannot
     * build one.
     */
    private fun chooser(intent: Intent?) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = intent
    }

    /** Plays the WebView provider (the host's Chromium), whose statics parse a chooser's result. */
    private fun withWebViewProvider(body: () -> Unit) {
        // Sets WebViewFactory's cached provider by reflection, so that
        // FileChooserParams.parseResult reaches the proxy statics; finally resets it to null for
        // later tests.
        val field = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance")
        field.isAccessible = true
        // Only parseFileChooserResult with RESULT_OK and a data URI returns a one-element array;
        // every other call, a cancel included, returns null.
        val statics = proxy("android.webkit.WebViewFactoryProvider\$Statics") { method, args ->
            val data = args?.get(1) as Intent?
            if (method.name == "parseFileChooserResult" && args!![0] == Activity.RESULT_OK && data?.data != null) {
                arrayOf(data.data!!)
            } else null
        }
        field.set(null, proxy("android.webkit.WebViewFactoryProvider") { method, _ ->
            if (method.name == "getStatics") statics else null
        })
        try { body() } finally { field.set(null, null) }
    }

    /**
     * Builds a dynamic proxy for an interface looked up by name at run time, with each call
     * answered by the given lambda.
     */
    private fun proxy(name: String, answer: (java.lang.reflect.Method, Array<Any?>?) -> Any?): Any {
        val type = Class.forName(name)
        return java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method, args) }
    }

    @Test
    fun aFileInputOpensTheChooserAndHandsBackThePick() = withWebViewProvider {
        val activity = start().get()
        val results = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results.add(it?.toList()) }
        val chrome = shadowOf(activity.web).webChromeClient
        assertTrue(chrome.onShowFileChooser(activity.web, callback, chooser(Intent(Intent.ACTION_GET_CONTENT))))
        val picked = Uri.parse("content://media/1")
        // receiveResult must be given the intent the activity started for a result, so that the
        // reply reaches the matching callback.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(picked))
        chrome.onShowFileChooser(activity.web, callback, chooser(Intent(Intent.ACTION_GET_CONTENT)))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_CANCELED, null)
        assertTrue(chrome.onShowFileChooser(activity.web, callback, chooser(null)))
        assertEquals(listOf(listOf(picked), null, null), results)
        assertEquals(context.getString(R.string.file_chooser_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aChangedServerLoadsOnResume() {
        val controller = start()
        // A server changed while the activity is paused is loaded on resume, and its host then
        // counts as in-app.
        controller.pause()
        ServerPrefs.setUrl(context, "https://other.example", "xyz")
        controller.resume()
        assertEquals("https://other.example?i=xyz", controller.get().loaded)
        assertFalse(controller.get().client.shouldOverrideUrlLoading(controller.get().web, request("https://other.example/")))
    }
}
