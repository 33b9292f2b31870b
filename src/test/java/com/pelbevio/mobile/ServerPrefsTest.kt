/*
 * Checks ServerPrefs' parsing helpers and its stored state through the Robolectric application
 * context. normalizeUrl trims the input, adds https when no scheme is given, and keeps only the
 * scheme, host and port; isValidHttpsUrl rejects http and a missing host. The later tests show the
 * launch URL rebuilt as the origin plus ?i=id, and that saving a different host clears the stored
 * id and pin.
 */
package com.pelbevio.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerPrefsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun addressesAreReducedToHttpsOrigins() {
        assertEquals("https://nvr.example:8443", ServerPrefs.normalizeUrl(" nvr.example:8443/cams?x=1 "))
        assertEquals("https://relay.example", ServerPrefs.normalizeUrl("https://relay.example/connect?i=abc"))
        assertEquals("", ServerPrefs.normalizeUrl("  "))
        assertTrue(ServerPrefs.isValidHttpsUrl("nvr.example"))
        assertFalse(ServerPrefs.isValidHttpsUrl("http://nvr.example"))
        assertFalse(ServerPrefs.isValidHttpsUrl("https://"))
    }

    @Test
    fun installationIdComesFromIThenInstallThenTheFragment() {
        // Order of sources: i beats install, then an i in the fragment; a fragment without one
        // gives an empty id.
        assertEquals("abc", ServerPrefs.extractInstallationId("https://h/?i=abc&install=zzz"))
        assertEquals("zzz", ServerPrefs.extractInstallationId("https://h/?install=zzz"))
        assertEquals("frag", ServerPrefs.extractInstallationId("https://h/#i=frag"))
        assertEquals("", ServerPrefs.extractInstallationId("https://h/#top"))
        // A pin must be exactly 64 hex digits: upper case passes, while 62 characters or a non-hex
        // letter fail.
        assertTrue(ServerPrefs.isValidPinSha256("AB".repeat(32)))
        assertFalse(ServerPrefs.isValidPinSha256("ab".repeat(31)))
        assertFalse(ServerPrefs.isValidPinSha256("g".repeat(64)))
    }

    @Test
    fun launchUrlCarriesTheIdAsI() {
        // The id is read from the query of the saved URL, stored, and appended again by
        // getLaunchUrl.
        ServerPrefs.setUrl(context, "https://nvr.example/?i=abc")
        assertEquals("https://nvr.example?i=abc", ServerPrefs.getLaunchUrl(context))
    }

    @Test
    fun changingTheServerDropsItsPinAndId() {
        ServerPrefs.setUrl(context, "https://nvr.example", "abc")
        ServerPrefs.setPinnedCertSha256(context, "ab".repeat(32))
        // The same host in other case and with a trailing slash counts as unchanged, so the id and
        // pin survive.
        ServerPrefs.setUrl(context, "https://NVR.example/")
        assertEquals("abc", ServerPrefs.getInstallationId(context))
        assertEquals("ab".repeat(32), ServerPrefs.getPinnedCertSha256(context))

        ServerPrefs.setUrl(context, "https://other.example")
        assertEquals("", ServerPrefs.getInstallationId(context))
        assertEquals("", ServerPrefs.getPinnedCertSha256(context))
        assertEquals("https://other.example", ServerPrefs.getLaunchUrl(context))
    }
}
