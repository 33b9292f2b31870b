/*
 * Manages push notifications: it keeps one high-importance channel, fetches the messaging token,
 * caches it in private shared preferences, checks the notification permission and posts
 * notifications that open the app. Token fetches run on one single-thread executor, so they
 * execute one at a time in submission order, and the callback runs on that worker thread rather
 * than the caller's. showNotification calls ensureChannel itself, so callers need not create the
 * channel first.
 */
package com.pelbevio.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object PushSupport {
    private const val PREFS = "pelbevio_push"
    private const val KEY_TOKEN = "fcm_token"
    const val CHANNEL_ID = "pelbevio_important"
    private const val TAG = "SpectoNovaPush"

    /**
     * One worker thread keeps the blocking token wait off the caller's thread and serialises
     * concurrent fetch requests.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Below API 26 there are no channels, so nothing is done; on later calls only a changed name
     * or description, such as after a locale change, is written back, and the existing channel's
     * other settings are left as they are.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val name = context.getString(R.string.push_channel_name)
        val desc = context.getString(R.string.push_channel_desc)
        val existing = nm.getNotificationChannel(CHANNEL_ID)
        if (existing != null) {
            if (existing.name != name || existing.description != desc) {
                existing.name = name
                existing.description = desc
                // Re-registering with the same channel ID applies the updated name and description
                // to the existing channel.
                nm.createNotificationChannel(existing)
            }
            return
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            name,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = desc
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
    }

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
    }

    /**
     * Yields an empty string rather than null when no token has been stored.
     */
    fun getSavedToken(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, "") ?: ""

    fun clearSavedToken(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOKEN)
            .apply()
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // Before API 33 posting notifications needs no runtime permission, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun fetchTokenAsync(
        context: Context,
        onResult: (String?) -> Unit,
    ) {
        executor.execute {
            val token = try {
                // A resource ID of zero means the generated config string is absent, so the fetch
                // is skipped and null is reported.
                val firebaseConfigured = context.resources.getIdentifier(
                    "google_app_id",
                    "string",
                    context.packageName,
                ) != 0
                if (!firebaseConfigured) {
                    Log.w(TAG, "FCM: brak google-services.json (google_app_id)")
                    null
                } else {
                    // Blocks the worker for at most 20 seconds; a timeout or failed task throws,
                    // is caught below and yields null.
                    Tasks.await(
                        FirebaseMessaging.getInstance().token,
                        20,
                        TimeUnit.SECONDS,
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "FCM token fetch failed", e)
                null
            }
            // Only non-blank tokens are cached, so a failed fetch keeps any earlier saved token;
            // the callback still gets the raw result, null included.
            if (!token.isNullOrBlank()) {
                saveToken(context.applicationContext, token)
            }
            onResult(token)
        }
    }

    fun showNotification(context: Context, title: String, body: String) {
        ensureChannel(context)
        // Falls back to SetupActivity when the package has no launcher intent.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, SetupActivity::class.java)
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP,
        )
        launchIntent.putExtra("from_notification", true)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place with the newest extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setContentTitle(
                title.ifBlank { context.getString(R.string.app_name) }.let { raw ->
                    if (raw.contains("SpectoNova", ignoreCase = true)) raw
                    else context.getString(R.string.push_title_branded, raw)
                },
            )
            .setContentText(body)
            .setSubText(context.getString(R.string.app_name))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Keeping the low 31 bits of the clock gives a non-negative Int; two notifications posted
        // in the same millisecond share an ID, so the second replaces the first.
        val notificationId = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
        // A SecurityException while posting is logged and the notification is dropped instead of
        // crashing the caller.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification permission missing", e)
        }
    }
}
