/*
 * Shows a configured server's web interface in a WebView, and sends the user to setup when no base
 * URL is stored. onCreate configures the WebView and its clients, then reloadServer loads the
 * launch URL under a 20-second timeout. Main-frame failures, HTTP 4xx/5xx responses, timeouts and
 * rejected SSL certificates all end in showConnectionError, which first tries a one-time switch to
 * the cloud relay before showing the error panel. serverUrl and serverHost drive loading,
 * same-host navigation and the LAN certificate checks. Push tokens and installation data reach the
 * page through the JavaScript bridge.
 */
package com.pelbevio.mobile

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelbevio.mobile.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Pending WebView file-chooser callback, held between onShowFileChooser and the launcher
     * result. Each stored callback is answered, with null when nothing was picked, before it is
     * dropped, so the page's file input is never left waiting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set when the system permission prompt is shown; after that, calls without forcePrompt skip
     * prompting for the life of this activity.
     */
    private var askedNotificationsThisSession = false
    private var pendingPushRegistration = false
    private var serverUrl: String = ""
    /**
     * Host of the base URL, not of the launch URL; used for same-host navigation and LAN
     * certificate checks. When it is empty, isSameHost is false for every link.
     */
    private var serverHost: String = ""
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by the timeout runnable. While true, onPageStarted and onPageFinished ignore the stopped
     * load's callbacks so they cannot hide the error panel; only reloadServer clears it.
     */
    private var loadTimedOut = false
    /**
     * Limits the cloud relay switch to once per activity instance.
     */
    private var cloudFallbackTried = false

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback
        // The pending callback is taken and cleared first, so a late or repeated result cannot
        // answer it twice.
        filePathCallback = null
        if (callback == null) return@registerForActivityResult
        val results = if (result.resultCode == RESULT_OK) {
            // Extracts the picked URIs from the returned intent; any non-OK result answers null.
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        } else {
            null
        }
        callback.onReceiveValue(results)
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingPushRegistration = false
        // A denial opens a dialog that points to the system notification settings.
        if (granted) continuePushRegistration()
        else showNotificationsBlockedDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // WebView startuje z launchUrl(), ale host do porównań bierzemy z bazowego URL.
        val baseUrl = ServerPrefs.getUrl(this)
        // Without a base URL the activity finishes before binding is inflated, which is why the
        // other methods check binding.isInitialized first.
        if (baseUrl.isEmpty()) {
            openSetup(forceSetup = true)
            return
        }
        // Loads the launch URL when one is stored, otherwise the base URL.
        serverUrl = ServerPrefs.getLaunchUrl(this).ifEmpty { baseUrl }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A URL that fails to parse leaves the host empty.
        serverHost = runCatching { Uri.parse(baseUrl).host.orEmpty() }.getOrDefault("")

        PushSupport.ensureChannel(this)

        CookieManager.getInstance().setAcceptCookie(true)
        // Cookies are enabled before the installation cookie is written, so the first page load
        // already sends it.
        writeInstallationCookie()

        val webView = binding.webView
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            @Suppress("DEPRECATION")
            allowFileAccess = false
            allowContentAccess = true
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        WebView.setWebContentsDebuggingEnabled(false)
        // Exposes the bridge to page scripts under SpectoNovaJsBridge.NAME.
        webView.addJavascriptInterface(SpectoNovaJsBridge(this), SpectoNovaJsBridge.NAME)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An earlier chooser that was never answered gets null before the new callback
                // replaces it.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                val intent = try {
                    fileChooserParams?.createIntent()
                } catch (_: Exception) {
                    null
                }
                // createIntent can return null or throw. The callback is answered with null, and
                // true is still returned because the app has already handled it.
                if (intent == null) {
                    this@MainActivity.filePathCallback = null
                    filePathCallback?.onReceiveValue(null)
                    Toast.makeText(this@MainActivity, R.string.file_chooser_unavailable, Toast.LENGTH_SHORT).show()
                    return true
                }
                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (_: ActivityNotFoundException) {
                    this@MainActivity.filePathCallback = null
                    filePathCallback?.onReceiveValue(null)
                    Toast.makeText(this@MainActivity, R.string.file_chooser_unavailable, Toast.LENGTH_SHORT).show()
                    true
                }
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(url, userAgent, contentDisposition, mimeType)
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString().orEmpty()
                if (url.isEmpty()) return false
                return !isSameHost(url, serverHost)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // After a timeout, the stopped load's events must not hide the error panel or
                // restart the timer.
                if (loadTimedOut) return
                hideConnectionError()
                binding.progress.visibility = View.VISIBLE
                scheduleLoadTimeout()
                // The installation id is injected at start so scripts running during load can read
                // it; it is injected again when the page finishes.
                val installId = ServerPrefs.getInstallationId(this@MainActivity)
                if (view != null && installId.isNotEmpty()) {
                    SpectoNovaJsBridge.injectInstallationId(view, installId)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (loadTimedOut) return
                // If an error arrived during this load, the page is left hidden and nothing is
                // injected.
                if (binding.errorPanel.visibility == View.VISIBLE) return
                cancelLoadTimeout()
                binding.progress.visibility = View.GONE
                binding.settingsButton.visibility = View.VISIBLE
                val installId = ServerPrefs.getInstallationId(this@MainActivity)
                if (view != null && installId.isNotEmpty()) {
                    SpectoNovaJsBridge.injectInstallationId(view, installId)
                }
                val sessionToken = ServerPrefs.getSessionToken(this@MainActivity)
                if (view != null && sessionToken.isNotEmpty()) {
                    SpectoNovaJsBridge.injectSessionToken(view, sessionToken)
                }
                // When the finished URL carries an installation id different from the stored one,
                // the stored id is replaced, and the next cookie write uses it.
                val webId = ServerPrefs.extractInstallationId(url ?: "")
                if (webId.isNotEmpty() && webId != installId) {
                    ServerPrefs.setInstallationId(this@MainActivity, webId)
                }
                // Persists cookies, including the session, to storage.
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Subresource failures are ignored; only the main document triggers the error
                // flow.
                if (request?.isForMainFrame != true) return
                showConnectionError(getString(R.string.error_message))
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request?.isForMainFrame != true) return
                val status = errorResponse?.statusCode ?: return
                // Only 4xx and 5xx count. Other statuses reported here leave the page as it is. A
                // 4xx comes from a server that answered, so it does not switch to the cloud relay.
                if (status >= 400) {
                    showConnectionError(getString(R.string.error_message), cloudFallback = status >= 500)
                }
            }

            // Checks run in order: a LAN certificate matching the stored pin proceeds silently; a
            // LAN host with no pin gets a trust dialog; anything else is cancelled and shown as an
            // error, which may first switch to the cloud relay.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                if (shouldTrustLanCert(error)) {
                    handler?.proceed()
                    return
                }
                if (canOfferManualSslTrust(error)) {
                    offerManualSslTrust(handler, error)
                    return
                }
                handler?.cancel()
                showConnectionError(getString(R.string.error_ssl))
            }
        }

        // Both setup buttons finish this activity, so onResume is not reached on return.
        binding.settingsButton.setOnClickListener { openSetup(forceSetup = true) }
        binding.retryButton.setOnClickListener { reloadServer() }
        binding.errorChangeServerButton.setOnClickListener { openSetup(forceSetup = true) }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!::binding.isInitialized) {
                    finish()
                    return
                }
                // With the error panel up, back closes the app instead of moving through the
                // hidden WebView's history.
                if (binding.errorPanel.visibility == View.VISIBLE) {
                    finish()
                    return
                }
                if (binding.webView.canGoBack()) binding.webView.goBack()
                else finish()
            }
        })

        PushTokenBus.setListener { token ->
            if (!::binding.isInitialized) return@setListener
            // WebView calls must run on the main thread, so the token is posted there. The
            // listener is cleared in onDestroy.
            mainHandler.post { SpectoNovaJsBridge.injectRegisterCall(binding.webView, token) }
        }

        reloadServer()
        // Posted so the prompt appears after onCreate returns; forcePrompt asks even if a prompt
        // was already shown.
        mainHandler.post { requestPushRegistration(forcePrompt = true) }
    }

    private fun offerManualSslTrust(handler: SslErrorHandler?, error: SslError?) {
        // The SSL handler stays pending until a button or cancel answers it. If the fingerprint is
        // empty, proceeding still happens but nothing is pinned.
        val fp = ServerPrefs.sha256Of(error?.certificate)
        val host = if (serverHost.isNotBlank()) serverHost else "serwer"
        AlertDialog.Builder(this)
            .setTitle(R.string.ssl_trust_title)
            .setMessage(getString(R.string.ssl_trust_message, host))
            .setPositiveButton(R.string.ssl_trust_yes) { _, _ ->
                if (fp.isNotEmpty()) ServerPrefs.setPinnedCertSha256(this, fp)
                // Once a pin is stored, later errors with the same certificate pass
                // shouldTrustLanCert with no dialog. A different certificate is then cancelled,
                // because canOfferManualSslTrust refuses once a pin exists.
                handler?.proceed()
            }
            .setNegativeButton(R.string.ssl_trust_no) { _, _ ->
                handler?.cancel()
                showConnectionError(getString(R.string.error_ssl))
            }
            .setOnCancelListener {
                handler?.cancel()
                showConnectionError(getString(R.string.error_ssl))
            }
            .setCancelable(true)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Jeśli zmienił się URL startowy — przeładuj.
        if (!::binding.isInitialized) return
        // Reloads only when setup stored a new, non-empty launch URL; serverHost is taken from the
        // base URL, not from the launch URL.
        val fresh = ServerPrefs.getLaunchUrl(this)
        if (fresh.isNotEmpty() && fresh != serverUrl) {
            serverUrl = fresh
            serverHost = runCatching { Uri.parse(ServerPrefs.getUrl(this)).host.orEmpty() }.getOrDefault("")
            reloadServer()
        }
    }

    override fun onPause() {
        // Flushes cookies so the session survives if the process is killed while paused.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Teardown order: stop incoming tokens, cancel the timeout so it cannot touch the WebView,
        // answer any pending chooser, then destroy the WebView.
        PushTokenBus.setListener(null)
        cancelLoadTimeout()
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        if (::binding.isInitialized) {
            binding.webView.stopLoading()
            binding.webView.loadUrl("about:blank")
            binding.webView.clearHistory()
            binding.webView.removeAllViews()
            binding.webView.destroy()
        }
        super.onDestroy()
    }

    fun requestPushRegistration(forcePrompt: Boolean = false) {
        PushSupport.ensureChannel(this)
        // Before Android 13, posting notifications needs no runtime permission, so registration
        // proceeds directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            continuePushRegistration()
            return
        }
        if (PushSupport.hasNotificationPermission(this)) {
            continuePushRegistration()
            return
        }
        // Without forcePrompt, at most one prompt per session; a granted permission returns
        // earlier and never reaches this check.
        if (!forcePrompt && askedNotificationsThisSession) return
        askedNotificationsThisSession = true
        pendingPushRegistration = true
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun requestPushUnregistration() {
        if (!::binding.isInitialized) return
        // The saved token is read before it is cleared so the page receives the token to remove.
        val tokenToRemove = PushSupport.getSavedToken(this)
        SpectoNovaJsBridge.injectUnregisterCall(binding.webView, tokenToRemove)
        PushSupport.clearSavedToken(this)
    }

    private fun continuePushRegistration() {
        if (!::binding.isInitialized) return
        // The token arrives asynchronously, possibly off the main thread. Blank tokens are
        // dropped, and binding is checked again after posting.
        PushSupport.fetchTokenAsync(this) { token ->
            if (token.isNullOrBlank()) return@fetchTokenAsync
            mainHandler.post {
                if (!::binding.isInitialized) return@post
                SpectoNovaJsBridge.injectRegisterCall(binding.webView, token)
            }
        }
    }

    private fun showNotificationsBlockedDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.push_permission_title)
            .setMessage(R.string.push_permission_message)
            .setPositiveButton(R.string.push_permission_open_settings) { _, _ -> openAppNotificationSettings() }
            .setNegativeButton(R.string.push_permission_not_now, null)
            .show()
    }

    private fun openAppNotificationSettings() {
        // Tries the app's notification settings first, then the app details screen; if neither
        // activity exists, nothing happens.
        val intents = arrayOf(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", packageName, null))
        )
        for (intent in intents) {
            try {
                startActivity(intent)
                return
            } catch (_: ActivityNotFoundException) {
            }
        }
    }

    private fun enqueueDownload(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        if (url.isNullOrBlank()) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // A blank guessed name falls back to a fixed name.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            .ifBlank { "pelbevio-download" }
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                setTitle(fileName)
                setDescription(getString(R.string.download_description))
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                if (!userAgent.isNullOrBlank()) {
                    addRequestHeader("User-Agent", userAgent)
                }
                // Forwarding cookies and the user agent lets DownloadManager fetch the file with
                // the same session as the WebView.
                val cookies = CookieManager.getInstance().getCookie(url)
                if (!cookies.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookies)
                }
                // From Android 10 the file goes to the public Downloads folder, on older versions
                // to the app's own external Downloads directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                } else {
                    setDestinationInExternalFilesDir(
                        this@MainActivity,
                        Environment.DIRECTORY_DOWNLOADS,
                        fileName
                    )
                }
            }
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun scheduleLoadTimeout() {
        // Cancelling first keeps at most one timeout pending.
        cancelLoadTimeout()
        mainHandler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS)
    }

    private fun cancelLoadTimeout() {
        mainHandler.removeCallbacks(loadTimeoutRunnable)
    }

    private val loadTimeoutRunnable = Runnable {
        // Does nothing if an error is already shown. Otherwise it stops the load and shows the
        // timeout error, which may switch to the cloud relay, whose reload clears loadTimedOut.
        if (!::binding.isInitialized || binding.errorPanel.visibility == View.VISIBLE) return@Runnable
        loadTimedOut = true
        binding.webView.stopLoading()
        showConnectionError(getString(R.string.error_timeout))
    }

    /**
     * Writes the installation cookie for the base URL. Both values must be non-empty, and a
     * CookieManager failure is ignored.
     */
    private fun writeInstallationCookie() {
        val installId = ServerPrefs.getInstallationId(this)
        val url = ServerPrefs.getUrl(this)
        if (installId.isEmpty() || url.isEmpty()) return
        try {
            CookieManager.getInstance().setCookie(
                url,
                "pelbevio_install=$installId; Path=/; Max-Age=31536000; Secure; SameSite=Lax"
            )
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
    }

    /**
     * Needs binding to be initialized. The launch URL is re-read on each call so a cloud switch
     * takes effect; if both stored values are empty, the previous serverUrl is loaded again.
     */
    private fun reloadServer() {
        loadTimedOut = false
        hideConnectionError()
        writeInstallationCookie()
        val latest = ServerPrefs.getLaunchUrl(this).ifEmpty { ServerPrefs.getUrl(this) }
        if (latest.isNotEmpty()) serverUrl = latest
        binding.progress.visibility = View.VISIBLE
        binding.settingsButton.visibility = View.VISIBLE
        scheduleLoadTimeout()
        binding.webView.loadUrl(serverUrl)
    }

    /**
     * Returns false when a switch was already tried or the base URL is already the relay. The
     * reload is posted so it runs after the current WebView callback returns. Returning true tells
     * showConnectionError to skip the panel.
     */
    private fun tryCloudFallback(): Boolean {
        if (cloudFallbackTried) return false
        if (ServerPrefs.isCloudRelayUrl(ServerPrefs.getUrl(this))) return false
        cloudFallbackTried = true
        ServerPrefs.switchToCloud(this)
        serverHost = runCatching {
            Uri.parse(ServerPrefs.getUrl(this)).host.orEmpty()
        }.getOrDefault("")
        Toast.makeText(this, R.string.switched_to_cloud, Toast.LENGTH_LONG).show()
        mainHandler.post { reloadServer() }
        return true
    }

    /**
     * Example: a 503 passes cloudFallback true, so on first failure the app switches to the relay.
     * A 404, or any second failure, shows the panel with the message.
     */
    private fun showConnectionError(message: String, cloudFallback: Boolean = true) {
        if (!::binding.isInitialized) return
        if (cloudFallback && tryCloudFallback()) return
        cancelLoadTimeout()
        binding.progress.visibility = View.GONE
        binding.webView.visibility = View.GONE
        binding.errorPanel.visibility = View.VISIBLE
        binding.errorMessage.text = message
        binding.settingsButton.visibility = View.VISIBLE
    }

    private fun hideConnectionError() {
        if (!::binding.isInitialized) return
        binding.errorPanel.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
    }

    private fun openSetup(forceSetup: Boolean) {
        startActivity(Intent(this, SetupActivity::class.java).apply {
            putExtra(SetupActivity.EXTRA_FORCE_SETUP, forceSetup)
        })
        finish()
    }

    /**
     * Exact host match ignoring case, so subdomains count as other hosts; a parse failure counts
     * as no match.
     */
    private fun isSameHost(url: String, host: String): Boolean {
        if (host.isEmpty()) return false
        return runCatching { Uri.parse(url).host.equals(host, ignoreCase = true) }.getOrDefault(false)
    }

    private fun isPrivateOrLocalHost(host: String): Boolean {
        if (host.isEmpty()) return false
        val h = host.lowercase()
        if (h == "localhost" || h == "127.0.0.1" || h == "::1" || h.endsWith(".local")) return true
        if (h.startsWith("192.168.") || h.startsWith("10.")) return true
        return Regex("""^172\.(1[6-9]|2\d|3[0-1])\..*""").matches(h)
    }

    /**
     * Trusts a certificate only for a LAN serverHost, when the error URL has that same host, the
     * error is a name mismatch or an untrusted issuer, and its SHA-256 equals the stored pin.
     * Other SSL errors are never trusted here.
     */
    private fun shouldTrustLanCert(error: SslError?): Boolean {
        if (error == null) return false
        if (!isPrivateOrLocalHost(serverHost)) return false
        val errHost = runCatching {
            Uri.parse(error.url).host.orEmpty()
        }.getOrDefault("")
        if (errHost.isEmpty() || !errHost.equals(serverHost, ignoreCase = true)) return false
        return when (error.primaryError) {
            SslError.SSL_IDMISMATCH, SslError.SSL_UNTRUSTED -> {
                val cert = error.certificate ?: return false
                val fp = ServerPrefs.sha256Of(cert)
                val pinned = ServerPrefs.getPinnedCertSha256(this)
                fp.isNotEmpty() && pinned.isNotEmpty() && fp.equals(pinned, ignoreCase = true)
            }
            else -> false
        }
    }

    /**
     * Same host and error-type conditions as shouldTrustLanCert, but only while no pin is stored,
     * so the dialog is offered once per pin.
     */
    private fun canOfferManualSslTrust(error: SslError?): Boolean {
        if (error == null) return false
        if (!isPrivateOrLocalHost(serverHost)) return false
        if (ServerPrefs.getPinnedCertSha256(this).isNotEmpty()) return false
        val errHost = runCatching {
            Uri.parse(error.url).host.orEmpty()
        }.getOrDefault("")
        if (errHost.isEmpty() || !errHost.equals(serverHost, ignoreCase = true)) return false
        return when (error.primaryError) {
            SslError.SSL_IDMISMATCH, SslError.SSL_UNTRUSTED -> true
            else -> false
        }
    }

    companion object {
        /**
         * A page must finish within 20 seconds of onPageStarted or reloadServer, or the timeout
         * error is shown.
         */
        private const val LOAD_TIMEOUT_MS = 20_000L
    }
}
