/*
 * Relays new push tokens to one replaceable listener; tokens arriving while none is set are
 * dropped.
 */
package com.pelbevio.mobile

object PushTokenBus {
    @Volatile
    private var listener: ((String) -> Unit)? = null

    fun setListener(callback: ((String) -> Unit)?) {
        listener = callback
    }

    fun onNewToken(token: String) {
        listener?.invoke(token)
    }
}
