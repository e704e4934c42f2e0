/*
 * Persists at most one pending payment as JSON in private preferences and mirrors it in a state
 * flow seeded from the stored entry. Observers see each save or clear at once, while the disk
 * write finishes asynchronously.
 */
package com.bridalio.vpn.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PrefsPendingPaymentStore(context: Context) : PendingPaymentStore {

    private val prefs = context.getSharedPreferences("payments", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(
        // Restore a previously saved pending payment; an unreadable entry is ignored.
        prefs.getString(KEY, null)?.let { runCatching { Json.decodeFromString<PendingPayment>(it) }.getOrNull() },
    )

    override val pending = state.asStateFlow()

    override fun save(payment: PendingPayment) {
        // Replaces any earlier entry under the same key, so only the latest payment is kept.
        prefs.edit().putString(KEY, Json.encodeToString(payment)).apply()
        state.value = payment
    }

    override fun clear() {
        prefs.edit().remove(KEY).apply()
        state.value = null
    }

    private companion object {
        const val KEY = "pending"
    }
}
