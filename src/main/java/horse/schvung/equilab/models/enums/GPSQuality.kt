/*
 * Sorts a location accuracy number into five quality levels, where larger numbers mean worse
 * quality.
 */
package horse.schvung.equilab.models.enums

/*
accuracy values
 */
enum class GPSQuality{
    awful,
    poor,
    average,
    good,
    great;

    companion object {
        fun fromAccuracy(accuracy: Double) = when {
            // Zero and negative values count as awful. For example, 40 gives average and exactly
            // 15 gives great.
            accuracy > 100 || accuracy <= 0 -> awful
            accuracy > 50 -> poor
            accuracy > 30 -> average
            accuracy > 15 -> good
            else -> great
        }
    }
}
