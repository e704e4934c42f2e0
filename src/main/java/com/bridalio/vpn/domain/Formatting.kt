/*
 * Formats values for Russian-language display: money with a currency sign, dates, remaining time
 * split into days, hours and minutes, and country values as flag emoji, ISO codes or Russian
 * names. countryName resolves through countryCode, which accepts a two-letter code or looks up a
 * lowercase English name.
 */
package com.bridalio.vpn.domain

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val RU: Locale = Locale.forLanguageTag("ru-RU")
private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", RU)
private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM, HH:mm", RU)
/**
 * Built once from every ISO country code, keyed by its lowercase English display name, for
 * countryCode's name lookup.
 */
private val codesByName: Map<String, String> = Locale.getISOCountries()
    .associateBy { Locale("", it).getDisplayCountry(Locale.ENGLISH).lowercase() }

fun formatMoney(amount: String, currency: String): String {
    val decimal = amount.toBigDecimalOrNull() ?: return "$amount $currency"
    // Whole values drop the fraction: "1500.00" strips to scale -2 and prints as 1 500, while
    // "1500.5" keeps scale 1 and prints as 1 500,50 with Russian separators.
    val pattern = if (decimal.stripTrailingZeros().scale() <= 0) "#,##0" else "#,##0.00"
    val formatted = DecimalFormat(pattern, DecimalFormatSymbols(RU)).format(decimal)
    return when (currency.uppercase()) {
        "RUB" -> "$formatted ₽"
        "USD" -> "$$formatted"
        "EUR" -> "€$formatted"
        else -> "$formatted $currency"
    }
}

fun String.toBigDecimalOrNull(): BigDecimal? = runCatching { BigDecimal(this) }.getOrNull()

fun formatDate(instant: Instant, zone: ZoneId = ZoneId.systemDefault()): String = DATE.format(instant.atZone(zone))

fun formatDateTime(instant: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    DATE_TIME.format(instant.atZone(zone))

fun remainingUntil(expiresAt: Instant, now: Instant = Instant.now()): Remaining {
    // A past expiry clamps to zero, and for 1,565 minutes left this gives 1 day, 2 hours and 5
    // minutes.
    val duration = Duration.between(now, expiresAt).coerceAtLeast(Duration.ZERO)
    val minutes = duration.toMinutes()
    return Remaining(minutes / 1_440, minutes / 60 % 24, minutes % 60)
}

fun countryFlag(code: String?): String? {
    if (code == null || code.length != 2 || !code.all(Char::isLetter)) return null
    // Each letter becomes its regional indicator symbol.
    return code.uppercase().fold("") { acc, ch -> acc + String(Character.toChars(0x1F1E6 + (ch - 'A'))) }
}

fun countryCode(value: String?): String? {
    val trimmed = value?.trim() ?: return null
    if (trimmed.length == 2 && trimmed.all { it in 'A'..'Z' || it in 'a'..'z' }) return trimmed.uppercase()
    if (trimmed.equals("The Netherlands", ignoreCase = true)) return "NL"
    return codesByName[trimmed.lowercase()]
}

/**
 * Values that cannot be resolved come back unchanged, and null yields a fixed placeholder.
 */
fun countryName(value: String?): String =
    countryCode(value)?.let { Locale("", it).getDisplayCountry(RU) } ?: value ?: "Подключение"
