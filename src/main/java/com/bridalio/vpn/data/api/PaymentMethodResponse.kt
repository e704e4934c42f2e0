package com.bridalio.vpn.data.api

import kotlinx.serialization.Serializable

/**
 * Один из способов оплаты.
 */
@Serializable
data class PaymentMethodResponse(
    /** Провайдер оплаты. */
    val provider: String,
    /** Код способа у провайдера. */
    val method: String,
    /** Человекочитаемое название. */
    val title: String,
    /** Валюты, в которых этот способ доступен; пусто = без ограничений. */
    val currencies: List<String> = emptyList()
) {
    /** Доступен ли метод для выбранной валюты. */
    fun accepts(currency: String): Boolean =
        currencies.isEmpty() || currencies.contains(currency)
}
