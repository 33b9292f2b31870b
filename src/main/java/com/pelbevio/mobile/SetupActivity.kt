/*
 * Decides at launch whether the app already has a server or must ask for one, and applies server
 * links opened from outside. Both onCreate and onNewIntent turn the intent's link into a
 * PairingPayload, and tryApplyPairingPayload then saves it at once, asks through a dialog before
 * replacing a different saved server, or rejects it. Without a usable link, a saved URL sends the
 * user straight on unless EXTRA_FORCE_SETUP is true; otherwise showSetupUi inflates the form once
 * and prefills it. Every successful path stores through ServerPrefs and ends in goToMain, which
 * finishes this activity.
 */
package com.pelbevio.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelbevio.mobile.databinding.ActivitySetupBinding

class SetupActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FORCE_SETUP = "force_setup"
    }

    private lateinit var binding: ActivitySetupBinding
    private var pairingDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val payload = extractPairingPayload(intent)
        if (payload != null) {
            when (tryApplyPairingPayload(payload)) {
                PairingResult.APPLIED -> {
                    goToMain()
                    return
                }
                // The confirm dialog needs a window, so the form is shown behind it, and returning
                // here keeps the saved-URL shortcut below from leaving the activity.
                PairingResult.CONFIRMING -> {
                    showSetupUi()
                    return
                }
                // A rejected link is ignored at launch, with no toast, and the usual saved-URL
                // check decides.
                PairingResult.INVALID -> { /* continue with the normal setup flow */ }
            }
        }

        val existing = ServerPrefs.getUrl(this)
        // With this extra set to true the form opens even when a URL is already saved.
        val forceSetup = intent?.getBooleanExtra(EXTRA_FORCE_SETUP, false) ?: false
        if (existing.isNotEmpty() && !forceSetup) {
            goToMain()
            return
        }

        showSetupUi()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this link instead of the one
        // that started the activity.
        setIntent(intent)
        val payload = extractPairingPayload(intent) ?: run {
            // An unusable link is reported; an intent without a link changes nothing.
            if (intent.data != null) Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_SHORT).show()
            return
        }
        when (tryApplyPairingPayload(payload)) {
            PairingResult.APPLIED -> goToMain()
            PairingResult.CONFIRMING -> {
                // Only inflates the form when it is not up yet, because showSetupUi would
                // otherwise overwrite typed text with the saved URL.
                if (!::binding.isInitialized) showSetupUi()
            }
            PairingResult.INVALID -> Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        pairingDialog?.dismiss()
        pairingDialog = null
        super.onDestroy()
    }

    private fun showSetupUi() {
        // The click listener is attached only on first inflation; later calls only refresh the
        // prefilled text.
        if (!::binding.isInitialized) {
            binding = ActivitySetupBinding.inflate(layoutInflater)
            setContentView(binding.root)

            binding.connectButton.setOnClickListener {
                // A bare host gets https:// here too, so that its query (i, pin) is read.
                val raw = binding.serverUrlInput.text?.toString().orEmpty().trim()
                    .let { if (it.isEmpty() || it.contains("://")) it else "https://$it" }
                if (!ServerPrefs.isValidHttpsUrl(raw)) {
                    Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val pinSha256 = extractPinFromRawUrl(raw)
                val installId = ServerPrefs.extractInstallationId(raw)
                ServerPrefs.setUrl(this, raw, installId)
                // Unlike link pairing, a manual connect clears any stored pin when the URL carries
                // none, so an old pin never applies to the newly entered server.
                if (pinSha256.isNotEmpty()) {
                    ServerPrefs.setPinnedCertSha256(this, pinSha256)
                } else {
                    ServerPrefs.clearPinnedCert(this)
                }
                goToMain()
            }
        }

        val existing = ServerPrefs.getUrl(this)
        if (existing.isNotEmpty()) {
            // The launch URL is preferred, and the plain saved URL is used when it is empty.
            binding.serverUrlInput.setText(ServerPrefs.getLaunchUrl(this).ifEmpty { existing })
        }
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private data class PairingPayload(
        val url: String,
        val pinSha256: String,
        val installationId: String
    )

    private enum class PairingResult { APPLIED, CONFIRMING, INVALID }

    private fun extractPairingPayload(intent: Intent?): PairingPayload? {
        // Returns null when there is no link; onNewIntent uses intent.data to tell an absent link
        // from an unusable one.
        val uri: Uri = intent?.data ?: return null
        // The pin is lowercased, and an invalid pin is later dropped to an empty string rather
        // than rejecting the whole link.
        val pin = uri.getQueryParameter("pin").orEmpty().trim().lowercase()
        val installId = (uri.getQueryParameter("i")
            ?: uri.getQueryParameter("install")
            ?: "").trim()

        val linkedUrl = if (uri.scheme.equals("pelbevio", ignoreCase = true) &&
            uri.host.equals("pair", ignoreCase = true)) {
            uri.getQueryParameter("url").orEmpty()
        } else if (uri.scheme.equals("https", ignoreCase = true)) {
            val authority = uri.authority.orEmpty()
            if (authority.isEmpty()) "" else "https://$authority"
        } else {
            ""
        }

        if (!ServerPrefs.isValidHttpsUrl(linkedUrl)) return null

        // Taken from the URL before normalizing, and used only when the link has no i or install
        // parameter.
        val derivedInstallId = ServerPrefs.extractInstallationId(linkedUrl)
        val url = ServerPrefs.normalizeUrl(linkedUrl)

        return PairingPayload(
            url = url,
            pinSha256 = if (ServerPrefs.isValidPinSha256(pin)) pin else "",
            installationId = if (installId.isEmpty()) derivedInstallId else installId
        )
    }

    /** Returns the valid `pin` query parameter of a manually entered URL, or an empty string. */
    private fun extractPinFromRawUrl(raw: String): String {
        // Any parse failure yields an empty pin, so a manual connect then clears the stored pin.
        return try {
            val uri = Uri.parse(raw.trim())
            val pin = uri.getQueryParameter("pin").orEmpty().trim().lowercase()
            if (ServerPrefs.isValidPinSha256(pin)) pin else ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun tryApplyPairingPayload(payload: PairingPayload): PairingResult {
        // Checked again after normalization, since normalizeUrl may change the string.
        if (!ServerPrefs.isValidHttpsUrl(payload.url)) return PairingResult.INVALID

        val existing = ServerPrefs.getUrl(this)
        if (existing.isNotEmpty() && !existing.equals(payload.url, ignoreCase = true)) {
            showPairConfirmDialog(existing, payload)
            return PairingResult.CONFIRMING
        }

        applyServer(payload.url, payload.pinSha256, payload.installationId)
        Toast.makeText(this, R.string.paired_ok, Toast.LENGTH_SHORT).show()
        return PairingResult.APPLIED
    }

    /**
     * An empty pin leaves any stored pin untouched, so re-pairing the same server without a pin
     * keeps the old one.
     */
    private fun applyServer(url: String, pinSha256: String, installationId: String = "") {
        ServerPrefs.setUrl(this, url, installationId)
        if (pinSha256.isNotEmpty()) {
            ServerPrefs.setPinnedCertSha256(this, pinSha256)
        }
    }

    private fun showPairConfirmDialog(existingUrl: String, payload: PairingPayload) {
        // Any earlier confirm dialog is closed first, so only one is ever open.
        pairingDialog?.dismiss()
        // The dismiss listener clears the field only while it still points at this dialog, so a
        // replaced dialog's dismiss cannot drop the newer one.
        pairingDialog = AlertDialog.Builder(this)
            .setTitle(R.string.pair_confirm_title)
            .setMessage(
                getString(
                    R.string.pair_confirm_message,
                    hostLabel(existingUrl),
                    hostLabel(payload.url)
                )
            )
            .setPositiveButton(R.string.pair_confirm_yes) { _, _ ->
                ServerPrefs.clearPinnedCert(this)
                // The old pin was cleared just above, so switching servers through a link without
                // a pin leaves none stored.
                applyServer(payload.url, payload.pinSha256, payload.installationId)
                Toast.makeText(this, R.string.paired_ok, Toast.LENGTH_SHORT).show()
                goToMain()
            }
            .setNegativeButton(R.string.pair_confirm_no) { dialog, _ -> dialog.dismiss() }
            .setOnDismissListener { if (pairingDialog === it) pairingDialog = null }
            .setCancelable(true)
            .show()
    }

    /**
     * Falls back to the full URL when it has no host or cannot be parsed.
     */
    private fun hostLabel(url: String): String = try {
        Uri.parse(url).host?.takeIf { it.isNotBlank() } ?: url
    } catch (_: Exception) {
        url
    }
}
