package com.bridalio.vpn.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for creating an order for a product. */
@Serializable
data class OrderCreate(
    @SerialName("product_id") val productId: String,
)
