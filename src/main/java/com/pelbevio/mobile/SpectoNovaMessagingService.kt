/*
 * Handles Firebase Cloud Messaging callbacks: each new token is saved through PushSupport and then
 * passed to PushTokenBus, and each incoming message is turned into a local notification.
 */
package com.pelbevio.mobile

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SpectoNovaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushSupport.saveToken(applicationContext, token)
        PushTokenBus.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val person = message.data["person"].orEmpty()
        val camera = message.data["camera"].orEmpty()
        val title = message.notification?.title ?: getString(R.string.app_name)
        // Without a notification body, one is built from the person and camera data fields, using
        // the camera only when both are present.
        val body = message.notification?.body
            ?: when {
            person.isNotBlank() && camera.isNotBlank() ->
                getString(R.string.push_body_detection_cam, person, camera)
            person.isNotBlank() -> getString(R.string.push_body_detection, person)
            else -> getString(R.string.push_default_body)
        }
        // Titles that already contain SpectoNova, in any case, are kept; others are wrapped in the
        // branded title format.
        val displayTitle = if (title.contains("SpectoNova", ignoreCase = true)) {
            title
        } else {
            getString(R.string.push_title_branded, title)
        }
        PushSupport.showNotification(applicationContext, displayTitle, body)
    }
}
