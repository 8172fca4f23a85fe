/*
 * Checks that LocationParser turns CSV lines into timed samples. The first line is a header and is
 * dropped. Small time values are summed as steps into secondsSinceStart, while large ones are
 * taken as absolute milliseconds and divided into seconds. An accuracy written as Optional(4.0)
 * reads as 4.0, and a nil or empty accuracy, or a missing altitude, reads as -1. A file with only
 * one data row is refused.
 */
package app.sensorlog

import org.junit.Assert.assertEquals
import org.junit.Test

class LocationParserTest {
    @Test fun locationsWithDeltaTimesAccumulate() {
        val lines = listOf("time,speed,lat,lon,acc") + (1..10).map { "0.5,2.0,57.$it,12.0,Optional(4.0),,,30.0" }
        val parsed = LocationParser().parseLocations(lines)
        assertEquals(10, parsed.size)
        // Ten rows each 0.5 s after the one before give 10 × 0.5 = 5.0 seconds at the last row.
        assertEquals(5.0, parsed.last().secondsSinceStart, 1e-9)
        assertEquals(57.1, parsed.first().latitude, 1e-9)
        assertEquals(4.0f, parsed.first().accuracy)
        assertEquals(30.0, parsed.first().altitude, 1e-9)
    }

    @Test fun locationsWithAbsoluteMillisAreTakenAsSeconds() {
        // the last row leaves its accuracy empty and has no later columns
        val lines = listOf("header") + (0..9).map { "${1_700_000_000_000L + it * 20_000},1.0,57.0,12.0,${if (it < 9) "nil" else ""}" }
        val parsed = LocationParser().parseLocations(lines)
        // The last row is 1_700_000_000_000 + 9 × 20_000 = 1_700_000_180_000 ms, which is divided
        // into 1_700_000_180.0 seconds.
        assertEquals(1_700_000_180.0, parsed.last().secondsSinceStart, 1e-6)
        assertEquals(listOf(-1f), parsed.map { it.accuracy }.distinct())
        assertEquals(-1.0, parsed.last().altitude, 0.0)
    }

    @Test(expected = IllegalArgumentException::class)
    fun aTooShortLocationFileIsRefused() {
        LocationParser().parseLocations(listOf("header", "1,1,1,1,1"))
    }

    @Test fun motionValuesInMillisecondStepsAccumulate() {
        val lines = listOf("time,value") + (1..1000).map { "10,$it" }
        val parsed = LocationParser().parseMotion(lines)
        // A thousand steps of 10 ms add up to 10.0 seconds.
        assertEquals(10.0, parsed.last().secondsSinceStart, 1e-9)
        assertEquals(1000.0, parsed.last().value, 0.0)
    }
}
