package com.bridalio.vpn.domain

import com.bridalio.vpn.data.api.ConnectionChoice
import java.time.Instant

/**
 * How long a latency measurement stays valid, in seconds.
 */
const val PROBE_TTL_SECONDS = 420L

/**
 * The choice's "address": its `ip` when not blank, otherwise the part of the label after the
 * last ` · `.
 */
val ConnectionChoice.address: String get() = ip?.takeIf { it.isNotBlank() } ?: label.substringAfterLast(" · ").trim()

/**
 * Returns the finite, non-negative latency when its measurement time parses, is not in the
 * future and lies within the last [PROBE_TTL_SECONDS]; otherwise null.
 */
fun ConnectionChoice.freshLatency(now: Instant): Double? {
    // An unparseable timestamp gives null rather than throwing.
    val c = latencyCheckedAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
    val ms = latencyMs?.takeIf { it.isFinite() && it >= 0 } ?: return null
    // The valid window is (now − 420 s, now], so a probe exactly 420 s old counts as stale.
    return ms.takeIf { c <= now && c > now.minusSeconds(PROBE_TTL_SECONDS) }
}
