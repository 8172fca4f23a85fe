package tracking

/**
 * Whether the rider is moving, as last reported by the no-movement detector.
 */
enum class TrackingMovementState {
    moving,
    noMovement
}
