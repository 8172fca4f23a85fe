/*
 * Enumerates horse gaits; toString gives the lowercase label, and index lookup relies on
 * declaration order.
 */
package elrelio

enum class Gait(private val stringRepresentation: String) {
    STAND("stand"),
    WALK("walk"),
    TROT("trot"),
    CANTER("canter"),
    UNKNOWN("unknown"),
    JUMP("jump"),
    LANDING("landing"),
    TOLT("tolt");

    override fun toString(): String {
        return stringRepresentation
    }

    /**
     * True for every gait but STAND, so UNKNOWN, JUMP and LANDING count as moving.
     */
    val isMoving: Boolean
        get() = this != STAND
    
    companion object {
      /**
       * The index is the ordinal, so 4 gives UNKNOWN, and -1 or 8 also do.
       */
      fun fromIndex(index: Int): Gait {
        val values = Gait.values()
        return if (index >= 0 && index < values.size) {
          values[index]
        } else {
          Gait.UNKNOWN
        }
      }

      fun movingGaits(includeTolt: Boolean): List<Gait> {
        return if (includeTolt) {
          listOf(Gait.WALK, Gait.TROT, Gait.CANTER, Gait.TOLT)
        } else {
          listOf(Gait.WALK, Gait.TROT, Gait.CANTER)
        }
      }
    }
}
