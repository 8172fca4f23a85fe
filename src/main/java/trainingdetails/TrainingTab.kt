package trainingdetails

/**
 * The detail tabs of a training with gaits, in page order.
 */
enum class TrainingTab {
    Speed, Tempo, Transition, Stride, Elevation
}
