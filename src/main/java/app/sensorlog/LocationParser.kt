/*
 * Parses sensor-log CSV lines into location fixes and single-value motion samples, each carrying a
 * secondsSinceStart value. Both parsers skip a header line and read the first column as a
 * timestamp. The span between the first and last timestamps decides how that value is built. A
 * short span means the values are per-row deltas to be summed; a long one means absolute times,
 * divided by 1000.
 */
package app.sensorlog

class LocationParser {
    data class Location(
        var secondsSinceStart: Double,
        var latitude: Double,
        var longitude: Double,
        var speed: Float,
        var accuracy: Float,
        var altitude: Double,
    )

    data class MotionValue(
        val secondsSinceStart: Double,
        val value: Double,
    )

    fun parseLocations(fileLines: List<String>): List<Location> {
        /**
         * Files with fewer than ten lines, header included, are rejected.
         */
        if (fileLines.size < 10) throw IllegalArgumentException("Invalid location file")
        // columns: 0 timestamp, 1 speed, 2 latitude, 3 longitude, 4 accuracy, 7 altitude (optional)
        val rows = fileLines.drop(1)
        /**
         * Parsing stops at the first blank line, and any rows after it are ignored.
         */
        val selectedRows = rows.takeWhile { it.isNotBlank() }
        val timestamps: List<List<Double?>> = selectedRows.map { line ->
            line.split(',')
                .dropLastWhile { it.isEmpty() }
                .map {
                    if (it.startsWith("Optional(")) {
                        // A cell written as Optional(x) yields x, while other non-numeric cells
                        // become null, so a missing timestamp, speed, latitude or longitude throws
                        // at the !! reads below.
                        it.slice(9..<(it.length - 1)).toDouble()
                    } else {
                        it.toDoubleOrNull()
                    }
                }
        }
        /**
         * For example, first 1.0 and last 1.5 span 0.5, which is below 100000, so timestamps are
         * summed as deltas; a span of 3600000 selects the divide-by-1000 branch.
         */
        val accumulativeTimes = (timestamps.last()[0]!! - timestamps.first()[0]!!) < 100000
        var secondsSinceStart = 0.0
        return timestamps.map {
            val secondsSinceStartDelta = if (accumulativeTimes) {
                // Deltas 1.0, 0.5 and 0.5 give 1.0, 1.5 and 2.0.
                it[0]!! + (secondsSinceStart)
            } else it[0]!! / 1000
            secondsSinceStart = secondsSinceStartDelta
            Location(
                secondsSinceStart = secondsSinceStart,
                speed = it[1]!!.toFloat(),
                latitude = it[2]!!,
                longitude = it[3]!!,
                accuracy = it.getOrNull(4)?.toFloat() ?: -1f,
                altitude = it.getOrNull(7) ?: -1.0
            )
        }
    }

    fun parseMotion(fileLines: List<String>): List<MotionValue> {
        // Motion files need at least 1000 lines.
        if (fileLines.size < 1000) throw IllegalArgumentException("Invalid motion file")
        // line structure: timeStamp,value
        val rows = fileLines.drop(1)
        // An empty timestamp cell is read as 10, and a row with fewer than two cells throws.
        val timestamps = rows.map { it.split(',').take(2) }
            .map { listOf(it[0].ifEmpty{"10"}.toDouble(), it[1].toDouble()) }

        // Here the threshold is 1000 and both branches divide by 1000, so deltas of 20 and 20 give
        // 0.02 and 0.04 seconds.
        val accumulativeTimes = (timestamps.last()[0] - timestamps.first()[0]) < 1000
        var secondsSinceStart = 0.0
        return timestamps.map {
            val secondsSinceStartDelta = if (accumulativeTimes) {
                it[0] / 1000 + (secondsSinceStart)
            } else it[0] / 1000
            secondsSinceStart = secondsSinceStartDelta
            MotionValue(
                secondsSinceStart = secondsSinceStart,
                value = it[1]
            )
        }
    }
}
