/*
 * Maps order status strings to enum constants.
 */
package com.bridalio.vpn.data.api

enum class OrderStatus {
    CREATED, PENDING_PAYMENT, PAID, FAILED, CANCELED, REFUNDED, PROVISIONING, UNKNOWN;

    companion object {
        /**
         * The name match is exact and case-sensitive, so "paid" yields UNKNOWN.
         */
        fun from(value: String): OrderStatus =
            entries.find { it.name == value } ?: UNKNOWN
    }
}
