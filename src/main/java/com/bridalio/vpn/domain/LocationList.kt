/*
 * Builds a searchable view of connection choices: countries groups matching choices under Russian
 * country names in sorted order, and fastest picks the lowest-latency ones from those groups.
 */
package com.bridalio.vpn.domain

import com.bridalio.vpn.data.api.ConnectionChoice
import java.time.Instant

class LocationList(
    items: List<ConnectionChoice>,
    query: String,
    now: Instant,
) {
    private val query = query.trim()
    /**
     * Only the first 150 items are considered, before any filtering, and a blank query matches
     * every choice because contains with an empty string is true.
     */
    val countries: Map<String, List<ConnectionChoice>> = items
        .take(150)
        .groupBy { countryName(it.country) }
        .toSortedMap()
        .mapValues { (country, variants) ->
            variants.filter {
                country.contains(this.query, ignoreCase = true) ||
                    it.country.orEmpty().contains(this.query, ignoreCase = true) ||
                    countryCode(it.country).orEmpty().contains(this.query, ignoreCase = true) ||
                    it.address.contains(this.query, ignoreCase = true)
            }
        }
        .filterValues(List<ConnectionChoice>::isNotEmpty)
    val fastest: List<ConnectionChoice> = countries.values.flatten()
        .mapNotNull { choice -> choice.freshLatency(now)?.let { choice to it } }
        .sortedBy { it.second }
        .take(3)
        .map { it.first }
}
