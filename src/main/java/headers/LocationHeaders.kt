package headers

/**
 * Columns of a location log file, in the order LocationCsvWriter writes them. Time holds the
 * seconds since the previous row. Only the filtered log has the Gait column.
 */
enum class LocationHeaders(val id: String) {
    Time("time"),
    Speed("speed"),
    Latitude("latitude"),
    Longitude("longitude"),
    Accuracy("accuracy"),
    VerticalAccuracy("verticalAccuracy"),
    Course("course"),
    Altitude("altitude"),
    Gait("gait");

    companion object {
        fun getFileHeader(filtered: Boolean): String {
            return values().filter { filtered || it != Gait }.joinToString(";") { it.id }
        }
    }
}
