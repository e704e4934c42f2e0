package com.bridalio.vpn.domain

import com.bridalio.vpn.data.api.ConnectionChoice
import java.time.Instant

/**
 * Hız ölçümünün geçerlilik süresi (saniye).
 */
const val PROBE_TTL_SECONDS = 420L

/**
 * Seçimin "adresi": boş olmayan `ip` varsa o, yoksa etiketin son ` · `
 * sonrasındaki kısmı.
 */
val ConnectionChoice.address: String get() = ip?.takeIf { it.isNotBlank() } ?: label.substringAfterLast(" · ").trim()

/**
 * Ölçüm zamanı ayrıştırılabiliyor, gelecekte değil ve son [PROBE_TTL_SECONDS]
 * içindeyse sonlu ve negatif olmayan gecikmeyi döndürür; aksi halde null.
 */
fun ConnectionChoice.freshLatency(now: Instant): Double? {
    // An unparseable timestamp gives null rather than throwing.
    val c = latencyCheckedAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
    val ms = latencyMs?.takeIf { it.isFinite() && it >= 0 } ?: return null
    // The valid window is (now − 420 s, now], so a probe exactly 420 s old counts as stale.
    return ms.takeIf { c <= now && c > now.minusSeconds(PROBE_TTL_SECONDS) }
}
