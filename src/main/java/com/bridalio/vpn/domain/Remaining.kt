/*
 * Splits remaining time into days, hours and minutes; over once none is positive.
 */
package com.bridalio.vpn.domain

data class Remaining(val days: Long, val hours: Long, val minutes: Long) {
    val isOver get() = days <= 0 && hours <= 0 && minutes <= 0
}
