package trainingdetails

/**
 * The detail tabs of a training without gaits, in page order.
 */
enum class GaitlessTab {
    Speed, Elevation
}
