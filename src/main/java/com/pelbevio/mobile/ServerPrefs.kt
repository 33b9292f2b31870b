/*
 * Persists the server connection in private shared preferences: base URL, installation ID, session
 * token and a pinned certificate SHA-256. Saved URLs are reduced to scheme and authority, while
 * the installation ID can come from the URL's query or fragment and is added back as an "i"
 * parameter by getLaunchUrl. setUrl keeps the installation ID when the same server is saved again
 * and drops the certificate pin when the server changes. Helpers classify relay URLs, check HTTPS
 * addresses and compute or validate hex certificate pins.
 */
package com.pelbevio.mobile

import android.content.Context
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Build
import java.security.MessageDigest

object ServerPrefs {
    private const val PREFS = "pelbevio"
    private const val KEY_URL = "server_url"
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val KEY_SESSION_TOKEN = "session_token"
    private const val KEY_PINNED_CERT_SHA256 = "pinned_cert_sha256"

    const val CLOUD_RELAY_URL = "https://hub-gateway.service-host.example"

    fun getUrl(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_URL, "")?.trim().orEmpty()
    }

    fun getInstallationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_INSTALLATION_ID, "")?.trim().orEmpty()
    }

    fun getLaunchUrl(context: Context): String {
        val base = getUrl(context)
        if (base.isEmpty()) return ""
        val installationId = getInstallationId(context)
        if (installationId.isEmpty()) return base
        return try {
            Uri.parse(base)
                .buildUpon()
                .clearQuery()
                .appendQueryParameter("i", installationId)
                .build()
                .toString()
        } catch (_: Exception) {
            // Plain string joining is used only if URI building throws.
            base + "?i=" + installationId
        }
    }

    fun setUrl(context: Context, url: String) {
        // The ID is read from the raw URL here because normalizeUrl discards query and fragment.
        setUrl(context, url, extractInstallationId(url))
    }

    fun setUrl(context: Context, url: String, installationId: String?) {
        val normalized = normalizeUrl(url)
        // A non-null ID argument wins even when blank; null means take it from the URL.
        var nextInstall = (installationId ?: extractInstallationId(url)).trim()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previousUrl = prefs.getString(KEY_URL, "")?.trim().orEmpty()
        val previousInstall = prefs.getString(KEY_INSTALLATION_ID, "")?.trim().orEmpty()
        // Servers are compared case-insensitively on their normalised form.
        val sameServer = previousUrl.equals(normalized, ignoreCase = true)
        // Saving the same server again without an ID keeps the stored ID.
        if (nextInstall.isEmpty() && sameServer && previousInstall.isNotEmpty()) {
            nextInstall = previousInstall
        }
        val editor = prefs.edit().putString(KEY_URL, normalized)
        if (nextInstall.isNotEmpty()) editor.putString(KEY_INSTALLATION_ID, nextInstall)
        // A different server invalidates the pin and, when no new ID is known, the previous
        // server's ID.
        if (!sameServer) {
            editor.remove(KEY_PINNED_CERT_SHA256)
            if (nextInstall.isEmpty()) editor.remove(KEY_INSTALLATION_ID)
        }
        editor.apply()
    }

    fun isCloudRelayUrl(url: String): Boolean {
        val raw = url.trim()
        if (raw.isEmpty()) return false
        return try {
            val host = Uri.parse(normalizeUrl(raw)).host.orEmpty().lowercase()
            host.endsWith(".workers.dev") ||
                host.contains("hub-gateway") ||
                raw.contains("/connect", ignoreCase = true)
        } catch (_: Exception) {
            // When parsing throws, only plain substring checks on the raw text are used.
            raw.contains("workers.dev", ignoreCase = true) || raw.contains("/connect", ignoreCase = true)
        }
    }

    fun switchToCloud(context: Context) {
        // Carries the current ID to the relay; the pin is cleared unless the relay was already the
        // saved server.
        setUrl(context, CLOUD_RELAY_URL, getInstallationId(context))
    }

    fun setInstallationId(context: Context, installationId: String) {
        val value = installationId.trim()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .apply {
                // A blank ID removes the key rather than storing an empty value.
                if (value.isEmpty()) remove(KEY_INSTALLATION_ID) else putString(KEY_INSTALLATION_ID, value)
            }
            .apply()
    }

    fun getSessionToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_SESSION_TOKEN, "")?.trim().orEmpty()
    }

    fun setSessionToken(context: Context, token: String?) {
        val value = token?.trim().orEmpty()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .apply {
                if (value.isEmpty()) remove(KEY_SESSION_TOKEN) else putString(KEY_SESSION_TOKEN, value)
            }
            .apply()
    }

    /** Stored certificate pin for the server; cleared when the server changes. */
    fun getPinnedCertSha256(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PINNED_CERT_SHA256, "")?.trim().orEmpty()

    fun setPinnedCertSha256(context: Context, sha256Hex: String) {
        val value = sha256Hex.trim().lowercase()
        // Blank pins are ignored, so clearing needs clearPinnedCert; values are stored lowercase
        // to match sha256Of output.
        if (value.isEmpty()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PINNED_CERT_SHA256, value)
            .apply()
    }

    fun clearPinnedCert(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PINNED_CERT_SHA256)
            .apply()
    }

    fun extractInstallationId(raw: String): String {
        return try {
            val uri = Uri.parse(raw.trim())
            val fromQuery = uri.getQueryParameter("i")
                ?: uri.getQueryParameter("install")
                ?: ""
            val trimmed = fromQuery.trim()
            if (trimmed.isNotEmpty()) return trimmed
            val fragment = uri.fragment.orEmpty()
            if (fragment.startsWith("i=")) {
                fragment.removePrefix("i=").trim()
            } else {
                ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    /** Reduces a server address to scheme and authority, adding https:// when no scheme is given. */
    fun normalizeUrl(raw: String): String {
        var url = raw.trim()
        if (url.isEmpty()) return ""
        if (!url.contains("://")) {
            url = "https://$url"
        }
        return try {
            val uri = Uri.parse(url)
            val path = uri.path.orEmpty()
            if (path == "/connect" || path.startsWith("/connect/")) {
                return "${uri.scheme}://${uri.authority}"
            }
            val origin = Uri.Builder()
                .scheme(uri.scheme)
                .encodedAuthority(uri.authority)
                .build()
                .toString()
            // An empty rebuilt origin falls back to the input with its added scheme.
            if (origin.isEmpty()) url else origin
        } catch (_: Exception) {
            url
        }
    }

    fun isValidHttpsUrl(raw: String): Boolean {
        val normalized = normalizeUrl(raw)
        if (normalized.isEmpty()) return false
        return try {
            val uri = Uri.parse(normalized)
            uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    /** SHA-256 digest of the certificate's encoded form as text, or "" if unavailable. */
    fun sha256Of(certificate: SslCertificate?): String {
        // Certificates expose the X.509 object only from API 29, so older versions give an empty
        // string.
        if (certificate == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return ""
        val x509 = certificate.x509Certificate ?: return ""
        return try {
            val digest = MessageDigest.getInstance("SHA-256").digest(x509.encoded)
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters, the form isValidPinSha256 accepts.
            digest.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            ""
        }
    }

    fun isValidPinSha256(value: String): Boolean {
        val pin = value.trim().lowercase()
        // Case-insensitive after trimming: exactly 64 characters, every one a hex digit.
        return pin.length == 64 && pin.all { it in '0'..'9' || it in 'a'..'f' }
    }
}
