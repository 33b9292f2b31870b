/*
 * Connects the WebView page and the app in both directions. Instance methods are exposed to page
 * JavaScript under NAME; they run on a WebView background thread, so the ones that touch the
 * activity or cookies post their work to runOnUiThread. The companion methods go the other way,
 * building small scripts that are run through evaluateJavascript to write localStorage or call the
 * push API endpoints. Values placed inside single-quoted JS literals are escaped first.
 */
package com.pelbevio.mobile

import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

class SpectoNovaJsBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun isAndroidApp(): Boolean = true

    @JavascriptInterface
    fun getAppVersion(): String {
        // Builds the version name followed by the package name in parentheses, or an empty string
        // if the package lookup throws.
        return try {
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            "${pInfo.versionName} (${activity.packageName})"
        } catch (_: Exception) {
            ""
        }
    }

    @JavascriptInterface
    fun getInstallationId(): String = ServerPrefs.getInstallationId(activity)

    @JavascriptInterface
    fun saveSessionToken(token: String) = ServerPrefs.setSessionToken(activity, token)

    @JavascriptInterface
    fun getSessionToken(): String = ServerPrefs.getSessionToken(activity)

    @JavascriptInterface
    fun flushCookies() {
        // Flush errors are swallowed, so the page never sees an exception.
        activity.runOnUiThread {
            try {
                CookieManager.getInstance().flush()
            } catch (_: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun registerPush() {
        activity.runOnUiThread {
            // Push registration is always started with forcePrompt set to true when the page asks
            // for it.
            activity.requestPushRegistration(forcePrompt = true)
        }
    }

    @JavascriptInterface
    fun unregisterPush() {
        activity.runOnUiThread {
            activity.requestPushUnregistration()
        }
    }

    companion object {
        const val NAME = "SpectoNovaAndroid"

        fun injectSessionToken(webView: WebView, token: String) {
            // A blank token returns early, so any token already in localStorage is kept rather
            // than erased.
            val t = token.trim()
            if (t.isEmpty()) return
            // Backslashes are doubled first so the ones added before quotes are not doubled again,
            // e.g. a'b becomes a\'b; line breaks are removed because they would end the JS string
            // literal.
            val safe = t.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "")
                .replace("\r", "")
            val script = """
                (function(){
                  try {
                    var t = '$safe';
                    if (!t) return;
                    localStorage.setItem('pelbevio_mobile_token', t);
                  } catch (e) {}
                })();
                """.trimIndent()
            webView.evaluateJavascript(script, null)
        }

        fun injectInstallationId(webView: WebView, installId: String) {
            val id = installId.trim()
            if (id.isEmpty()) return
            val safe = id.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "")
                .replace("\r", "")
            // Stores the id, then adds i to the page URL only when the query lacks it, using
            // replaceState so the page does not reload.
            val script = """
                (function(){
                  try {
                    var id = '$safe';
                    if (!id) return;
                    localStorage.setItem('pelbevio_installation_id', id);
                    var search = location.search || '';
                    if (!/[?&]i=/.test(search)) {
                      var u = new URL(location.href);
                      u.searchParams.set('i', id);
                      history.replaceState(null, '', u.pathname + '?' + u.searchParams.toString() + u.hash);
                    }
                  } catch (e) {}
                })();
                """.trimIndent()
            webView.evaluateJavascript(script, null)
        }

        fun injectRegisterCall(webView: WebView, token: String) {
            val safe = token.replace("\\", "\\\\").replace("'", "\\'")
            // Posts the token as JSON with same-origin credentials; network errors are swallowed
            // inside the script.
            val script = """
                (async function(){
                  try {
                    await fetch('/api/push/register', {
                      method: 'POST',
                      headers: {'Content-Type': 'application/json'},
                      credentials: 'same-origin',
                      body: JSON.stringify({token: '$safe', platform: 'android'})
                    });
                  } catch (e) {}
                })();
                """.trimIndent()
            webView.evaluateJavascript(script, null)
        }

        fun injectUnregisterCall(webView: WebView, token: String) {
            val safe = token.replace("\\", "\\\\").replace("'", "\\'")
            // A token that is blank after escaping is not sent.
            if (safe.isBlank()) return
            // Sends a DELETE to the register path with the token URL-encoded in the query.
            val script = """
                (async function(){
                  try {
                    await fetch('/api/push/register?token=' + encodeURIComponent('$safe'), {
                      method: 'DELETE',
                      credentials: 'same-origin'
                    });
                  } catch (e) {}
                })();
                """.trimIndent()
            webView.evaluateJavascript(script, null)
        }
    }
}
