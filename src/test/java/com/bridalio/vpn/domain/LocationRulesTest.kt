/*
 * Checks how LocationList groups, caps, searches and picks the fastest choices, the 420-second
 * window of freshLatency, and the country helpers. All times are relative to the fixed now.
 */
package com.bridalio.vpn.domain

import com.bridalio.vpn.data.api.ConnectionChoice
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LocationRulesTest {
    private val now = Instant.parse("2026-01-01T12:00:00Z")

    /**
     * ago is the number of seconds before now for latencyCheckedAt, and null leaves the latency
     * unchecked.
     */
    private fun choice(id: String, country: String?, ip: String? = null, ms: Double? = null, ago: Long? = null, label: String = "x · $id") =
        ConnectionChoice(id, label, country, false, latencyMs = ms, latencyCheckedAt = ago?.let { now.minusSeconds(it).toString() }, ip = ip)

    @Test
    fun locationListCapsGroupsSearchesAndPicksTheFastestThree() {
        val items = listOf(
            choice("a", "Germany", "10.0.0.1", 40.0, 10),
            choice("b", "DE", "10.0.0.2", 20.0, 10),
            choice("c", "NL", null, 30.0, 10, label = "Netherlands · 10.0.0.3"),
            choice("d", "Finland", "10.0.0.4", 10.0, 500),
            choice("e", "Japan", "10.0.0.5", 50.0, 10),
            choice("f", "Atlantis", "10.0.0.6"),
        ) + List(150) { choice("p$it", "Poland", "10.1.0.$it") }
        fun ids(query: String) = LocationList(items, query, now).countries.mapValues { (_, v) -> v.map { it.id } }

        // A blank query filters nothing.
        val all = LocationList(items, " ", now)
        // Keys are sorted, and an unknown country keeps its own name. "Germany" and "DE" merge
        // under one Russian name.
        assertEquals(listOf("Atlantis", "Германия", "Нидерланды", "Польша", "Финляндия", "Япония"), all.countries.keys.toList())
        assertEquals(listOf("a", "b"), all.countries.getValue("Германия").map { it.id })
        // The 150 Poland entries are capped at 144, so p0 to p143 stay.
        assertEquals(144, all.countries.getValue("Польша").size)
        // The order is b at 20 ms, c at 30 and a at 40. d at 10 ms is left out because its check
        // is 500 s old, e at 50 ms would be fourth, and f has no latency.
        assertEquals(listOf("b", "c", "a"), all.fastest.map { it.id })

        // Search matches the Russian name, the raw country text ("Germ" finds only a, since b says
        // DE), the code jp, and an IP from the label when ip is null, as for c.
        assertEquals(mapOf("Германия" to listOf("a", "b")), ids("герм"))
        assertEquals(mapOf("Германия" to listOf("a")), ids("Germ"))
        assertEquals(mapOf("Япония" to listOf("e")), ids("jp"))
        assertEquals(mapOf("Нидерланды" to listOf("c")), ids("10.0.0.3"))
        assertEquals(mapOf("Польша" to listOf("p143")), ids("10.1.0.143"))
        // p144 is past the cap, so its IP finds nothing.
        assertEquals(emptyMap<String, List<String>>(), ids("10.1.0.144"))
        // d matches the query, but its stale latency keeps it out of the fastest list.
        assertEquals(emptyList<String>(), LocationList(items, "10.0.0.4", now).fastest)
        // The fastest list only holds choices that match the query.
        assertEquals(listOf("e"), LocationList(items, "Япо", now).fastest.map { it.id })
    }

    @Test
    fun freshLatencyKeepsPastMeasurementsOfTheLast420Seconds() {
        fun fresh(at: String?, ms: Double? = 42.0) =
            ConnectionChoice("i", "l", null, false, latencyMs = ms, latencyCheckedAt = at).freshLatency(now)
        // Latencies up to 419 s old are kept and 420 s is dropped. A future time, an unparseable
        // time, a null time, a negative value, NaN or a null value all give null.
        assertEquals(42.0, fresh(now.toString())!!, 0.0)
        assertEquals(42.0, fresh(now.minusSeconds(419).toString())!!, 0.0)
        assertNull(fresh(now.minusSeconds(420).toString()))
        assertNull(fresh(now.plusSeconds(1).toString()))
        assertNull(fresh("yesterday"))
        assertNull(fresh(null))
        assertNull(fresh(now.toString(), -1.0))
        assertNull(fresh(now.toString(), Double.NaN))
        assertNull(fresh(now.toString(), null))
    }

    @Test
    fun countryCodeFlagAndRussianName() {
        // countryCode trims and upper-cases codes and also knows English names, including "The
        // Netherlands". Unknown names and codes that are not letters give null.
        assertEquals("DE", countryCode(" de "))
        assertEquals("DE", countryCode("germany"))
        assertEquals("NL", countryCode("The Netherlands"))
        assertNull(countryCode("Atlantis"))
        assertNull(countryCode("D1"))
        assertNull(countryCode(null))
        // The flag is made of two regional indicator symbols, for D and E. Three-letter codes and
        // non-letter codes give null.
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", countryFlag("de"))
        assertNull(countryFlag("DEU"))
        assertNull(countryFlag("D1"))
        assertNull(countryFlag(null))
        assertEquals("Нидерланды", countryName("The Netherlands"))
        assertEquals("Германия", countryName("DE"))
        // An unknown name comes back as it is, and null gives a fixed fallback label.
        assertEquals("Atlantis", countryName("Atlantis"))
        assertEquals("Подключение", countryName(null))
    }
}
