package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan offered for sale. price is a decimal string, shown through formatMoney.
 */
@Serializable
data class ProductResponse(
    val id: String,
    val name: String,
    val price: String,
    val currency: String,
    @SerialName("duration_days") val durationDays: Int,
    /** Device limit of the plan; null = unlimited. */
    @SerialName("device_limit") val deviceLimit: Int? = null,
)
