package direction

/**
 * Direction of travel at a location fix, as found by TurnDetector.
 */
enum class Direction {
    UNKNOWN,
    START,
    FORWARD,
    LEFT,
    RIGHT;

    fun isLeft(): Boolean = this == LEFT

    fun isRight(): Boolean = this == RIGHT

    /**
     * Only LEFT and RIGHT count as turns.
     */
    fun isTurn(): Boolean = isLeft() || isRight()
}
