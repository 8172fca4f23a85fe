package headers

/**
 * Columns of a stride log file, in the order StepCsvWriter writes them.
 */
enum class StepHeaders(val id: String) {
    Time("time"),
    Duration("duration"),
    Gait("gait");

    companion object {
        fun getFileHeader(): String {
            return values().joinToString(";") { it.id }
        }
    }
}
